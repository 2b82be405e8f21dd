// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: only what this project calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    /** The shared index buffer that draws a topology in order. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;

        public void requestIndexCount(int count) {
            indexCount = Math.max(indexCount, count);
        }
    }

    private static final AutoStorageIndexBuffer SEQUENTIAL_QUADS = new AutoStorageIndexBuffer();

    public static AutoStorageIndexBuffer getSequentialBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology) {
        return SEQUENTIAL_QUADS;
    }
}
