/*
 * Drives a Player process through scripted clicks, key presses, typed text and chat commands, then
 * checks the text the client prints back and the config file it saves in the temporary directory.
 * Rooms on the other side are NetHostServer instances started in this JVM, Device sockets joining
 * them, or a QuickLan beacon and scans over loopback. Player.act moves the output mark before
 * sending, so each later await, look or lookFor only matches text printed after those actions.
 * Config checks run once the Player has saved, either after its close or after actions that save.
 */
package com.quarelor.frphimc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarelor.frphimc.Device;
import com.quarelor.frphimc.Player;
import com.quarelor.frphimc.net.NetHostServer;
import com.quarelor.frphimc.net.QuickLan;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2 to 10, each done by a player at the stand-in client (854x480): the FRPHI screen's boxes
 * are at x 201 (address, password, 连接, 快速客户端) and x 433 (port, room password, 开房间, 快速服务端).
 */
class InGameTest {
    /**
     * The first test finds [FRPHI联机] at 776,4 with size 74x20, so 780,10 lands inside that button.
     */
    private static final String OPEN_FRPHI_SCREEN = "click 780 10";

    /**
     * JUnit gives each test a new directory, so the Player's config from one test does not carry
     * into the next.
     */
    @TempDir
    Path dir;

    /**
     * Reads the file the Player wrote; a test that calls it before any save would fail on a
     * missing file.
     */
    private String config() throws Exception {
        return Files.readString(dir.resolve("config/frphimc.json"));
    }

    @Test
    void multiplayerButtonOpensTheFrphiScreenAndBackReturns() throws Exception {
        try (Player p = new Player(dir, "Steve")) {
            assertTrue(p.look("open multiplayer").contains("button [FRPHI联机] 776,4 74x20"));
            assertTrue(p.look(OPEN_FRPHI_SCREEN).contains("[LOOK] FrphiScreen"));
            // 400,460 is the back button; the look must name class_500 again.
            assertTrue(p.look("click 400 460").contains("[LOOK] class_500"));
        }
        // addressAuto is saved as true although this test typed no address.
        assertTrue(config().contains("\"addressAuto\": true"));
    }

    @Test
    void joinARoomFromTheScreen() throws Exception {
        // The room's password is pw; the test expects host to return null here before it starts
        // the Player.
        NetHostServer room = new NetHostServer("Host", null);
        int port = Device.freePort();
        assertNull(room.host(port, "pw"));
        try (Player p = new Player(dir, "Steve")) {
            // 210,50 is the address box and "key 259 40" empties it, as the empty-address check
            // further down shows; 210,88 is the password box and 210,115 is 连接.
            p.act("open multiplayer", OPEN_FRPHI_SCREEN, "click 210 50", "key 259 40", "type frphi://127.0.0.1:" + port,
                    "click 210 88", "type pw", "click 210 115");
            String out = p.lookFor("状态：已连接 127.0.0.1:" + port);
            assertTrue(out.contains("button [断开]"), out);
            assertTrue(out.contains("· Steve  127.0.0.1  [我]"), out);
            // The same button now reads 断开; clicking it disconnects, and lookFor waits until it
            // reads 连接 again.
            p.act("click 210 115");
            p.lookFor("button [连接]");
            // The saved address is the host and port with the link's scheme removed.
            assertTrue(config().contains("\"address\": \"127.0.0.1:" + port + "\""), config());
            assertTrue(config().contains("\"password\": \"pw\""), config());

            // With the box emptied, 连接 yields the empty-address status instead of a connect
            // attempt.
            assertTrue(p.look("click 210 50", "key 259 40", "click 210 115").contains("状态：地址为空"));
            // freePort closes its probe socket before returning, so nothing listens here and the
            // connect is refused.
            int closed = Device.freePort();
            // The failure appears both as a red chat line and, on the next look, in the status
            // line.
            p.act("click 210 50", "type 127.0.0.1:" + closed, "click 210 115").await("[CHAT] <red>FRPHIMC：连接失败：Connection refused</red>");
            assertTrue(p.look().contains("状态：连接失败：Connection refused"));
        } finally {
            // Stopping in finally releases the port even when an assertion fails first.
            room.stop();
        }
    }

