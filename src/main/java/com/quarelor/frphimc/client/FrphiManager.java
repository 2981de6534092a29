/*
 * Owns the single client connection, the optional self-hosted server and the LAN quick-room
 * helper, and routes every user action (commands, screens, chat, HUD) through them. Actions set a
 * volatile status string that commands and screens read back. Network callbacks arrive on other
 * threads and go through runOnMain before touching status or the chat HUD. The roster and our own
 * id come from the host server while hosting and from the client otherwise, with id 0 taken as our
 * own entry while hosting. Config is loaded once when INSTANCE is created and saved after
 * state-changing actions.
 */
package com.quarelor.frphimc.client;

import com.quarelor.frphimc.net.NetClient;
import com.quarelor.frphimc.net.NetHostServer;
import com.quarelor.frphimc.net.QuickLan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_355;

/**
 * The one global bridge between the FRPHI networking and the Minecraft UI. Singleton so other
 * parts of the mod can reach it without plumbing. Callbacks from the network arrive off the
 * render thread, so they are marshalled back to the main thread.
 *
 * The inner Listener / HostListener classes translate protocol events into chat lines and
 * player-list updates.
 */
public final class FrphiManager {

    /**
     * Eager singleton: the first touch of the class loads the config file and builds the NetClient
     * with its Listener.
     */
    public static final FrphiManager INSTANCE = new FrphiManager();

    private final Config config;
    private final NetClient client;
    private final QuickLan quick = new QuickLan();   // 局域网快速房间：发现 / BEACON 广播
    /**
     * Never reset to null once created; closeRoom only stops it, so later hostRoom calls reuse the
     * same server object.
     */
    private volatile NetHostServer host;             // player-hosted server, created on demand
    private volatile String status = "未连接";
    private volatile long lastPlayersAt = 0;         // ms timestamp of last player-list snapshot
    private volatile String quickToken = "";         // 快速房间令牌

    private FrphiManager() {
        this.config = Config.load();
        this.client = new NetClient(new Listener());
    }

    public Config getConfig() {
        return config;
    }

    public NetClient getClient() {
        return client;
    }

    /** The player-hosted server, or null if we've never hosted one this session. */
    public NetHostServer getHost() {
        return host;
    }

    public String getStatus() {
        return status;
    }

    /**
     * In a room either because we joined someone else's (client connected) or because we are hosting our own.
     * Drives chat forwarding and the player list.
     */
    public boolean isInRoom() {
        return client.isConnected() || isHosting();
    }

    /** True while the player-hosted server is running (we created the room). */
    public boolean isHosting() {
        return host != null && host.isRunning();
    }

    /** The hosted room's pseudo-host player id, or -1 if there is no host server. */
    public int getPseudoHostId() {
        return host != null ? host.getPseudoHostId() : -1;
    }

    /** True while joined to someone else's room via {@link #connect}. */
    public boolean isConnected() {
        return client.isConnected();
    }

    /** Current room roster from whichever role we're in. */
    public List<NetClient.Player> roomPlayers() {
        // While hosting, the roster comes from the host server even if the client is also
        // connected.
        return isHosting() ? host.getPlayers() : client.getPlayers();
    }

    /** Our own {@link NetClient.Player} entry in the room roster (matched by id), or null if not found. */
    public NetClient.Player self() {
        for (NetClient.Player p : roomPlayers()) {
            // Our id is taken as 0 while hosting and as client.getMyId() otherwise, re-evaluated
            // for each entry.
            if (p.id == (isHosting() ? 0 : client.getMyId())) {
                return p;
            }
        }
        return null;
    }

    // ---- connection control (called from Screen/commands) ----

