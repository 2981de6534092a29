/* Stand-in for Minecraft's Element (class_364): input handlers and focus, which do nothing by default. */
package net.minecraft;

public interface class_364 {
    /** mouseClicked */
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    /** keyPressed */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    default boolean method_25400(char chr, int modifiers) { return false; }

    /** setFocused */
    default void method_25365(boolean focused) { }
}
