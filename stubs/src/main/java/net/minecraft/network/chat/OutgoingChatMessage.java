// Stand-in for Minecraft's net.minecraft.network.chat.OutgoingChatMessage: only what this project calls.
package net.minecraft.network.chat;

/**
 * A class here, where the game's is an interface.
 */
public class OutgoingChatMessage {
    private final PlayerChatMessage message;

    private OutgoingChatMessage(PlayerChatMessage message) {
        this.message = message;
    }

    public static OutgoingChatMessage create(PlayerChatMessage message) {
        return new OutgoingChatMessage(message);
    }

    public Component content() {
        return message.decoratedContent();
    }
}
