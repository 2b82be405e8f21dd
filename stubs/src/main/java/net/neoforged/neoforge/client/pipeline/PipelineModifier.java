// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.PipelineModifier: only what this project calls.
package net.neoforged.neoforge.client.pipeline;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Changes a render pipeline as it is built. */
public interface PipelineModifier {
    /** The pipeline to use in place of {@code pipeline}, named {@code name} when changed. */
    com.mojang.renderpearl.api.pipeline.RenderPipeline apply(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, Identifier name);
    ResourceKey<Registry<PipelineModifier>> MODIFIERS_KEY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "pipeline_modifiers"));
}
