// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin: only what this project calls.
package net.minecraft.world.entity.player;

/** A player's skin: the texture it is drawn with. */
public record PlayerSkin(net.minecraft.resources.Identifier texture) {
}
