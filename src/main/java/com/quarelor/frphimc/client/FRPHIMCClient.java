/*
 * Client-side entry point that hooks three independent features into Fabric events at startup: a
 * button added after a screen initializes, a per-tick poll of the Tab and A keys, and a /frphi
 * command tree. Every command handler, and the screen the button opens, acts through the shared
 * FrphiManager.INSTANCE. Commands only read or change its state and its Config, then echo a status
 * line back to chat. Each command returns 1 as its Brigadier result whatever the outcome.
 */
package com.quarelor.frphimc.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.quarelor.frphimc.net.NetClient;
import com.quarelor.frphimc.screen.FrphiScreen;
import com.quarelor.frphimc.screen.PlayerListScreen;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_500;

/**
 * Client entrypoint. Adds the "联机" (Connect) button to the multiplayer server-select screen, wires up the
 * /frphi chat command, and installs the hotkey that opens the FRPHI player list.
 */
public final class FRPHIMCClient implements ClientModInitializer {

    /** Edge-detect state for the player-list hotkey (see {@link #addPlayerListHotkey}). */
    private boolean tabAHeld = false;

    /**
     * Order does not matter here: each call only attaches a callback, and nothing runs until the
     * matching event fires.
     */
    @Override
    public void onInitializeClient() {
        addMultiplayerButton();
        addPlayerListHotkey();
        registerCommands();
    }

    // ---- Tab+A: open the player-list screen ----

