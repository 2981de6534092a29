/* Stand-in for Minecraft's TextRenderer (class_327): 6 px a character. */
package net.minecraft;

public final class class_327 {
    /** getWidth */
    public int method_1727(String text) { return text.codePointCount(0, text.length()) * 6; }
}
