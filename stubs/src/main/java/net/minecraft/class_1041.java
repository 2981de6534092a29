/* Stand-in for Minecraft's Window (class_1041): only its handle. */
package net.minecraft;

public final class class_1041 {
    /** getHandle */
    public long method_4490() { return 1L; }
}
