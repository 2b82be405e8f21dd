// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: the chat lines kept in a list.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /**
     * clearSentHistory is ignored here; Minecraft also empties the sent-message history when it is
     * true.
     */
    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
    }
}
