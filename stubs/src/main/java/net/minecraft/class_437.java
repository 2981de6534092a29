/*
 * Stand-in for Minecraft's Screen (class_437): holds its widgets, draws them, passes clicks to the
 * widget under the mouse, which takes focus, and keys to the focused one; Escape closes it.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** init(client, width, height): sets the size, drops the old widgets and runs init() */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    /** init */
    protected void method_25426() { }

    /** tick */
    public void method_25393() { }

    /** close */
    public void method_25419() { field_22787.method_1507(null); }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** addDrawableChild, public as the mod's access widener leaves it */
    public <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) { method_25395(element); }

    /** setFocused: the old element loses focus, the new one gains it */
    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {   // 256 = GLFW_KEY_ESCAPE
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
