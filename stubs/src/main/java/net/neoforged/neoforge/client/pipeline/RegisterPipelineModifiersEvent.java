// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent: only what this project calls.
package net.neoforged.neoforge.client.pipeline;

public class RegisterPipelineModifiersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.Map<net.minecraft.resources.ResourceKey<PipelineModifier>, PipelineModifier> modifiers = new java.util.LinkedHashMap<>();
    public void register(net.minecraft.resources.ResourceKey<PipelineModifier> key, PipelineModifier modifier) { modifiers.put(key, modifier); }
}
