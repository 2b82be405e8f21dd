// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

public class ResourceManagerReloadListener {
}
