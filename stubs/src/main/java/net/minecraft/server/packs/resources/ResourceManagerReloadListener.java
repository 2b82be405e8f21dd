// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
