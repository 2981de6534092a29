/*
 * Builds the FRPHIMC settings screen with a client column (address, password, connect, quick
 * client) and a host column (port, room password, host, quick server). Every text box writes
 * straight into the shared Config from FrphiManager.INSTANCE through its change listener, so edits
 * reach the config as the user types. Button presses call FrphiManager and then save the config,
 * and the tick hook relabels those buttons from the manager's state. The layout values set in init
 * (colW, lx, rx, y0) are reused by render for labels and the status area, so init must run before
 * render. A mouse click picks the active text box, which then gets key and character input first.
 */
package com.quarelor.frphimc.screen;

import com.quarelor.frphimc.client.Config;
import com.quarelor.frphimc.client.FrphiManager;
import com.quarelor.frphimc.net.NetClient;
import com.quarelor.frphimc.net.NetHostServer;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * FRPHIMC 主配置界面：
 *
 *  - 左列：作为客户端进 FRPHI 房间——地址 + 密码 + 连接/断开 + 快速客户端。
 *  - 右列：作为主机开房间——监听端口 + 房间密码 + 开房间/关闭 + 快速服务端。
 *  - 底部：只读状态 + 房间玩家名单。
 *  - 文本框的焦点由本类手动管理：鼠标点中的文本框接收键盘和字符输入。
 */
public class FrphiScreen extends class_437 {
    /**
     * Screen that both the back button and closing switch to.
     */
    private final class_437 parent;
    /** 当前被点中、接收输入的文本框（手动 focus）。 */
    private class_342 activeField = null;

    private class_342 addressBox;
    private class_342 passwordBox;
    private class_342 hostPortBox;
    private class_342 hostPwBox;
    private class_4185 connectBtn;
    private class_4185 hostBtn;
    private class_4185 quickServerBtn;

    private int colW;       // 两列各自的宽
    private int lx;         // 左列起点
    private int rx;         // 右列起点
    private int y0;         // 控件首行 y
    /**
     * Height of every box and button. Render repeats the same row sums, so a change here must
     * still agree with the label and status positions there.
     */
    private static final int ROW_H = 20;
    private static final int GAP = 12;

    public FrphiScreen(class_437 parent) {
        super(class_2561.method_43470("FRPHIMC 联机"));
        this.parent = parent;
    }

