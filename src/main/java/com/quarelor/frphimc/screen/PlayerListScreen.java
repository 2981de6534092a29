/*
 * Draws a read-only table of the players in the current room, taken from
 * FrphiManager.INSTANCE.roomPlayers() on every frame. A header line states whether this client is
 * hosting, connected or outside a room, followed by the manager's status. Each row shows #id, the
 * name (yellow for the local player), an optional IP and a tag column, and the only control is a
 * close button.
 */
package com.quarelor.frphimc.screen;

import com.quarelor.frphimc.client.FrphiManager;
import com.quarelor.frphimc.net.NetClient;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * 玩家列表界面：列出当前房间成员的编号、名字、IP 和标记（房主 / 伪房主 / 我）。
 */
public class PlayerListScreen extends class_437 {

    public PlayerListScreen() {
        super(class_2561.method_43470("FRPHI 玩家列表"));
    }

    @Override
    public void method_25426() {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("关闭"), b -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20).method_46431());
    }

    @Override
    public void method_25419() {
        // 直接关闭界面，不返回上一层
        if (this.field_22787 != null) this.field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        class_327 tr = this.field_22793;
        int cw = this.field_22789 / 2;
        FrphiManager m = FrphiManager.INSTANCE;
        // The table is at most 320 px wide and centered. For a width of 854: w = 320 and x = 267.
        int w = Math.min(320, this.field_22789 - 40);
        int x = (this.field_22789 - w) / 2;
        int y = 20;

        context.method_27534(tr, class_2561.method_43470("FRPHI 玩家列表"), cw, y, 0xFFFFFF);
        y += 16;
        String kind = m.isHosting() ? "开房（MC 是房主）" : (m.isConnected() ? "已连到 FRPHI 房间" : "未进房间");
        context.method_27534(tr, class_2561.method_43470(kind + " · " + m.getStatus())
                .method_27692(class_124.field_1080), cw, y, 0xFFFFFF);
        y += 14;

        List<NetClient.Player> ps = m.roomPlayers();
        if (ps.isEmpty()) {
            context.method_27534(tr, class_2561.method_43470("（房间里还没有玩家）"), cw, y + 6, 0x707070);
            // The parent render still runs on the empty path, so the close button is drawn.
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }
        // When hosting, this machine is id 0. Otherwise the client's own id is used to mark it.
        int selfId = m.isHosting() ? 0 : m.getClient().getMyId();
        int rowH = 14;
        int bottom = this.field_22790 - 34;
        for (NetClient.Player p : ps) {
            // Rows stop 34 px above the bottom, clear of the close button. Any extra players are
            // dropped.
            if (y + rowH > bottom) break;
            context.method_25294(x, y, x + w, y + rowH - 1, 0x33FFFFFF);
            String id = "#" + p.id;
            context.method_27535(tr, class_2561.method_43470(id), x + 5, y + 3, 0xFF8A93A0);
            context.method_27535(tr, class_2561.method_43470(p.name), x + 34, y + 3,
                    p.id == selfId ? 0xFFFFFF66 : 0xFFFFFFFF);
            // A null IP is treated like an empty one and not drawn.
            String ip = p.ip == null ? "" : p.ip;
            if (!ip.isEmpty()) {
                // The IP is right-aligned 62 px in from the right end of the row, leaving room for
                // the tag column.
                context.method_27535(tr, class_2561.method_43470(ip), x + w - 5 - tr.method_1727(ip) - 62, y + 3, 0xFF9AD0FF);
            }
            int phId = m.getPseudoHostId();
            // Tags combine. A pseudo-host who is also the local player gets "伪房主·我". Player 0 gets
            // "房主" only when no pseudo-host is set.
            String tag = p.id == 0 && phId < 0 ? "房主" : "";
            if (p.id == phId) tag = "伪房主";
            if (p.id == selfId) tag = tag.isEmpty() ? "我" : tag + "·我";
            if (!tag.isEmpty()) {
                context.method_27535(tr, class_2561.method_43470(tag), x + w - 5 - tr.method_1727(tag), y + 3, 0xFFFFC24A);
            }
            y += rowH;
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
