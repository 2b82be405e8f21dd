// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition: only what this project calls.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
