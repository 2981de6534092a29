/*
 * Connects NetClient to a NetHostServer with a Device in the same room, and to one-shot sockets
 * that answer badly, then checks the Listener callbacks. Each callback becomes one text line in a
 * blocking queue, and next() takes them in arrival order, so every assertion also checks the order
 * of events. A missing callback makes next() return null after 5 s, and the assertion fails
 * instead of the test hanging.
 */
package com.quarelor.frphimc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quarelor.frphimc.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 12: the room client, against the real room host and against rooms that misbehave. */
class NetClientTest {
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Each callback becomes a short line, e.g. "players 3", so tests compare plain strings.
     */
    private final NetClient.Listener listener = new NetClient.Listener() {
        @Override public void onConnected(int selfId, List<NetClient.Player> players) { heard.add("connected " + selfId + " " + players); }
        @Override public void onPlayers(List<NetClient.Player> players) { heard.add("players " + players.size()); }
        @Override public void onChat(String name, String text) { heard.add("chat " + name + ": " + text); }
        @Override public void onClosed(String reason) { heard.add("closed " + reason); }
    };

    /** A fresh client for each connection, so no earlier connection's thread is still ending. */
    private NetClient connect(int port) {
        // Every connection uses password pw and the name Alex.
        NetClient client = new NetClient(listener);
        client.connect("127.0.0.1", port, "pw", "Alex");
        return client;
    }

    private String next() throws InterruptedException {
        // Returns null after 5 s with nothing heard.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void joinsARoomAndFollowsIt() throws Exception {
        NetHostServer host = new NetHostServer("Steve", null);
        int port = Device.freePort();
        assertNull(host.host(port, "pw"));
        try (Device d = new Device(port)) {
            NetClient client = connect(port);
            // The join reply lists host Steve at id 0 on its local IP and Alex at id 1 on
            // loopback.
            assertEquals("connected 1 [Player{0,Steve," + NetHostServer.localIp() + "}, Player{1,Alex,127.0.0.1}]", next());
            assertEquals("127.0.0.1:" + port, client.getHostAddr());

            // A players update follows the connect even before anyone else joins.
            assertEquals("players 2", next());
            d.join("pw", "Dev");
            assertEquals("players 3", next());
            d.send("{\"t\":\"chat\",\"n\":\"Dev\",\"d\":\"hi\"}");
            assertEquals("chat Dev: hi", next());
            client.sendChat("yo");
            Map<?, ?> chat = d.await("chat");
            assertEquals("Alex", chat.get("n"));
            assertEquals("yo", chat.get("d"));

            // Stopping the host reaches the client as onClosed with the host-closed reason.
            host.stop();
            assertEquals("closed 房主关闭了房间", next());
        } finally {
            // Called again in finally, so the port is released even when an assertion fails first.
            host.stop();
        }
    }

    /** A room that reads the join line, answers with reply (if any) and hangs up. */
    private static int room(String reply) throws Exception {
        // Port 0 picks a free port; the thread closes both sockets after one exchange, so each
        // room serves a single connection.
        ServerSocket ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (ss; Socket s = ss.accept()) {
                // Reads the join line first, so any reply comes after the client's join.
                new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A null reply means hanging up without answering.
                if (reply != null) s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the test sees what the client says
            }
        });
        // A daemon thread, so a room never connected to cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    @Test
    void eachFailureEndsWithItsOwnMessage() throws Exception {
        // Nothing listens on a fresh free port, so the connect is refused.
        connect(Device.freePort());
        assertEquals("closed 连接失败：Connection refused", next());

        connect(room("{\"t\":\"joinerr\",\"msg\":\"密码错误\"}"));
        assertEquals("closed 加入失败：密码错误", next());

        connect(room(null));
        assertEquals("closed 服务器没有响应", next());

        connect(room("<html>"));
        assertEquals("closed 服务器回复无法解析", next());

        // A valid joinok with id 4 connects; the following hang-up then gives a second,
        // lost-connection callback.
        connect(room("{\"t\":\"joinok\",\"id\":4,\"players\":[]}"));
        assertEquals("connected 4 []", next());
        assertEquals("closed 与服务器的连接已断开", next());
    }

    @Test
    void disconnectWhileTheConnectWaitsEndsIt() throws Exception {
        List<Socket> queued = new ArrayList<>();
        // Backlog 1 on loopback: sockets keep connecting until one times out after 300 ms, taken
        // as a full accept queue.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            try {
                while (true) {   // fill the room's accept queue, so a further connect waits
                    Socket s = new Socket();
                    queued.add(s);
                    s.connect(ss.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                // the next connect will wait too
            }
            // This connect now waits in the queue; after 300 ms disconnect must end it with a
            // Socket closed failure.
            NetClient client = connect(ss.getLocalPort());
            Thread.sleep(300);
            client.disconnect();
            assertEquals("closed 连接失败：Socket closed", next());
        } finally {
            // The queued sockets are closed even if the assertion fails.
            for (Socket s : queued) s.close();
        }
    }
}
