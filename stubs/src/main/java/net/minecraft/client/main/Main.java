/*
 * Stand-in for Minecraft's client main: makes the client for --username, fires Fabric API's
 * ClientCommandRegistrationCallback once, then ticks every 50 ms and does each action of the
 * player's that comes on standard input, one a line, until the input ends.
 */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_500;

public final class Main {
    private static final String END = new String("end of input");
    private static int mouseX, mouseY;

    private Main() { }

    /**
     * Unlike Minecraft's main, which opens a window and runs the game, this reads only --username
     * and then takes one action a line from standard input.
     */
    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        class_310 client = new class_310(username);
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback l : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // The registry access passed is null, where Fabric API passes a real one.
            l.register(dispatcher, null);
        }
        ClientCommandManager.setActiveDispatcher(dispatcher);
        System.out.println("[READY] " + username);

        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) actions.add(line);
            } catch (java.io.IOException ignored) {
                // the input ended
            }
            actions.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = actions.poll(50, TimeUnit.MILLISECONDS)) != END; ) {
            if (line == null) {
                client.tick();
                continue;
            }
            int ticks = 1;
            try {
                ticks = act(client, line.strip());
            } catch (RuntimeException e) {
                System.out.println("[ERROR] " + line + ": " + e);
            }
            for (int i = 0; i < ticks; i++) {
                client.tick();
                Thread.sleep(50);
            }
        }
        System.out.flush();
        System.exit(0);
    }

    /** Does one action and returns how many ticks to run after it. */
    private static int act(class_310 client, String line) {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "open" -> {
                if (!rest.equals("multiplayer")) throw new IllegalArgumentException("only: open multiplayer");
                client.method_1507(new class_500(client.field_1755));
            }
            case "look" -> render(client, true);
            case "click" -> {
                String[] xy = rest.split(" ");
                mouseX = Integer.parseInt(xy[0]);
                mouseY = Integer.parseInt(xy[1]);
                render(client, false);
                if (client.field_1755 != null) client.field_1755.method_25402(mouseX, mouseY, 0);
            }
            case "type" -> {
                for (char c : rest.toCharArray()) {
                    if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
                }
            }
            case "key" -> {
                String[] a = rest.split(" ");
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                    if (client.field_1755 != null) client.field_1755.method_25404(Integer.parseInt(a[0]), 0, 0);
                }
            }
            case "hold", "release" -> {
                for (String k : rest.split(" ")) {
                    if (w[0].equals("hold")) class_3675.HELD.add(Integer.parseInt(k));
                    else class_3675.HELD.remove(Integer.parseInt(k));
                }
            }
            // The line is sent through a new chat screen that is never opened, unlike the game,
            // where chat is sent from the open chat screen.
            case "chat" -> new class_408("").method_44056(rest, true);
            case "tab" -> {
                class_332 context = new class_332(class_310.HEIGHT);
                new class_355().method_1919(context, class_310.WIDTH, new class_269(), null);
                context.drawn.forEach(s -> System.out.println("[TAB] " + s));
            }
            case "wait" -> {
                return Math.max(1, Integer.parseInt(rest) / 50);
            }
            default -> System.out.println("[ERROR] unknown action: " + line);
        }
        return 1;
    }

    private static void render(class_310 client, boolean print) {
        if (client.field_1755 == null) {
            if (print) System.out.println("[LOOK] no screen open");
            return;
        }
        class_332 context = new class_332(class_310.HEIGHT);
        client.field_1755.method_25394(context, mouseX, mouseY, 0f);
        if (print) {
            System.out.println("[LOOK] " + client.field_1755.getClass().getSimpleName());
            context.drawn.forEach(s -> System.out.println("[LOOK] " + s));
        }
    }
}
