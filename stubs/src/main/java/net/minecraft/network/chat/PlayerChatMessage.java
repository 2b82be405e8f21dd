// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage: only what this project calls.
package net.minecraft.network.chat;

public class PlayerChatMessage {
    private final String text;

    private PlayerChatMessage(String text) {
        this.text = text;
    }

    /** A message not signed by any player: just its text. */
    public static PlayerChatMessage system(String text) {
        return new PlayerChatMessage(text);
    }

    public String signedContent() {
        return text;
    }

    public Component decoratedContent() {
        return Component.literal(text);
    }
}
