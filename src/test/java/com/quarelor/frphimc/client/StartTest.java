/*
 * Starts a Player in a temporary directory and checks, through the chat it prints and the file it
 * saves, that the /frphi command and the chat hook are registered and that an unusable config is
 * replaced by defaults.
 */
package com.quarelor.frphimc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarelor.frphimc.Player;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 1: the launcher finds the entrypoint, applies the mixins and the mod registers its parts. */
class StartTest {

    @Test
    void startRegistersCommandsAndChatHook(@TempDir Path dir) throws Exception {
        try (Player p = new Player(dir, "Steve")) {
            // Outside a room, status reports 未连接.
            p.act("chat /frphi status").await("[CHAT] FRPHIMC: 未连接");
            // An unknown subcommand gets the command parser's error, pointing just after frphi.
            p.act("chat /frphi nope").await("Incorrect argument for command at position 6: frphi <--[HERE]");
            // Outside a room the chat hook forwards nothing and shows no gray echo.
            String out = p.act("chat hello", "chat /frphi status").await("FRPHIMC: 未连接");
            assertTrue(out.contains("[SERVER] <Steve> hello"), out);
            assertFalse(out.contains("<gray>hello"), out);
        }
    }

    /**
     * Runs once with an empty file and once with broken JSON.
     */
    @ParameterizedTest
    @ValueSource(strings = {"", "{not json"})
    void emptyOrMalformedConfigGivesDefaultsAndSavesWriteItBack(String content, @TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/frphimc.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        try (Player p = new Player(dir, "Steve")) {
            // mute forces a save; the file is read only after the Player has closed.
            p.act("chat /frphi mute").await("FRPHIMC: 聊天转发 关");
        }
        // The saved file must parse as an object, with mute true and the other keys at their
        // defaults: hud on, port 25566 and an empty address.
        JsonObject saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(saved.get("mute").getAsBoolean());
        assertTrue(saved.get("hudEnabled").getAsBoolean());
        assertEquals(25566, saved.get("hostPort").getAsInt());
        assertEquals("", saved.get("address").getAsString());
    }
}
