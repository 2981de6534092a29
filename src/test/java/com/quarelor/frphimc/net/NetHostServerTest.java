/*
 * Runs a NetHostServer hosted by Steve on a fresh port with password pw before each test and stops
 * it after, driving it with Device sockets that speak the JSON line protocol. A HostListener
 * records the host side's player, chat and close events in a list that tests search with contains.
 * Tests cover joining, wrong passwords, the limit of eight devices, the pseudo-host chosen by the
 * first chart, which messages go to whom, leaving and stopping.
 */
package com.quarelor.frphimc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarelor.frphimc.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 11: the room host that FRPHI devices join, over loopback. */
class NetHostServerTest {
    /**
     * A concurrent list, since listener calls and the test's reads may run on different threads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final NetHostServer host = new NetHostServer("Steve", new NetHostServer.HostListener() {
        @Override public void onPlayers(List<NetClient.Player> players) { heard.add("players " + players.size()); }
        @Override public void onChat(String fromName, String text) { heard.add("chat " + fromName + ": " + text); }
        @Override public void onClosed(String reason) { heard.add("closed " + reason); }
    });
    private int port;

    @BeforeEach
    void open() throws Exception {
        port = Device.freePort();
        assertNull(host.host(port, "pw"));
    }

    @AfterEach
    void close() {
        host.stop();
    }

    private static int id(Map<?, ?> m, String key) {
        // Gson parses JSON numbers as Double, so 1.0 becomes 1 here.
        return ((Number) m.get(key)).intValue();
    }

    @Test
    void devicesJoinAndChat() throws Exception {
        try (Device a = new Device(port); Device b = new Device(port)) {
            Map<?, ?> ok = a.join("pw", "A");
            assertEquals("joinok", ok.get("t"));
            // The first device gets id 1, an empty chart and ph -1, the value before any
            // pseudo-host; its player list holds the host and itself.
            assertEquals(1, id(ok, "id"));
            assertEquals("", ok.get("chart"));
            assertEquals(-1, id(ok, "ph"));
            assertEquals(2, ((List<?>) ok.get("players")).size());
            // The joiner also gets a players broadcast of its own join.
            assertEquals(2, ((List<?>) a.await("players").get("p")).size());
            assertEquals(2, id(b.join("pw", "B"), "id"));
            assertEquals(3, ((List<?>) a.await("players").get("p")).size());

            b.send("{\"t\":\"chat\",\"n\":\"B\",\"d\":\"hi\"}");
            Map<?, ?> chat = a.await("chat");
            assertEquals("B", chat.get("n"));
            assertEquals("hi", chat.get("d"));
            // Chat goes to the other device and to the host listener, not back to the sender.
            b.assertNone("chat", 300);
            assertTrue(heard.contains("chat B: hi"), heard.toString());
        }
    }

    @Test
    void thirdWrongPasswordClosesTheConnection() throws Exception {
        try (Device d = new Device(port)) {
            // Each of three wrong joins gets joinerr on the same socket; after the third the room
            // closes it, so next reads end of stream.
            for (int i = 0; i < 3; i++) {
                Map<?, ?> err = d.join("nope", "D");
                assertEquals("joinerr", err.get("t"));
                assertEquals("密码错误", err.get("msg"));
            }
            assertNull(d.next());
        }
    }

    @Test
    void ninthDeviceFindsTheRoomFull() throws Exception {
        List<Device> devices = new ArrayList<>();
        try {
            // Eight devices join; a ninth is refused with 房间已满.
            for (int i = 1; i <= 8; i++) {
                Device d = new Device(port);
                devices.add(d);
                assertEquals("joinok", d.join("pw", "D" + i).get("t"));
            }
            try (Device ninth = new Device(port)) {
                assertEquals("房间已满", ninth.join("pw", "D9").get("msg"));
            }
        } finally {
            for (Device d : devices) d.close();
        }
    }

    @Test
    void firstChartSenderIsPseudoHostAndOnlyItClosesTheRoom() throws Exception {
        try (Device a = new Device(port); Device b = new Device(port)) {
            a.join("pw", "A");
            b.join("pw", "B");
            a.send("{\"t\":\"chart\",\"d\":\"C1\"}");
            // a's chart makes it pseudo-host with id 1, announced to both devices; the chart
            // itself goes to b but not back to a.
            assertEquals(1, id(a.await("ph"), "i"));
            assertEquals(1, id(b.await("ph"), "i"));
            assertEquals("C1", b.await("chart").get("d"));
            a.assertNone("chart", 200);

            // A later chart from b is still relayed, but the pseudo-host stays a.
            b.send("{\"t\":\"chart\",\"d\":\"C2\"}");
            assertEquals("C2", a.await("chart").get("d"));
            assertEquals(1, host.getPseudoHostId());
            try (Device c = new Device(port)) {
                // A newcomer's joinok carries the latest chart and the current pseudo-host.
                Map<?, ?> ok = c.join("pw", "C");
                assertEquals("C2", ok.get("chart"));
                assertEquals(1, id(ok, "ph"));
            }

            // closeroom and kickmc from a device that is not pseudo-host leave the room running.
            b.send("{\"t\":\"closeroom\"}");
            b.send("{\"t\":\"kickmc\"}");
            a.assertNone("bye", 300);
            assertTrue(host.isRunning());

            // The pseudo-host's closeroom sends bye to every device, closes b's socket, stops the
            // room and tells the listener.
            a.send("{\"t\":\"closeroom\"}");
            assertEquals("伪房主关闭了房间", a.await("bye").get("msg"));
            assertEquals("伪房主关闭了房间", b.await("bye").get("msg"));
            assertNull(b.next());
            assertFalse(host.isRunning());
            assertTrue(heard.contains("closed 伪房主关闭了房间"), heard.toString());
        }
    }

    @Test
    void controlGoesToTheOthersAndJudgingToAll() throws Exception {
        try (Device a = new Device(port); Device b = new Device(port)) {
            a.join("pw", "A");
            b.join("pw", "B");
            // start goes to the other devices only, while frame comes back to the sender too.
            a.send("{\"t\":\"start\",\"x\":1}");
            assertEquals(1, id(b.await("start"), "x"));
            a.assertNone("start", 300);

            a.send("{\"t\":\"frame\",\"f\":7}");
            assertEquals(7, id(a.await("frame"), "f"));
            assertEquals(7, id(b.await("frame"), "f"));
        }
    }

    @Test
    void leavingUpdatesThePlayersFreesNoIdAndStopSaysWhy() throws Exception {
        try (Device a = new Device(port); Device b = new Device(port)) {
            a.join("pw", "A");
            b.join("pw", "B");
            // Two players broadcasts, one for each join, are consumed so the next await sees the
            // one caused by leaving.
            a.await("players");
            a.await("players");
            b.send("{\"t\":\"chart\",\"d\":\"C\"}");
            // b becomes pseudo-host, announced with its id 2.
            assertEquals(2, id(a.await("ph"), "i"));
            b.send("{\"t\":\"bye\"}");
            // After b's bye the list holds only the host and a.
            assertEquals(2, ((List<?>) a.await("players").get("p")).size());
            assertEquals(2, host.getPlayers().size());
            try (Device c = new Device(port)) {
                assertEquals(3, id(c.join("pw", "C"), "id"));   // not the departed pseudo-host's id
            }

            // The reason given to stop becomes the bye message.
            host.stop("再见");
            assertEquals("再见", a.await("bye").get("msg"));
            assertTrue(heard.contains("players 2"), heard.toString());
        }
    }
}
