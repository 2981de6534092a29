/* Stand-in for Minecraft's Text (class_2561). */
package net.minecraft;

public interface class_2561 {
    /** Text.literal */
    static class_5250 method_43470(String text) { return new class_5250(text); }

    /** The plain text, without formatting. */
    String getString();
}
