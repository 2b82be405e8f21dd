// Stand-in for Minecraft's net.minecraft.core.registries.codec.RegistryCodecs: only what this project calls.
package net.minecraft.core.registries.codec;

public class RegistryCodecs {
}
