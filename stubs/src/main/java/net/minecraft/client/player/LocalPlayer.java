// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what this project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The player at this client's keyboard. */
public class LocalPlayer extends AbstractClientPlayer {
    /** Whether the hands are taken (riding something that uses them); never for the stand-in's player. */
    public boolean isHandsBusy() { return false; }
    public float xBob;
    public float xBobO;
    public float yBob;
    public float yBobO;
    public net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener();
    private boolean containerOpen;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the open menu: the server is told, then the client's own menu and screen close. */
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        containerOpen = false;
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }
}
