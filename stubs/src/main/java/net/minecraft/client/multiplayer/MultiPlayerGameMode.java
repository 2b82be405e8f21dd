// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean destroying;
    /** Whether the player is breaking a block now. */
    public boolean isDestroying() { return destroying; }
    /** Sends a menu button press to the server; the stand-in has no connection, so nothing is sent. */
    public void handleInventoryButtonClick(int containerId, int buttonId) { }
    private net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;
    /** The player's game mode as the server sends it. */
    public void setLocalMode(net.minecraft.world.level.GameType gameType) { this.gameType = gameType; }
    /**
     * False in adventure here, unlike the game.
     */
    public boolean canHurtPlayer() { return gameType == net.minecraft.world.level.GameType.SURVIVAL; }
}
