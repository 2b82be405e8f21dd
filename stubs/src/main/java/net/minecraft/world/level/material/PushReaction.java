// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: only what this project calls.
package net.minecraft.world.level.material;

public class PushReaction {
}
