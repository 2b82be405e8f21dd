// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what this project calls.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();
}
