// Stand-in for Minecraft's net.minecraft.core.registries.Registries: only what this project calls.
package net.minecraft.core.registries;

public class Registries {
}