    @Test
    void hostARoomFromTheScreen() throws Exception {
        int port = Device.freePort();
        try (Player p = new Player(dir, "Steve")) {
            // 440,50 is the port box, emptied with "key 259 5"; 510,50 is the room password box
            // and 440,115 is 开房间.
            p.act("open multiplayer", OPEN_FRPHI_SCREEN, "click 440 50", "key 259 5", "type " + port,
                    "click 510 50", "type 1234", "click 440 115");
            // A four-digit password is marked with （4 位密码）; the shown address uses localIp, while
            // the device below still reaches the room on loopback.
            String out = p.lookFor("（4 位密码）");
            assertTrue(out.contains("状态：房间已开启 " + NetHostServer.localIp() + ":" + port), out);
            assertTrue(out.contains("FRPHI 填：" + NetHostServer.localIp() + ":" + port), out);
            assertTrue(out.contains("· Steve  " + NetHostServer.localIp() + "  [房主]  [我]"), out);
            assertTrue(out.contains("button [关闭房间]"), out);
            try (Device d = new Device(port)) {
                assertEquals("joinok", d.join("1234", "Dev").get("t"));
                assertTrue(p.lookFor("· Dev  127.0.0.1").contains("玩家 2 人"));
                // Closing from the screen sends the device a bye carrying the host-closed message.
                p.act("click 440 115");
                assertEquals("房主关闭了房间", d.await("bye").get("msg"));
                assertTrue(p.lookFor("button [开房间]").contains("状态：房间已关闭"));
            }
            // While another socket holds the port, opening the room reports that port as taken.
            try (ServerSocket taken = new ServerSocket(port)) {
                assertTrue(p.look("click 440 115").contains("状态：端口 " + port + " 被占用"));
            }
        }
    }

    @Test
    void quickServerAnnouncesTheRoomUntilClosed() throws Exception {
        int port = Device.freePort();
        try (Player p = new Player(dir, "Steve")) {
            // 440,140 is 快速服务端; it opens on the port typed into the port box.
            p.act("open multiplayer", OPEN_FRPHI_SCREEN, "click 440 50", "key 259 5", "type " + port, "click 440 140");
            assertTrue(p.lookFor("button [关闭快速]").contains("状态：快速房间已开启"));
            List<QuickLan.Room> found = new CopyOnWriteArrayList<>();
            new QuickLan().scan(2, found::add, null);
            assertEquals(1, found.size());
            QuickLan.Room r = found.get(0);
            assertEquals("127.0.0.1:" + port, r.addr());
            assertEquals("Steve", r.name);
            try (Device d = new Device(port)) {
                // The token announced by the beacon serves as the join password.
                assertEquals("joinok", d.join(r.token, "Dev").get("t"));
            }
            assertTrue(p.look("click 440 140").contains("button [快速服务端]"));
            // A second scan adds nothing, so stopping the quick room also stopped its beacon.
            new QuickLan().scan(1, found::add, null);
            assertEquals(1, found.size());
        }
    }

    @Test
    void quickClientListsEachRoomOnceAndJoinsIt() throws Exception {
        // Points this JVM's beacon at loopback, the same value the Player gets on its command
        // line.
        System.setProperty("frphimc.beaconAddress", "127.0.0.1");
        String token = QuickLan.newToken();
        NetHostServer room = new NetHostServer("Host", null);
        int port = Device.freePort();
        assertNull(room.host(port, token));
        QuickLan beacon = new QuickLan();
        // The beacon announces the room's port and token under the name Room; the room uses that
        // token as its password.
        beacon.startBeacon(port, token, "Room");
        try (Player p = new Player(dir, "Steve")) {
            // 210,140 is 快速客户端; the wait gives the beacon time to be heard before the first look.
            p.act("open multiplayer", OPEN_FRPHI_SCREEN, "click 210 140", "wait 1500");
            String out = p.lookFor("text 283,78 Room");
            assertTrue(out.contains("正在搜索局域网（还剩 5"), out);
            // split with limit -1 keeps trailing empty parts, so parts minus one counts the
            // address: text holding it once splits into 2 parts, giving 1.
            assertEquals(1, out.split("127\\.0\\.0\\.1:" + port, -1).length - 1, out);
            // Clicking the listed row joins that room and fills the address box with its address.
            p.act("click 300 80");
            out = p.lookFor("状态：已连接 127.0.0.1:" + port);
            assertTrue(out.contains("field 地址 [127.0.0.1:" + port + "]"), out);
        } finally {
            beacon.stopBeacon();
            room.stop();
        }
        // After close, the joined address is saved.
        assertTrue(config().contains("\"address\": \"127.0.0.1:" + port + "\""), config());
    }

