/* Stand-in for Minecraft's PlayerListHud (class_355): the Tab list, with only the local player. */
package net.minecraft;

public class class_355 {
    /** render */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        class_310 client = class_310.method_1551();
        String name = client.method_1548().method_1676();
        int w = client.field_1772.method_1727(name) + 4;
        context.method_25294(scaledWindowWidth / 2 - w / 2, 10, scaledWindowWidth / 2 + w / 2, 19, 0x80000000);
        context.method_25303(client.field_1772, name, scaledWindowWidth / 2 - w / 2 + 2, 10, 0xFFFFFFFF);
    }
}
