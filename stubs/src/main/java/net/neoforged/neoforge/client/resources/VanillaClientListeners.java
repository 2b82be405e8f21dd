// Stand-in for NeoForge's net.neoforged.neoforge.client.resources.VanillaClientListeners: only what this project calls.
package net.neoforged.neoforge.client.resources;

public class VanillaClientListeners {
    public static final net.minecraft.resources.Identifier CLOUD_RENDERER = net.minecraft.resources.Identifier.withDefaultNamespace("cloud_renderer");
    public static final net.minecraft.resources.Identifier LEVEL_EXTRACTOR = net.minecraft.resources.Identifier.withDefaultNamespace("level_extractor");
}