    /**
     * Connect to the given address (host or host:port) with the given shared password.
     */
    public void connect(String hostInput, String password) {
        // The parse below splits on the last colon: "myhost:25570" gives host myhost and port
        // 25570, "myhost:abc" keeps port 25566, and ":25570" has an empty host part, so h stays
        // ":25570" with port 25570.
        String addr = NetClient.normalizeAddress(hostInput);
        if (addr.isEmpty()) {
            status = "地址为空";
            return;
        }
        String h = addr;
        int port = 25566;
        int idx = addr.lastIndexOf(':');
        if (idx >= 0) {
            String hp = addr.substring(0, idx).trim();
            String pp = addr.substring(idx + 1).trim();
            if (!hp.isEmpty()) {
                h = hp;
            }
            try {
                if (!pp.isEmpty()) {
                    port = Integer.parseInt(pp);
                }
            } catch (NumberFormatException ignored) {
                // Unparseable port falls back to the default.
            }
        }
        // Status is set before calling connect, so it shows progress until a Listener callback
        // replaces it.
        status = "正在连接 " + h + ":" + port + " …";
        client.connect(h, port, password, currentName());
    }

    public void disconnect() {
        // The save persists whatever config fields screens or commands changed; disconnecting
        // itself changes no field.
        client.disconnect();
        status = "已断开";
        config.save();
    }

    // ---- hosting our own server (the player becomes the room host) ----

    /**
     * Open a room on {@code port} accepting clients with {@code password}. The host server is
     * created on first use. Returns null on success, otherwise an error message.
     */
    public String hostRoom(int port, String password) {
        // Built once, with the player name at that moment and a HostListener; later calls reuse
        // it, so a later name change is not picked up.
        if (host == null) {
            host = new NetHostServer(currentName(), new HostListener());
        }
        String err = host.host(port, password);
        if (err == null) {
            // Status never shows the password itself, only its length; a 6-character password
            // gives "（6 位密码）".
            status = "房间已开启 " + NetHostServer.localIp() + ":" + port
                    + (password.isEmpty() ? "（无密码）" : "（" + password.length() + " 位密码）");
        } else {
            status = err;
        }
        return err;
    }

    /** Stop the quick-room beacon and shut down our hosted room (if any). */
    public void closeRoom() {
        // The beacon is stopped and the token cleared even when no host exists; status changes
        // only if a host server was ever created.
        quick.stopBeacon();
        quickToken = "";
        if (host != null) {
            host.stop();
            status = "房间已关闭";
        }
        config.save();
    }

    // ---- 局域网快速房间（开房后 BEACON 广播） ----

    public QuickLan getQuick() {
        return quick;
    }

    public boolean isQuickHosting() {
        return quick.isBeaconing();
    }

    /** 一键开启快速房间：新令牌作房间密码，开 host + 局域网 BEACON。null=成功。 */
    public String quickHost(int port) {
        // A running room is closed first, which also stops any beacon, so hostRoom below restarts
        // the same server with the new token as its password.
        if (isHosting()) {
            closeRoom();
        }
        String token = QuickLan.newToken();   // 房间密码 = 令牌
        String err = hostRoom(port, token);
        // On failure no beacon starts and the error is returned; status already holds that error
        // from hostRoom.
        if (err != null) {
            return err;
        }
        quickToken = token;
        quick.startBeacon(port, token, currentName());
        // Replaces the status hostRoom just set.
        status = "快速房间已开启 " + NetHostServer.localIp() + ":" + port + "（60 秒内可被搜到）";
        config.save();
        return null;
    }

    /**
     * 在新建的后台线程里扫描局域网 60 秒，发现房间时回调 onFound，结束后回调 onDone；不阻塞客户端 tick。
     */
    public void quickScan(Consumer<QuickLan.Room> onFound,
                          Consumer<List<QuickLan.Room>> onDone) {
        // Daemon thread, so a scan still running does not keep the JVM alive at exit; nothing here
        // moves onFound or onDone onto the main thread.
        Thread t = new Thread(() -> quick.scan(QuickLan.WINDOW_SEC, onFound, onDone), "frphimc-quick-scan");
        t.setDaemon(true);
        t.start();
    }