    @Test
    void frphiCommands() throws Exception {
        try (Player p = new Player(dir, "Steve")) {
            p.act("chat /frphi list").await("[CHAT] FRPHIMC: 房间暂无玩家");
            // The room opens on 25566 and reports no password, even though abc followed the
            // command.
            p.act("chat /frphi host abc").await("[CHAT] FRPHIMC: 房间已开启 " + NetHostServer.localIp() + ":25566（无密码）");
            // No port after the address: the default 25566, here the room just opened.
            p.act("chat /frphi connect frphi:127.0.0.1:abc", "wait 500", "chat /frphi status").await("FRPHIMC: 已连接 127.0.0.1:25566");
            // The Player is host and connected client at once, so it is listed twice.
            p.act("chat /frphi list").await("[CHAT] FRPHIMC 房间 (2 人)： Steve[房主] Steve[我]");
            try (Device d = new Device(25566)) {
                // An empty password is accepted because the room was opened without one.
                d.join("", "Dev");
                // Sending a chart makes Dev pseudo-host; awaiting ph ensures that announcement has
                // been handled before the next list.
                d.send("{\"t\":\"chart\",\"d\":\"C\"}");
                d.await("ph");
                // Once Dev is pseudo-host, the host entry no longer carries 房主 and Dev is tagged
                // 伪房主.
                p.act("chat /frphi list").await("[CHAT] FRPHIMC 房间 (3 人)： Steve Steve[我] Dev[伪房主]");
            }
            p.act("chat /frphi mute").await("FRPHIMC: 聊天转发 关");
            p.act("chat /frphi hud").await("FRPHIMC: 玩家列表 关");
            p.act("chat /frphi disconnect").await("FRPHIMC: 已断开");
            p.act("chat /frphi close").await("FRPHIMC: 房间已关闭");
            // host with no argument opens on 25566 again, now free after the close.
            p.act("chat /frphi host", "chat /frphi close").await("FRPHIMC: 房间已开启 " + NetHostServer.localIp() + ":25566");
        }
        // The earlier mute and hud toggles are what these saved values check.
        assertTrue(config().contains("\"mute\": true"), config());
        assertTrue(config().contains("\"hudEnabled\": false"), config());
    }

    @Test
    void roomChatGoesBothWays() throws Exception {
        int port = Device.freePort();
        try (Player p = new Player(dir, "Steve")) {
            p.act("chat /frphi host " + port).await("房间已开启");
            try (Device d = new Device(port)) {
                d.join("", "Dev");
                // The sender sees its own line echoed in gray, and the device gets it as a chat
                // message with name n and text d.
                p.act("chat hello room").await("[CHAT] <gray>hello room</gray>");
                Map<?, ?> chat = d.await("chat");
                assertEquals("Steve", chat.get("n"));
                assertEquals("hello room", chat.get("d"));

                d.send("{\"t\":\"chat\",\"n\":\"Dev\",\"d\":\"hi\"}");
                p.act("wait 200").await("[CHAT] <aqua>[FRPHI] </aqua><yellow>Dev: </yellow><white>hi</white>");
                // Commands, blank lines and, once muted, every line stay out of the room.
                p.act("chat /frphi status", "chat", "chat /frphi mute", "chat quiet").await("[SERVER] <Steve> quiet");
                // assertNone fails on any chat reaching the device within 500 ms, then restores
                // the 5 s timeout.
                d.assertNone("chat", 500);
            }
        }
    }

    @Test
    void tabShowsTheRoomOnlyInARoomWithHudOn() throws Exception {
        try (Player p = new Player(dir, "Steve")) {
            // The status command's reply marks the end of that tab's output; outside a room no
            // FRPHIMC 房间 panel appears.
            assertFalse(p.act("tab", "chat /frphi status").await("FRPHIMC: ").contains("FRPHIMC 房间"));
            p.act("chat /frphi host " + Device.freePort()).await("房间已开启");
            String out = p.act("tab", "chat /frphi status").await("FRPHIMC: ");
            assertTrue(out.contains("[TAB] text 412,10 Steve"), out);
            // In a room with hud on, the panel near the screen's bottom shows the hosting state
            // and the player count.
            assertTrue(out.contains("text 349,451 FRPHIMC 房间（开房中 · 1 人）"), out);
            assertTrue(out.contains("Steve  " + NetHostServer.localIp() + "  [我·房主]"), out);
            assertTrue(out.contains("[TAB] fill 341,446-"), out);
            p.act("chat /frphi hud").await("玩家列表 关");
            // With hud off the panel is gone although the room is still open.
            assertFalse(p.act("tab", "chat /frphi status").await("FRPHIMC: ").contains("FRPHIMC 房间"));
        }
    }

    @Test
    void tabAndAOpenThePlayerListOncePerPress() throws Exception {
        try (Player p = new Player(dir, "Steve")) {
            p.act("chat /frphi host " + Device.freePort()).await("房间已开启");
            // Holding 258 and then 65 opens PlayerListScreen, where the host is row #0 marked
            // 房主·我.
            String out = p.look("hold 258", "hold 65");
            assertTrue(out.contains("[LOOK] PlayerListScreen"), out);
            assertTrue(out.contains("text 272,53 #0"), out);
            assertTrue(out.contains("房主·我"), out);
            // Clicking 420,460 closes the list.
            assertTrue(p.look("click 420 460", "wait 200").contains("[LOOK] no screen open"));
            // A new press of 65 after its release reopens the list.
            p.act("release 65", "hold 65");
            assertTrue(p.look().contains("[LOOK] PlayerListScreen"));
            // With the multiplayer screen open, a new press of 65 leaves class_500 in front.
            assertTrue(p.look("key 256", "open multiplayer", "release 65", "hold 65").contains("[LOOK] class_500"));
        }
    }
}
