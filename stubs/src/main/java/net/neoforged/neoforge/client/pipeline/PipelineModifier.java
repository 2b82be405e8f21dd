// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.PipelineModifier: only what this project calls.
package net.neoforged.neoforge.client.pipeline;

public class PipelineModifier {
}
