// Stand-in for Minecraft's com.mojang.blaze3d.systems.GpuQuery: only what this project calls.
package com.mojang.blaze3d.systems;

/** A GPU timer query: the nanoseconds between its begin and end, once the GPU has them. */
public class GpuQuery implements AutoCloseable {
    private final long nanos;

    public GpuQuery(long nanos) {
        this.nanos = nanos;
    }

    /** The elapsed GPU time, or empty while it is not known yet; the stand-in knows it at once. */
    public java.util.OptionalLong getValue() {
        return java.util.OptionalLong.of(nanos);
    }

    @Override
    public void close() {
    }
}
