// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: only what this project calls.
package net.minecraft.world.level.block;

public class Mirror {
    public static final Mirror NONE = new Mirror();
    /** The rotation a facing undergoes in this mirror; the stand-in mirror leaves it. */
    public Rotation getRotation(net.minecraft.core.Direction direction) { return Rotation.NONE; }
}
