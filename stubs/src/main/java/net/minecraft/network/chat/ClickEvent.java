// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what this project calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public static final class CopyToClipboard extends ClickEvent { private final String value; public CopyToClipboard(String value) { this.value = value; } public String value() { return value; } }
}
