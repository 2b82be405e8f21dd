// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public int getFreeBufferCount() { return 0; }

    /** One section of the view grid and its mesh. */
    public static class RenderSection {
        private final SectionRenderDispatcher dispatcher;
        private final int index;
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
    }
    public int getCompileQueueSize() { return 0; }
}
