/*
 * Stand-in for Minecraft's ChatScreen (class_408): sendMessage runs a "/" line as a client command
 * through Fabric API's dispatcher, with its error in chat, and prints any other line as sent to the
 * server.
 */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

public class class_408 extends class_437 {

    public class_408(String originalChatText) { super(class_2561.method_43470("Chat screen")); }

    /** sendMessage */
    public boolean method_44056(String chatText, boolean addToHistory) {
        String text = chatText.trim();
        if (text.isEmpty()) return true;
        class_310 client = class_310.method_1551();
        if (!text.startsWith("/")) {
            System.out.println("[SERVER] <" + client.method_1548().method_1676() + "> " + text);
            return true;
        }
        try {
            ClientCommandManager.getActiveDispatcher().execute(text.substring(1),
                    feedback -> client.field_1705.method_1743().method_1812(feedback));
        } catch (CommandSyntaxException e) {
            client.field_1705.method_1743().method_1812(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
        }
        return true;
    }
}
