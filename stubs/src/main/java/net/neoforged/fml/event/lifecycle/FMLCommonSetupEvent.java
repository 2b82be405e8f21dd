// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: only what this project calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
