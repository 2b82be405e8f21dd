// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what this project calls.
package net.minecraft.resources;

public class RegistryOps {
}
