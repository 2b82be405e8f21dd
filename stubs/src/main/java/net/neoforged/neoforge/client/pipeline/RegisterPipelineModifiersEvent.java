// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent: only what this project calls.
package net.neoforged.neoforge.client.pipeline;

public class RegisterPipelineModifiersEvent {
}