    private void addPlayerListHotkey() {
        // Poll the raw key state each tick and open the screen once per fresh press of the combination.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final long h = client.method_22683().method_4490();
            final boolean tab = class_3675.method_15987(h, 258);   // 258 = GLFW_KEY_TAB
            final boolean aHeld = class_3675.method_15987(h, 65);  // 65 = GLFW_KEY_A
            // down is true only while both keys are held at the same moment; the order they were
            // pressed in does not matter.
            final boolean down = tab && aHeld;
            // Edge detection: the screen opens on the tick the combination first becomes held, and
            // further holding does nothing until at least one key is released, which resets
            // tabAHeld in the else branch. Example: holding Tab+A for 20 ticks opens it once;
            // releasing A and pressing it again opens it again.
            if (down && !tabAHeld) {
                tabAHeld = true;
                // tabAHeld is already set even when a screen blocks the open, so closing that
                // screen while still holding the keys does not open the list; a fresh press is
                // needed.
                if (client.field_1755 == null) {           // only when no other screen is open
                    client.method_1507(new PlayerListScreen());
                }
            } else if (!down) {
                tabAHeld = false;
            }
        });
    }

    // ---- multiplayer screen: 联机 button ----

    private void addMultiplayerButton() {
        // Fires after every screen's init, so the pattern match is what limits the button to
        // class_500 screens, and it also binds mp for the click handler.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_500 mp)) {
                return;
            }
            final int w = 74;
            final int h = 20;
            // Right-aligned with a 4-pixel margin: with a scaled width of 427, x = 427 - 74 - 4 =
            // 349.
            final int x = scaledWidth - w - 4;   // top-right corner
            final int y = 4;
            // The click handler passes mp to the FrphiScreen constructor, so the new screen gets a
            // reference to the screen it was opened from.
            mp.method_37063(class_4185.method_46430(class_2561.method_43470("FRPHI联机"),
                    button -> class_310.method_1551().method_1507(new FrphiScreen(mp)))
                    .method_46434(x, y, w, h).method_46431());
        });
    }

    // ---- /frphi commands ----

    private void registerCommands() {
        // connect takes a greedy string, so everything after the literal, spaces included, becomes
        // the address; host takes an optional single-word port and falls back to 25566 when the
        // port is omitted.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("frphi")
                        .then(ClientCommandManager.literal("status").executes(FrphiCommands::status))
                        .then(ClientCommandManager.literal("list").executes(FrphiCommands::list))
                        .then(ClientCommandManager.literal("connect")
                                .then(ClientCommandManager.argument("address", StringArgumentType.greedyString())
                                        .executes(FrphiCommands::connect)))
                        .then(ClientCommandManager.literal("disconnect").executes(FrphiCommands::disconnect))
                        .then(ClientCommandManager.literal("host")
                                .executes(ctx -> FrphiCommands.host(ctx, 25566))
                                .then(ClientCommandManager.argument("port", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // An unparseable port is replaced by the default
                                            // rather than rejected, so "/frphi host abc" hosts on
                                            // 25566.
                                            int p = 25566;
                                            try {
                                                p = Integer.parseInt(StringArgumentType.getString(ctx, "port"));
                                            } catch (NumberFormatException ignored) { }
                                            return FrphiCommands.host(ctx, p);
                                        })))
                        .then(ClientCommandManager.literal("close").executes(FrphiCommands::close))
                        .then(ClientCommandManager.literal("mute").executes(FrphiCommands::toggleMute))
                        .then(ClientCommandManager.literal("hud").executes(FrphiCommands::toggleHud))));
    }

    /**
     * Static handlers bound as method references in the tree above; each sends at most one
     * feedback line.
     */
    private static final class FrphiCommands {
        static int status(CommandContext<FabricClientCommandSource> ctx) {
            FrphiManager m = FrphiManager.INSTANCE;
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: " + m.getStatus()));
            return 1;
        }

        static int list(CommandContext<FabricClientCommandSource> ctx) {
            FrphiManager m = FrphiManager.INSTANCE;
            List<NetClient.Player> ps = m.getClient().getPlayers();
            // A missing connection and an empty roster both give the same "no players" line.
            if (!m.isConnected() || ps.isEmpty()) {
                ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: 房间暂无玩家"));
                return 1;
            }
            StringBuilder sb = new StringBuilder("FRPHIMC 房间 (").append(ps.size()).append(" 人)：");
            // Markers follow the same rules as the HUD overlay: [房主] goes to id 0 only when phId
            // is negative, [伪房主] to the pseudo-host id, and [我] to our own id. One player can get
            // several, e.g. our own entry as pseudo-host gets "[伪房主][我]".
            int selfId = m.getClient().getMyId();
            int phId = m.getPseudoHostId();
            for (NetClient.Player p : ps) {
                sb.append(' ').append(p.name);
                if (p.id == 0 && phId < 0) {
                    sb.append("[房主]");
                }
                if (p.id == phId) {
                    sb.append("[伪房主]");
                }
                if (p.id == selfId) {
                    sb.append("[我]");
                }
            }
            ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
            return 1;
        }

        static int connect(CommandContext<FabricClientCommandSource> ctx) {
            String addr = StringArgumentType.getString(ctx, "address");
            // The password always comes from the saved config, never from the command, and no
            // feedback line is sent; the manager's status shows progress instead.
            FrphiManager.INSTANCE.connect(addr, FrphiManager.INSTANCE.getConfig().password);
            return 1;
        }

        static int disconnect(CommandContext<FabricClientCommandSource> ctx) {
            FrphiManager.INSTANCE.disconnect();
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: 已断开"));
            return 1;
        }

        static int host(CommandContext<FabricClientCommandSource> ctx, int port) {
            // The feedback reads the status hostRoom just set, so it shows either the open-room
            // address or the error text.
            FrphiManager.INSTANCE.hostRoom(port, FrphiManager.INSTANCE.getConfig().hostPassword);
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: " + FrphiManager.INSTANCE.getStatus()));
            return 1;
        }

        static int close(CommandContext<FabricClientCommandSource> ctx) {
            FrphiManager.INSTANCE.closeRoom();
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: 房间已关闭"));
            return 1;
        }

        static int toggleMute(CommandContext<FabricClientCommandSource> ctx) {
            Config cfg = FrphiManager.INSTANCE.getConfig();
            // Flipped and saved at once, so the setting survives restarts; the feedback reports
            // the new state.
            cfg.mute = !cfg.mute;
            cfg.save();
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: 聊天转发 " + (cfg.mute ? "关" : "开")));
            return 1;
        }

        static int toggleHud(CommandContext<FabricClientCommandSource> ctx) {
            Config cfg = FrphiManager.INSTANCE.getConfig();
            cfg.hudEnabled = !cfg.hudEnabled;
            cfg.save();
            ctx.getSource().sendFeedback(class_2561.method_43470("FRPHIMC: 玩家列表 " + (cfg.hudEnabled ? "开" : "关")));
            return 1;
        }
    }
}
