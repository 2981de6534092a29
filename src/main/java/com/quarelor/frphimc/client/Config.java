/*
 * Holds the mod's user settings as public fields and round-trips them through pretty-printed JSON
 * in the loader's config directory. load() reads and parses the file, and returns fresh defaults
 * when the file is absent, unreadable, malformed or parses to null. save() writes every field back
 * and swallows I/O failures. Callers change the fields directly and must call save() themselves
 * for a change to persist.
 */
package com.quarelor.frphimc.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistent configuration stored in the game's config directory as
 * {@code frphimc.json}.
 */
public final class Config {

    /** Last used room address: host or host:port. */
    public String address = "";
    public boolean addressAuto = false;
    /** The shared room password the player uses. */
    public String password = "";
    /** True = player chat is not forwarded to FRPHI. */
    public boolean mute = false;
    /** True = show the player-list HUD. */
    public boolean hudEnabled = true;
    /** Port for a player-hosted room. */
    public int hostPort = 25566;
    public String hostPassword = "";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Config load() {
        Path file = path();
        if (Files.exists(file)) {
            try {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Gson builds the object through Config's no-arg constructor, so any field missing
                // from the JSON keeps its initializer default.
                Config loaded = GSON.fromJson(json, Config.class);
                // An empty file makes Gson return null, which also falls through to defaults.
                if (loaded != null) {
                    return loaded;
                }
            } catch (IOException | RuntimeException ignored) {
                // Corrupt or unreadable config: fall back to defaults rather than crash.
            }
        }
        return new Config();
    }

    public void save() {
        try {
            // Serializes all fields, including ones never changed, so the file mirrors the whole
            // in-memory state.
            Files.write(path(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Persisting config is best-effort.
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("frphimc.json");
    }
}
