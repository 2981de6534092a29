/*
 * Starts a LAN search through FrphiManager.quickScan when the screen initialises and gathers the
 * rooms it reports into a list. Each room is added only if the list does not already contain it,
 * judged by Room.equals. The countdown only changes the header text; endAt is set at init and
 * nothing here stops the scan. Render records which row is under the mouse, and a click joins that
 * row's room and returns to the parent screen.
 */
package com.quarelor.frphimc.screen;

import com.quarelor.frphimc.client.FrphiManager;
import com.quarelor.frphimc.net.QuickLan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * 【快速客户端】扫描局域网里开着快速服务端的 FRPHI 房间并列出。
 * 进入界面后显示 60 秒倒计时；点一行即通过 {@link FrphiManager#joinQuickRoom} 加入该房间。
 */
public class QuickScanScreen extends class_437 {

    private static final int ROW_H = 16;
    /**
     * Length of the displayed countdown, in seconds.
     */
    private static final int WIN = QuickLan.WINDOW_SEC;

    private final class_437 parent;
    /**
     * A list that is safe to read while it changes. Results are added on the client thread, where
     * render also reads the list.
     */
    private final List<QuickLan.Room> rooms = new CopyOnWriteArrayList<>();
    private long endAt;
    private int listX, listY, listW;
    /**
     * Set to -1 at the start of each render and set to a row index only by render. A click
     * therefore acts on the row hovered in the last drawn frame.
     */
    private int hoverRow = -1;

    public QuickScanScreen(class_437 parent) {
        super(class_2561.method_43470("快速客户端"));
        this.parent = parent;
    }

    @Override
    public void method_25426() {
        // Each run of this init method restarts the countdown and calls quickScan again. The
        // contains checks stop rooms from being listed twice.
        this.endAt = System.currentTimeMillis() + WIN * 1000L;
        this.listW = Math.min(300, this.field_22789 - 40);
        this.listX = (this.field_22789 - this.listW) / 2;
        this.listY = 74;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> back())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20).method_46431());

        // 扫描结果回到主线程后再去重加入列表
        FrphiManager.INSTANCE.quickScan(r -> {
            class_310 mc = class_310.method_1551();
            if (mc != null) mc.execute(() -> {
                if (!rooms.contains(r)) rooms.add(r);
            });
        }, all -> {
            class_310 mc = class_310.method_1551();
            if (mc != null) mc.execute(() -> {
                for (QuickLan.Room r : all) {
                    if (!rooms.contains(r)) rooms.add(r);
                }
            });
        });
    }

    private void back() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    private int remainSec() {
        long left = endAt - System.currentTimeMillis();
        // Rounds up to whole seconds. 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and
        // -200 ms gives 799/1000 = 0. The max keeps the value from going negative.
        return (int) Math.max(0L, (left + 999L) / 1000L);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        class_327 tr = this.field_22793;
        int cw = this.field_22789 / 2;
        context.method_27534(tr, class_2561.method_43470("快速客户端"), cw, 10, 0xFFFFFF);

        int left = remainSec();
        context.method_27534(tr,
                left > 0
                        ? class_2561.method_43470("正在搜索局域网（还剩 " + left + " 秒）").method_27692(class_124.field_1075)
                        : class_2561.method_43470("搜索结束 · 找到 " + rooms.size() + " 个房间").method_27692(class_124.field_1080),
                cw, 26, 0xFFFFFF);
        context.method_27534(tr, class_2561.method_43470("对方要开着「快速服务端」，同一 Wi-Fi")
                .method_27692(class_124.field_1080), cw, 40, 0xFFFFFF);

        hoverRow = -1;
        // At least one row. For a height of 480: (480-34-74)/16 = 23 rows.
        int maxRows = Math.max(1, (this.field_22790 - 34 - listY) / ROW_H);
        if (rooms.isEmpty()) {
            context.method_27534(tr, class_2561.method_43470("（还没搜到房间）"), cw, listY + 6, 0x606060);
        } else {
            for (int i = 0; i < rooms.size() && i < maxRows; i++) {
                QuickLan.Room r = rooms.get(i);
                int y = listY + i * ROW_H;
                // The row's horizontal range is inclusive at both ends, and its vertical range is
                // half-open, so neighbouring rows never both count as hovered.
                boolean hover = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY < y + ROW_H;
                if (hover) hoverRow = i;
                context.method_25294(listX, y, listX + listW, y + ROW_H - 1,
                        hover ? 0x66FFFFFF : 0x33FFFFFF);
                // Rooms with an empty name are shown as "FRPHI 房间".
                String name = r.name.isEmpty() ? "FRPHI 房间" : r.name;
                context.method_27535(tr, class_2561.method_43470(name), listX + 6, y + 4, 0xFFFFFFFF);
                String addr = r.addr();
                context.method_27535(tr, class_2561.method_43470(addr),
                        listX + listW - 6 - tr.method_1727(addr), y + 4, 0xFF9AD0FF);
            }
        }
        if (!rooms.isEmpty()) {
            context.method_27534(tr, class_2561.method_43470("点一行直接进房").method_27692(class_124.field_1063),
                    cw, this.field_22790 - 40, 0xFFFFFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any mouse button joins the hovered room. The size check keeps the stored index within
        // the list before get is called.
        if (hoverRow >= 0 && hoverRow < rooms.size()) {
            QuickLan.Room r = rooms.get(hoverRow);
            FrphiManager.INSTANCE.joinQuickRoom(r);
            back();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }
}
