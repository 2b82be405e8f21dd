// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer: only what this project calls.
package net.minecraft.world.level.chunk;

public class DataLayer {
    /** The levels, two per byte (even index in the low nibble); null while the whole section is at one level. */
    protected byte @org.jspecify.annotations.Nullable [] data;
    private int defaultValue;

    public DataLayer() {
    }

    public DataLayer(int level) {
        this.defaultValue = level;
    }

    public DataLayer(byte[] data) {
        // Any length is taken, unlike Minecraft, which throws unless 2048 bytes.
        this.data = data;
    }

    /** Index y, then z, then x. */
    public int get(int x, int y, int z) {
        int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        return data == null ? defaultValue : (data[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    /** The array of levels, made from the single level first when there is none. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[2048];
            if (defaultValue != 0) java.util.Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    public boolean isDefinitelyHomogenous() {
        return data == null;
    }

    public void fill(int level) {
        this.defaultValue = level;
        this.data = null;
    }

    /** Whole section at level 0 with no array behind it. */
    public boolean isEmpty() {
        return data == null && defaultValue == 0;
    }
}
