/* Stand-in for Minecraft's InputUtil (class_3675): keys held through the stand-in's hold/release. */
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    /** GLFW key codes held down now. */
    public static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private class_3675() { }

    /** isKeyPressed */
    public static boolean method_15987(long handle, int code) { return HELD.contains(code); }
}
