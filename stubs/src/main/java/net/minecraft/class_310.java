/*
 * Stand-in for Minecraft's MinecraftClient (class_310): the open screen, the chat HUD, the session,
 * a task queue for other threads, and the tick that the stand-in's main loop runs.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public final class class_310 {
    /** The window's scaled size (854x480 at GUI scale 1). */
    public static final int WIDTH = 854, HEIGHT = 480;
    private static class_310 instance;

    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private final class_320 session;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(String username) {
        session = new class_320(username);
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() { return instance; }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getSession */
    public class_320 method_1548() { return session; }

    /** isOnThread */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    public void execute(Runnable task) { tasks.add(task); }

    /** setScreen: inits the new screen at the window's scaled size, then fires ScreenEvents.AFTER_INIT */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) return;
        screen.method_25423(this, WIDTH, HEIGHT);
        for (ScreenEvents.AfterInit l : ScreenEvents.AFTER_INIT.listeners()) l.afterInit(this, screen, WIDTH, HEIGHT);
    }

    /** One game tick: queued tasks, the open screen's tick, then ClientTickEvents.END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1755 != null) field_1755.method_25393();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
    }
}
