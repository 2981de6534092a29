/* Stand-in for Minecraft's TextFieldWidget (class_342): one line of text; while focused, typing appends and Backspace deletes. */
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setMaxLength */
    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    /** setText */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    /** getText */
    public String method_1882() { return text; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) { return isMouseOver(mouseX, mouseY); }

    /**
     * Any char is appended at the end, where the real field inserts at its cursor and drops
     * characters that are not valid.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!focused) return false;
        if (text.length() < maxLength) method_1852(text + chr);
        return true;
    }

    /**
     * Only Backspace works, and only on the last character, where the real field also moves the
     * cursor and selects.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!focused || keyCode != 259) return false;   // 259 = GLFW_KEY_BACKSPACE
        if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    protected String describe() {
        String shown = text.isEmpty() && placeholder != null ? "(" + placeholder.getString() + ")" : text;
        return "field " + message.getString() + " [" + shown + "]";
    }
}