    /** 连接一个已发现的房间（用它宣告的地址 + 令牌），并记住地址下次用。 */
    public void joinQuickRoom(QuickLan.Room r) {
        if (r == null) {
            return;
        }
        // The address is saved before connecting, so it is remembered even if the connection
        // fails; the room's token serves as the password, matching quickHost.
        config.address = r.addr();
        config.addressAuto = false;
        config.save();
        connect(r.addr(), r.token);
    }

    // ---- chat bridging ----

    /**
     * Called when the local player types a chat line. If we're in a room (joined one OR hosting our own) and
     * mute is off, forward the trimmed text to FRPHI and show it locally. Commands and blank lines are ignored.
     */
    public void onPlayerChat(String text) {
        if (!isInRoom() || config.mute) {
            return;
        }
        // The slash test looks at the untrimmed text, so " /cmd" with a leading space is forwarded
        // as "/cmd" after trimming.
        if (text.isEmpty() || text.charAt(0) == '/') {
            return;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Hosting takes priority: when both hosting and connected, the line goes only through the
        // host server.
        if (isHosting()) {
            host.sendHostChat(trimmed);
        } else {
            client.sendChat(trimmed);
        }
        // Show our own line right away, in gray.
        runOnMain(() -> printChat(class_2561.method_43470(trimmed)
                .method_27692(class_124.field_1080)));
    }

    /** Called on the main thread when a FRPHI chat line arrives. */
    private void showFrphiChat(String name, String text) {
        // Built from an empty root with three appended parts, so each keeps its own formatting:
        // the tag, "name: ", then the text.
        printChat(class_2561.method_43470("")
                .method_10852(class_2561.method_43470("[FRPHI] ")
                        .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(name + ": ")
                        .method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(text)
                        .method_27692(class_124.field_1068)));
    }

    /** Push a line into the in-game chat HUD (local, never crosses the wire). */
    private void printChat(class_2561 msg) {
        class_310 mc = class_310.method_1551();
        // If any piece is missing, for example before the in-game HUD exists, the line is dropped
        // without error.
        if (mc != null && mc.field_1705 != null) {
            class_338 hud = mc.field_1705.method_1743();
            if (hud != null) {
                hud.method_1812(msg);
            }
        }
    }

    // ---- HUD rendering ----

    /**
     * Draw the compact room roster near the bottom of the screen. Only active while in a room
     * and enabled.
     */
    public void renderPlayerOverlay(class_355 hud,
                                    class_332 ctx,
                                    int scaledWindowWidth) {
        if (!isInRoom() || !config.hudEnabled) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;

        // Copied first, so the header count and the rows below come from one snapshot.
        List<NetClient.Player> ps =
                new ArrayList<>(roomPlayers());
        if (ps.isEmpty()) {
            return;
        }
        // Lines: header + one per player.
        List<String> rows = new ArrayList<>();
        // The hosting header omits an address; the joined header appends the room address the
        // client reports.
        rows.add(isHosting() ? "FRPHIMC 房间（开房中 · " + ps.size() + " 人）" : "FRPHIMC 房间 (" + ps.size() + " 人)  " + client.getHostAddr());
        int selfId = isHosting() ? 0 : client.getMyId();
        int phId = getPseudoHostId();
        for (NetClient.Player p : ps) {
            // Marks combine: our own entry as pseudo-host reads "[我·伪房主]", and while hosting with
            // a negative phId our id-0 entry reads "[我·房主]".
            String mark = p.id == 0 && phId < 0 ? "房主" : "";
            if (p.id == phId) {
                mark = "伪房主";
            }
            if (p.id == selfId) {
                mark = mark.isEmpty() ? "我" : "我·" + mark;
            }
            rows.add("  " + p.name + (p.ip.isEmpty() ? "" : "  " + p.ip)
                    + (mark.isEmpty() ? "" : "  [" + mark + "]"));
        }

        int rowH = 9;
        int w = 0;
        for (String r : rows) {
            w = Math.max(w, tr.method_1727(r));
        }
        // Widest row plus 16 px of padding, capped at the window width minus 8: rows 200 px wide
        // in a 180 px window give min(216, 172) = 172, and text wider than that is not clipped.
        w = Math.min(w + 16, scaledWindowWidth - 8);
        // 9 px per row plus 8 px of padding: a header and 3 players give 4 * 9 + 8 = 44.
        int h = rows.size() * rowH + 8;

        int screenH = ctx.method_51443();
        int x = (scaledWindowWidth - w) / 2;
        // Centered horizontally and bottom-anchored, with 8 px between the box and the screen
        // edge.
        int y = screenH - h - 8;

        // Background + accent edges so it reads over the world.
        ctx.method_25294(x, y, x + w, y + h, 0xCC1B1B1B);
        // Accent strips are 2 px wide on the left and 1 px on the right, drawn over the background
        // fill.
        ctx.method_25294(x, y, x + 2, y + h, 0xFF2D7FF9);
        ctx.method_25294(x + w - 1, y, x + w, y + h, 0xFF2D7FF9);

        // Text starts 5 px below the box top; only row 0, the header, gets the distinct color.
        int ty = y + 5;
        for (int i = 0; i < rows.size(); i++) {
            int color = i == 0 ? 0xFFE5B94A : 0xFFFFFFFF;
            ctx.method_25303(tr, rows.get(i), x + 8, ty, color);
            ty += rowH;
        }
    }

    /** The local player's name from the current session, or "MC" if unavailable. */
    private static String currentName() {
        // Catching Throwable means any failure while reading the session also yields "MC".
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1548() == null) {
                return "MC";
            }
            String name = mc.method_1548().method_1676();
            return (name == null || name.isEmpty()) ? "MC" : name;
        } catch (Throwable t) {
            return "MC";
        }
    }

    private void runOnMain(Runnable r) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        // Runs inline when already on the main thread, keeping order with the caller; otherwise it
        // is queued. With no client instance the work is dropped.
        if (mc.method_18854()) {
            r.run();
        } else {
            mc.execute(r);
        }
    }

    /** Translates NetClient callbacks (arriving on a background thread) into status and chat lines. */
    private final class Listener implements NetClient.Listener {
        @Override
        public void onConnected(int myId, List<NetClient.Player> players) {
            // Only the status and timestamp change here; the myId and players arguments go unused,
            // and later reads go to the client itself.
            runOnMain(() -> {
                status = "已连接 " + client.getHostAddr();
                lastPlayersAt = System.currentTimeMillis();
            });
        }

        @Override
        public void onPlayers(List<NetClient.Player> players) {
            runOnMain(() -> lastPlayersAt = System.currentTimeMillis());
        }

        @Override
        public void onChat(String name, String text) {
            runOnMain(() -> showFrphiChat(name, text));
        }

        @Override
        public void onClosed(String reason) {
            // Replaces whatever status was there, including "已断开" from disconnect if this callback
            // runs afterwards, and echoes the reason in chat.
            runOnMain(() -> {
                status = reason;
                printChat(class_2561.method_43470("FRPHIMC：")
                        .method_27692(class_124.field_1061)
                        .method_10852(class_2561.method_43470(reason)));
            });
        }
    }

    /** Translates NetHostServer callbacks (arriving on its thread) into chat lines on the main thread. */
    private final class HostListener implements NetHostServer.HostListener {
        @Override
        public void onPlayers(List<NetClient.Player> players) {
            runOnMain(() -> lastPlayersAt = System.currentTimeMillis());
        }

        @Override
        public void onChat(String name, String text) {
            runOnMain(() -> showFrphiChat(name, text));
        }

        @Override
        public void onClosed(String reason) {
            // Same handling as the client listener's close, so a hosted room ending looks the same
            // in chat and status as a dropped connection.
            runOnMain(() -> {
                status = reason;
                printChat(class_2561.method_43470("FRPHIMC：")
                        .method_27692(class_124.field_1061)
                        .method_10852(class_2561.method_43470(reason)));
            });
        }
    }
}
