/* Stand-in for Minecraft's ChatHud (class_338): every added line is printed at once. */
package net.minecraft;

public final class class_338 {
    /** addMessage */
    public void method_1812(class_2561 message) { System.out.println("[CHAT] " + message); }
}
