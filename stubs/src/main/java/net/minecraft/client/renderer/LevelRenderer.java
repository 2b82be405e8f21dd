// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();
    private final CloudRenderer cloudRenderer = new CloudRenderer();
    public CloudRenderer cloudRenderer() { return cloudRenderer; }
    public LevelRenderer() { }
    /**
     * Ignores every argument, unlike Minecraft's renderer, which keeps these managers for drawing.
     */
    public LevelRenderer(net.minecraft.client.renderer.entity.EntityRenderDispatcher entities, net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntities,
            net.minecraft.client.resources.model.ModelManager models, net.minecraft.client.renderer.texture.TextureManager textures,
            net.minecraft.client.resources.model.AtlasManager atlases, ShaderManager shaders, GameRenderer gameRenderer, int width, int height) { }
    /**
     * Frees nothing here; Minecraft's close releases the renderer's GPU resources.
     */
    public void close() { }
    public void endFrame() { }
    /** Draws the level from the camera state; the stand-in client draws nothing. */
    public void render(com.mojang.blaze3d.resource.CrossFrameResourcePool pool, boolean renderBlockOutline, net.minecraft.client.renderer.state.level.CameraRenderState camera,
            com.mojang.renderpearl.api.buffers.GpuBufferSlice fog, org.joml.Vector4f fogColor, boolean renderSky, boolean debug) { }
    public void invalidateCompiledGeometry(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.client.Options options, net.minecraft.client.Camera camera, net.minecraft.client.color.block.BlockColors colors) { }
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();

    public it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }

    /** The view grid, or null before a level is shown. */
    public ViewArea viewArea() { return null; }
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();

    public SectionOcclusionGraph sectionOcclusionGraph() { return sectionOcclusionGraph; }
    private final net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher = new net.minecraft.client.renderer.chunk.SectionRenderDispatcher();

    public net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }
}
