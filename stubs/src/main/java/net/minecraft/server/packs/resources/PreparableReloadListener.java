// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
