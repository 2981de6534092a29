/* Stand-in for Minecraft's ClickableWidget (class_339): bounds, a message and focus, drawn as one line. */
package net.minecraft;

public abstract class class_339 implements class_364 {
    protected final int x, y, width, height;
    protected class_2561 message;
    protected boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) { this.message = message; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    protected boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** The kind of widget and the text it shows, for the stand-in's look. */
    protected abstract String describe();

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.drawn.add(describe() + " " + x + "," + y + " " + width + "x" + height);
    }
}
