// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what this project calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
