/*
 * Room client that exchanges one JSON object per line over a UTF-8 TCP socket. connect resets any
 * earlier session and starts a daemon thread running runConnect, which sends join, requires a
 * joinok reply, then loops over players, chat and bye lines until the stream ends. Listener
 * callbacks run on that network thread, while volatile fields let other threads read state,
 * players and id and send chat through writeLine.
 */
package com.quarelor.frphimc.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多人房间客户端连接。
 */
public final class NetClient {

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    public static final class Player {
        public final int id; public final String name; public final String ip;
        public Player(int id, String name, String ip) { this.id = id; this.name = name; this.ip = ip; }
        @Override public String toString() { return "Player{" + id + "," + name + "," + ip + "}"; }
    }

    public interface Listener {
        void onConnected(int selfId, List<Player> players);
        void onPlayers(List<Player> players);
        void onChat(String name, String text);
        void onClosed(String reason);
    }

    private final Listener listener;
    /**
     * Goes to CONNECTING in connect, to CONNECTED only after a joinok reply, and back to
     * DISCONNECTED through disconnect or fireClosed.
     */
    private volatile State state = State.DISCONNECTED;
    private volatile Socket socket;
    private volatile Thread thread;
    /**
     * Copy-on-write so other threads can iterate while the network thread rewrites it;
     * replacePlayers clears and then adds, so a reader may briefly see a partial list.
     */
    private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();
    private volatile int myId = 0;
    private volatile String hostAddr = "";
    /**
     * Sender name on outgoing chat; null or empty usernames become MC in connect.
     */
    private volatile String selfName = "MC";

    public NetClient(Listener listener) { this.listener = listener; }

    public State getState() { return state; }
    public boolean isConnected() { return state == State.CONNECTED; }
    public int getMyId() { return myId; }
    public String getHostAddr() { return hostAddr; }
    /**
     * A read-only view of the live list, not a snapshot, so later replacements show through.
     */
    public List<Player> getPlayers() { return Collections.unmodifiableList(players); }

    /** 规范化地址：去除空白和可能的 frphi:// 或 frphi: 前缀。 */
    public static String normalizeAddress(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return "";
        if (s.startsWith("frphi://")) s = s.substring("frphi://".length());
        else if (s.startsWith("frphi:")) s = s.substring("frphi:".length());
        // Trimmed again so spaces after the prefix are dropped as well.
        s = s.trim();
        // 方括号 IPv6 地址原样返回
        return s;
    }