    @Override
    public void method_25426() {
        Config cfg = FrphiManager.INSTANCE.getConfig();
        // Each column is at most 220 px wide, with a 20 px margin on each side. For a width of
        // 480: (480-40-12)/2 = 214, so totalW = 440, lx = 20 and rx = 246. For a width of 854,
        // colW is capped at 220, so lx = 201 and rx = 433.
        colW = Math.min(220, (this.field_22789 - 40 - GAP) / 2);
        int totalW = colW * 2 + GAP;
        lx = (this.field_22789 - totalW) / 2;
        rx = lx + colW + GAP;
        y0 = 32;

        // ===== 左列：当客户端 =====
        int ly = y0 + 12;
        this.addressBox = new class_342(this.field_22793, lx, ly, colW, ROW_H, class_2561.method_43470("地址"));
        this.addressBox.method_1880(128);
        this.addressBox.method_47404(class_2561.method_43470("IP:端口 / frphi://…"));
        // An empty address is filled with this machine's IP and port and marked as automatic. An
        // address that is still automatic is rebuilt each time, so a new IP or port shows up. Once
        // the user types, addressAuto becomes false and the typed text is kept.
        if (cfg.address == null || cfg.address.trim().isEmpty()) {
            cfg.address = localDefaultAddress(cfg);
            cfg.addressAuto = true;
        } else if (cfg.addressAuto) {
            String auto = localDefaultAddress(cfg);
            if (!auto.equals(cfg.address)) cfg.address = auto;
        }
        // The text is set before the listener is attached, so filling the box does not clear
        // addressAuto.
        this.addressBox.method_1852(cfg.address);
        this.addressBox.method_1863(s -> { cfg.address = s; cfg.addressAuto = false; });
        this.method_37063(this.addressBox);

        int py = ly + ROW_H + 18;
        this.passwordBox = new class_342(this.field_22793, lx, py, colW, ROW_H, class_2561.method_43470("密码"));
        this.passwordBox.method_1880(8);
        this.passwordBox.method_47404(class_2561.method_43470("房间密码（可留空）"));
        this.passwordBox.method_1852(cfg.password);
        this.passwordBox.method_1863(s -> cfg.password = s);
        this.method_37063(this.passwordBox);

        int lby = py + ROW_H + 8;
        this.connectBtn = class_4185.method_46430(class_2561.method_43470("连接"), b -> this.onConnectPressed())
                .method_46434(lx, lby, colW, ROW_H).method_46431();
        this.method_37063(this.connectBtn);

        class_4185 quickClientBtn = class_4185.method_46430(class_2561.method_43470("快速客户端"),
                        b -> {
                            if (this.field_22787 != null) {
                                // This screen is passed as the parent, so the scan screen's back
                                // button returns here.
                                this.field_22787.method_1507(new QuickScanScreen(this));
                            }
                        })
                .method_46434(lx, lby + ROW_H + 4, colW, ROW_H).method_46431();
        this.method_37063(quickClientBtn);

        // ===== 右列：当主机 =====
        int ry = y0 + 12;
        // For colW = 214: portW = min(64, 71) = 64, and the password box gets 214 - 64 - 6 = 144
        // px.
        int portW = Math.min(64, colW / 3);
        int pwW = colW - portW - 6;
        this.hostPortBox = new class_342(this.field_22793, rx, ry, portW, ROW_H, class_2561.method_43470("端口"));
        // Five characters are enough for the largest port, 65535.
        this.hostPortBox.method_1880(5);
        this.hostPortBox.method_1852(cfg.hostPort <= 0 ? "25566" : String.valueOf(cfg.hostPort));
        this.hostPortBox.method_1863(s -> {
            // Text that does not parse leaves cfg.hostPort unchanged. No range check is made here,
            // so "99999" is stored as is; parsePort replaces it with 25566 only when hosting
            // starts.
            try { cfg.hostPort = Integer.parseInt(s.trim()); } catch (Exception ignored) {}
        });
        this.method_37063(this.hostPortBox);

        this.hostPwBox = new class_342(this.field_22793, rx + portW + 6, ry, pwW, ROW_H, class_2561.method_43470("房间密码"));
        this.hostPwBox.method_1880(8);
        this.hostPwBox.method_47404(class_2561.method_43470("密码（可留空）"));
        this.hostPwBox.method_1852(cfg.hostPassword);
        this.hostPwBox.method_1863(s -> cfg.hostPassword = s);
        this.method_37063(this.hostPwBox);

        // This is the same offset as the connect button's row (box, 18 gap, box, 8 gap), so the
        // host button lines up with connect.
        int rby = ry + ROW_H + 18 + ROW_H + 8;
        this.hostBtn = class_4185.method_46430(class_2561.method_43470("开房间"), b -> this.onHostPressed())
                .method_46434(rx, rby, colW, ROW_H).method_46431();
        this.method_37063(this.hostBtn);

        // 快速服务端：只用端口，不用房间密码；已在开房时则关闭房间。
        this.quickServerBtn = class_4185.method_46430(class_2561.method_43470("快速服务端"),
                        b -> {
                            FrphiManager m = FrphiManager.INSTANCE;
                            // Pressing this closes any hosted room, including one opened with the
                            // normal host button, because the check is isHosting, not
                            // isQuickHosting.
                            if (m.isHosting()) m.closeRoom();
                            else {
                                m.quickHost(parsePort(hostPortBox.method_1882()));
                                m.getConfig().save();
                            }
                        })
                .method_46434(rx, rby + ROW_H + 4, colW, ROW_H).method_46431();
        this.method_37063(this.quickServerBtn);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 60, this.field_22790 - 28, 120, ROW_H).method_46431());

        // 地址框作为初始焦点
        this.method_48265(this.addressBox);
    }

    /**
     * Returns 25566 for text that is not a number or that falls outside 1..65535. For example, "
     * 25570 " gives 25570, while "0" or "abc" gives 25566.
     */
    private static int parsePort(String s) {
        try {
            int p = Integer.parseInt(s.trim());
            return (p > 0 && p <= 65535) ? p : 25566;
        } catch (Exception e) {
            return 25566;
        }
    }

    /** 本机局域网 IP + 监听端口，作为地址框的默认地址。 */
    private static String localDefaultAddress(Config cfg) {
        int port = cfg.hostPort > 0 ? cfg.hostPort : 25566;
        String ip = NetHostServer.localIp();
        if (ip == null || ip.isEmpty()) ip = "127.0.0.1";
        return ip + ":" + port;
    }

    private void onConnectPressed() {
        FrphiManager m = FrphiManager.INSTANCE;
        // Acts as a toggle. Pressing while connected only disconnects and does not save the
        // config.
        if (m.isConnected()) { m.disconnect(); return; }
        String addr = this.addressBox.method_1882();
        // The raw text is used to connect, but the config stores the normalized form of the
        // address. This overwrites the value the change listener already stored.
        m.connect(addr, this.passwordBox.method_1882());
        Config cfg = m.getConfig();
        cfg.address = NetClient.normalizeAddress(addr);
        cfg.password = this.passwordBox.method_1882();
        cfg.save();
    }

    private void onHostPressed() {
        FrphiManager m = FrphiManager.INSTANCE;
        // Toggle as with connect. Opening a room parses the port with parsePort, so a bad port
        // falls back to 25566.
        if (m.isHosting()) { m.closeRoom(); return; }
        m.hostRoom(parsePort(this.hostPortBox.method_1882()), this.hostPwBox.method_1882());
        m.getConfig().save();
    }

    @Override
    public void method_25393() {
        // 每 tick 按当前状态同步按钮文字
        FrphiManager m = FrphiManager.INSTANCE;
        // Labels are rebuilt every tick instead of on press, so state changes made outside this
        // screen also show here.
        if (this.connectBtn != null) this.connectBtn.method_25355(class_2561.method_43470(m.isConnected() ? "断开" : "连接"));
        if (this.hostBtn != null) this.hostBtn.method_25355(class_2561.method_43470(m.isHosting() ? "关闭房间" : "开房间"));
        if (this.quickServerBtn != null) this.quickServerBtn.method_25355(class_2561.method_43470(m.isQuickHosting() ? "关闭快速" : "快速服务端"));
    }

    /* ===== 手动文本框键盘/鼠标路由 ===== */

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A key goes to the active box first. Only if the box does not consume it does the default
        // handling run.
        if (activeField != null && activeField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (activeField != null && activeField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Focus is cleared first, so a click outside all boxes leaves no box active. Boxes are
        // tested in array order, and clicks that no box handles (buttons included) fall through to
        // the parent handler.
        // A clicked box also takes the screen's focus, without which it rejects typing.
        activeField = null;
        class_342[] fields = { addressBox, passwordBox, hostPortBox, hostPwBox };
        for (class_342 f : fields) {
            if (f != null && f.method_25402(mouseX, mouseY, button)) {
                activeField = f;
                this.method_25395(f);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Draws a grey caption with the screen's font.
     */
    private void label(class_332 ctx, String s, int x, int y) {
        ctx.method_27535(this.field_22793, class_2561.method_43470(s), x, y, 0xFF9AA5B1);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        int cw = this.field_22789 / 2;
        FrphiManager m = FrphiManager.INSTANCE;

        context.method_27534(this.field_22793, class_2561.method_43470("FRPHIMC 联机"), cw, 12, 0xFFFFFF);

        // 两列标签
        int portW = Math.min(64, colW / 3);
        label(context, "地址", lx, y0 + 2);
        // With y0 = 32 this is 72, which is 10 px above the password box at y 82.
        label(context, "房间密码", lx, y0 + 12 + ROW_H + 8);
        label(context, "端口", rx, y0 + 2);
        label(context, "房间密码", rx + portW + 6, y0 + 2);

        // Widgets are drawn after the captions and before the status area.
        super.method_25394(context, mouseX, mouseY, delta);

        // 分隔线 + 底部状态
        int bottomY = y0 + 12 + ROW_H + 18 + ROW_H + 8 + ROW_H + 4 + ROW_H + 16;
        context.method_25294(lx, bottomY - 6, rx + colW, bottomY - 5, 0x40FFFFFF);

        // Status text turns green while in a room and stays light grey otherwise.
        int sc = m.isInRoom() ? 0xFF55FF55 : 0xFFE0E0E0;
        context.method_27535(this.field_22793, class_2561.method_43470("状态：" + m.getStatus()), lx, bottomY, sc);
        int hy = bottomY + 12;

        if (m.isHosting()) {
            // Shown only while hosting: this machine's IP and the host's listening port, in the
            // form other players enter.
            String addr = NetHostServer.localIp() + ":" + m.getHost().getPort();
            context.method_27535(this.field_22793,
                    class_2561.method_43470("FRPHI 填：").method_27692(class_124.field_1060)
                            .method_10852(class_2561.method_43470(addr).method_27692(class_124.field_1054)),
                    lx, hy, 0xFFFFFF);
            hy += 11;
            context.method_27535(this.field_22793,
                    class_2561.method_43470("同 Wi-Fi 直连；跨网用 openfrp 映射的地址"), lx, hy, 0x808080);
            hy += 11;
        }

        // 房间玩家名单
        List<NetClient.Player> ps = m.roomPlayers();
        if (!ps.isEmpty()) {
            int bottom = this.field_22790 - 34;
            context.method_27535(this.field_22793,
                    class_2561.method_43470("玩家 " + ps.size() + " 人").method_27692(class_124.field_1065),
                    lx, hy, 0xFFFFFF);
            hy += 11;
            // When hosting, this machine is player id 0. Otherwise its id comes from the client
            // connection.
            int selfId = m.isHosting() ? 0 : m.getClient().getMyId();
            int phId = m.getPseudoHostId();
            for (NetClient.Player p : ps) {
                // Stops 34 px above the bottom edge, clear of the back button. Players that do not
                // fit are not drawn.
                if (hy + 9 > bottom) break;
                StringBuilder sb = new StringBuilder("· ").append(p.name);
                if (!p.ip.isEmpty()) sb.append("  ").append(p.ip);
                // Player 0 is marked as owner only when no pseudo-host is set (phId < 0). One row
                // can carry several tags, for example the pseudo-host tag together with the self
                // tag.
                if (p.id == 0 && phId < 0) sb.append("  [房主]");
                if (p.id == phId) sb.append("  [伪房主]");
                if (p.id == selfId) sb.append("  [我]");
                context.method_27535(this.field_22793, class_2561.method_43470(sb.toString()), lx + 4, hy, 0xFFAAE0FF);
                hy += 10;
            }
        }
    }

    @Override
    public void method_25419() {
        // Saves the config on every close, then returns to the parent screen.
        FrphiManager.INSTANCE.getConfig().save();
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
