// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only what this project calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    /** Bytes the container takes on the wire; the stand-in holds one value. */
    public int getSerializedSize() { return 1; }
}
