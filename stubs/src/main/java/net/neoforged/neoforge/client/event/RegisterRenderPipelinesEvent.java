// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterRenderPipelinesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<com.mojang.renderpearl.api.pipeline.RenderPipeline> pipelines = new java.util.ArrayList<>();
    public void registerPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { pipelines.add(pipeline); }
    private final java.util.List<com.mojang.renderpearl.api.pipeline.RenderPipeline> optional = new java.util.ArrayList<>();
    /** A pipeline whose failure to compile does not stop loading. */
    public void registerOptionalPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { optional.add(pipeline); }
}
