// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public int getFreeBufferCount() { return 0; }

    /** One section of the view grid and its mesh. */
    public static class RenderSection implements net.minecraft.client.RotatingSectionStorage.Value {
        private final SectionRenderDispatcher dispatcher;
        public final int index;
        private final long node;
        private SectionMesh mesh = CompiledSectionMesh.UNCOMPILED;

        public RenderSection(SectionRenderDispatcher dispatcher, int index, long node) {
            this.dispatcher = dispatcher;
            this.index = index;
            this.node = node;
        }

        public SectionMesh getSectionMesh() {
            return mesh;
        }
        @Override public long getSectionNode() { return node; }
        /** Drops the section's mesh. */
        public void reset() { mesh = CompiledSectionMesh.UNCOMPILED; }
        /** How far the section has faded in (1 fully shown); the stand-in shows sections at once. */
        public float getVisibility(long now, long fadeMillis) { return 1.0F; }
    }
    public int getCompileQueueSize() { return 0; }
}
