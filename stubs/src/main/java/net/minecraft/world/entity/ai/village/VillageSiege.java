// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.VillageSiege: only what this project calls.
package net.minecraft.world.entity.ai.village;

public class VillageSiege {
}
