// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what this project calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    private final net.minecraft.world.entity.player.PlayerSkin skin = new net.minecraft.world.entity.player.PlayerSkin(net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/wide/steve"));
    /**
     * The same skin for everyone here.
     */
    public net.minecraft.world.entity.player.PlayerSkin getSkin() { return skin; }
}
