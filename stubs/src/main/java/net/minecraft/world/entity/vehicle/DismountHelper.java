// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper: only what this project calls.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
