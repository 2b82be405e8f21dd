// Stand-in for Minecraft's net.minecraft.network.protocol.game.CommonPlayerSpawnInfo: only what this project calls.
package net.minecraft.network.protocol.game;

/** Where a (re)spawning player is placed: the dimension, and the portal cooldown it carries. */
public record CommonPlayerSpawnInfo(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, int portalCooldown) {
}
