// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf: only what this project calls.
package net.minecraft.world.entity.animal.wolf;

public class Wolf {
}