    /** 异步连接房间。 */
    public void connect(String host, int port, String password, String username) {
        // Closes any previous socket and clears players, id and host before the new attempt.
        disconnect();
        state = State.CONNECTING;
        hostAddr = host + ":" + port;
        selfName = (username == null || username.isEmpty()) ? "MC" : username;

        Thread t = new Thread(() -> runConnect(host, port, password, username), "frphi-net");
        // Daemon, so an open room connection does not keep the JVM alive at exit.
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void runConnect(String host, int port, String password, String username) {
        Socket s = null;
        try {
            s = new Socket();
            // Stored before the connect, so a disconnect during the wait closes it.
            socket = s;
            // The connect wait is capped at 6000 ms; timeout 0 then lets reads block without
            // limit, so an idle room is not dropped.
            s.connect(new InetSocketAddress(host, port), 6000);
            s.setSoTimeout(0);

            OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));

            // Null password is sent as empty and null name as MC, each escaped by MiniJson.quote.
            String join = "{\"t\":\"join\",\"pw\":" + MiniJson.quote(password == null ? "" : password)
                + ",\"name\":" + MiniJson.quote(username == null ? "MC" : username) + "}";
            out.write(join + "\n");
            out.flush();

            // The first line must be the reply: null means the server closed without answering,
            // unparsable lines and joinerr abort, and anything but joinok aborts too.
            String first = in.readLine();
            if (first == null) { fireClosed("服务器没有响应"); return; }
            Map<?, ?> o = asObject(first);
            if (o == null) { fireClosed("服务器回复无法解析"); return; }
            String t = str(o, "t");
            if ("joinerr".equals(t)) { fireClosed("加入失败：" + str(o, "msg", "服务器拒绝")); return; }
            if (!"joinok".equals(t)) { fireClosed("握手异常：收到 " + (t == null ? "未知消息" : t)); return; }

            // Set before the listener is told, so sendChat works from this point on.
            state = State.CONNECTED;
            // A missing id falls back to 1.
            myId = MiniJson.optInt(o, "id", 1);
            replacePlayers(o.get("players"));
            // Listeners get copies, so later replacements don't change what they hold.
            fireConnected(myId, new ArrayList<>(players));

            String line;
            while ((line = in.readLine()) != null) {
                Map<?, ?> m = asObject(line);
                // Lines that are not JSON objects are skipped instead of ending the session;
                // unknown t values fall through to default.
                if (m == null) continue;
                String type = str(m, "t");
                switch (type == null ? "" : type) {
                    case "players":
                        replacePlayers(m.get("p"));
                        firePlayers(new ArrayList<>(players));
                        break;
                    case "chat":
                        // Uses the same n and d fields that sendChat writes; missing values become
                        // ？ and empty.
                        fireChat(str(m, "n", "？"), str(m, "d", ""));
                        break;
                    case "bye":
                        fireClosed(str(m, "msg", "房间已关闭"));
                        // The return still runs finally, whose second closeQuietly closes the
                        // already closed socket again, which does nothing.
                        closeQuietly(s);
                        return;
                    default: break;
                }
            }
            fireClosed("与服务器的连接已断开");
        } catch (Exception e) {
            if (state != State.CONNECTED) fireClosed("连接失败：" + safeMsg(e));
            else fireClosed("连接中断：" + safeMsg(e));
        } finally {
            closeQuietly(s);
        }
    }

    private static String safeMsg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        return m;
    }

    public void sendChat(String text) {
        // Dropped silently when empty or not connected.
        if (text == null || text.isEmpty() || state != State.CONNECTED) return;
        String msg = "{\"t\":\"chat\",\"d\":" + MiniJson.quote(text) + ",\"n\":" + MiniJson.quote(selfName) + "}";
        writeLine(msg);
    }

    public void disconnect() {
        // Nulling the field first keeps writeLine off this socket; closing it breaks the network
        // thread's blocked read, which then reports through fireClosed.
        Socket s = socket; socket = null;
        if (s != null) { try { s.close(); } catch (Exception ignored) {} }
        state = State.DISCONNECTED;
        players.clear();
        myId = 0; hostAddr = "";
    }

    private void writeLine(String line) {
        Socket s = socket;
        if (s == null || s.isClosed()) return;
        try {
            OutputStream out = s.getOutputStream();
            // Writes bytes straight to the socket, not through runConnect's writer; locking on
            // this stops concurrent sendChat calls from interleaving lines.
            synchronized (this) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write('\n');
                out.flush();
            }
        } catch (Exception ignored) {}
    }

    private void closeQuietly(Socket s) {
        // Only this thread's own socket: a newer connect's socket stays open.
        if (socket == s) socket = null;
        if (s != null) { try { s.close(); } catch (Exception ignored) {} }
    }

    /**
     * Non-list input leaves the list empty; non-object entries are skipped, a missing id becomes
     * 0, and missing or non-string name and ip become ?.
     */
    private void replacePlayers(Object listObj) {
        players.clear();
        if (listObj instanceof List) {
            for (Object e : (List<?>) listObj) {
                if (e instanceof Map) {
                    Map<?, ?> m = (Map<?, ?>) e;
                    players.add(new Player(MiniJson.optInt(m, "id", 0), str(m, "name", "?"), str(m, "ip", "?")));
                }
            }
        }
    }

    /**
     * Returns null for both parse errors and non-object JSON, so callers only check for null.
     */
    private static Map<?, ?> asObject(String line) {
        try {
            Object v = MiniJson.parse(line);
            return v instanceof Map ? (Map<?, ?>) v : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(Map<?, ?> m, String key) { return str(m, key, ""); }
    private static String str(Map<?, ?> m, String key, String def) {
        Object v = m.get(key);
        // Non-string values such as numbers also yield def.
        return (v instanceof String) ? (String) v : def;
    }

    private void fireConnected(int id, List<Player> ps) {
        // Every fire method swallows any Throwable from the listener, so a faulty callback cannot
        // end the read loop.
        try { listener.onConnected(id, ps); } catch (Throwable ignored) {}
    }
    private void firePlayers(List<Player> ps) {
        try { listener.onPlayers(ps); } catch (Throwable ignored) {}
    }
    private void fireChat(String name, String text) {
        try { listener.onChat(name, text); } catch (Throwable ignored) {}
    }
    private void fireClosed(String reason) {
        // Only state is reset here; players, myId and hostAddr keep their values until disconnect.
        // A thread that a newer connect has replaced reports nothing.
        if (thread != Thread.currentThread()) return;
        state = State.DISCONNECTED;
        try { listener.onClosed(reason); } catch (Throwable ignored) {}
    }
}
