package com.melnevex.core.light;

import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * A {@link DataLayer} that can be read without the allocation {@code getData} costs.
 *
 * <p>A uniform layer has no byte array, only the level the whole section is at. This keeps that
 * level readable so a uniform section can be inspected without materializing 2 KiB.</p>
 */
final class NibbleLayer extends DataLayer {

    // DataLayer keeps the uniform level private; a copy is held here.
    private int fillLevel;

    NibbleLayer() {
        // fill = 0, data = null.
    }

    NibbleLayer(int level) {
        super(level);
        // Mirrors the uniform level that DataLayer keeps private, so fill() can return it.
        fillLevel = level;
    }

    NibbleLayer(byte[] data) {
        // fillLevel stays 0 here; it is only read while data is null.
        super(data);
    }

    /** The given layer as a {@code NibbleLayer}, reusing it when it already is one. */
    static NibbleLayer adopt(DataLayer layer) {
        if (layer instanceof NibbleLayer nibbles) {
            return nibbles;
        }
        // A homogenous layer stays uniform, avoiding getData's allocation.
        if (layer.isDefinitelyHomogenous()) {
            // One sample is enough: a homogenous layer has the same level everywhere.
            return new NibbleLayer(layer.get(0, 0, 0));
        }
        return new NibbleLayer(layer.getData());
    }

    /** The backing array, or {@code null} when the whole section is {@link #fill()}. */
    byte @Nullable [] bytes() {
        return data;
    }

    /** A valid level only when {@link #bytes()} is {@code null}. */
    int fill() {
        return fillLevel;
    }

    /**
     * The level at {@code index} over an {@code (array, uniform)} pair, without a call per read.
     * Even indices are the low nibble.
     */
    static int level(byte @Nullable [] bytes, int fill, int index) {
        // For index 5: byte 2, shifted right by 4, giving the high nibble.
        return bytes == null ? fill : (bytes[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    /** The level at {@code index}, answered from the fill when there is no array behind it. */
    int level(int index) {
        byte[] bytes = data;
        return bytes == null ? fillLevel : (bytes[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    /**
     * Write {@code level} at {@code index}, materializing the array a uniform layer is missing.
     * Even indices are the low nibble.
     */
    void setLevel(int index, int level) {
        byte[] bytes = data;
        if (bytes == null) {
            // getData materializes the array for a uniform layer, and the write below then lands
            // in the layer's own data.
            bytes = getData();
        }
        int shift = (index & 1) << 2;
        int at = index >> 1;
        // Clears just this nibble then ORs the new one; level must be 0 to 15, or it spills into
        // the neighbouring nibble.
        bytes[at] = (byte) ((bytes[at] & ~(0xF << shift)) | (level << shift));
    }

    @Override
    public void fill(int n) {
        super.fill(n);
        // Keeps the mirrored level in step with the parent's uniform level.
        fillLevel = n;
    }

    boolean uniform() {
        return data == null;
    }

    /** A copy that shares no array with this layer. */
    NibbleLayer copyLayer() {
        return data == null ? new NibbleLayer(fillLevel) : new NibbleLayer(data.clone());
    }

    /**
     * A layer in which every y-plane repeats the bottom plane of {@code above}.
     *
     * <p>Uniform stays uniform.</p>
     */
    static NibbleLayer repeatBottomPlane(NibbleLayer above) {
        if (above.uniform()) {
            return above.copyLayer();
        }
        byte[] in = above.data;
        // 16 by 16 by 16 blocks at half a byte each is 2048 bytes.
        byte[] out = new byte[2048];
        // 128 bytes hold one y-plane.
        for (int y = 0; y < 16; y++) {
            // Copies bytes 0 to 127, which is y = 0 in the y-z-x order of index.
            System.arraycopy(in, 0, out, y * 128, 128);
        }
        return new NibbleLayer(out);
    }

    /** Index of a block within the section: y, then z, then x. */
    static int index(int x, int y, int z) {
        // Coordinates are masked to 0 to 15, so world coordinates can be passed directly; results
        // run from 0 to 4095.
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
