// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob: only what this project calls.
package net.minecraft.world.entity;

public interface NeutralMob {
}
