// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: only what this project calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
