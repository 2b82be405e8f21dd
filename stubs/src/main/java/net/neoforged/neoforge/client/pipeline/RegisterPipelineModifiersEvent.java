// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent: only what this project calls.
package net.neoforged.neoforge.client.pipeline;

public class RegisterPipelineModifiersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
