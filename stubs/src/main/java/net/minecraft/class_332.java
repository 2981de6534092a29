/* Stand-in for Minecraft's DrawContext (class_332): records what is drawn as lines of text. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is rendered: each fill or text call adds a line to drawn, and the text calls ignore
 * their colour.
 */
public final class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final int height;

    public class_332(int height) { this.height = height; }

    /** getScaledWindowHeight */
    public int method_51443() { return height; }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d-%d,%d #%08X", x1, y1, x2, y2, color));
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 font, String text, int x, int y, int color) {
        drawn.add("text " + x + "," + y + " " + text);
        return x + font.method_1727(text);
    }

    /** drawTextWithShadow */
    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return method_25303(font, text.getString(), x, y, color);
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        method_25303(font, s, centerX - font.method_1727(s) / 2, y, color);
    }
}
