// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only what this project calls.
package net.minecraft.client.gui;

public class Hud {
    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();
    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() { return bossOverlay; }
    public void toggle() { hidden = !hidden; }
    public int leftHeight = 39;
    public int rightHeight = 39;
    private boolean hidden;

    public boolean isHidden() { return hidden; }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }
}
