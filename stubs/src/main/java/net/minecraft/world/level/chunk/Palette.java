// Stand-in for Minecraft's net.minecraft.world.level.chunk.Palette: only what this project calls.
package net.minecraft.world.level.chunk;

public class Palette<T> {
    /**
     * Never filled, unlike Minecraft's palettes.
     */
    private final java.util.List<T> values = new java.util.ArrayList<>();
    /** Number of distinct values held. */
    public int getSize() { return values.size(); }
    public T valueFor(int id) { return values.get(id); }
}
