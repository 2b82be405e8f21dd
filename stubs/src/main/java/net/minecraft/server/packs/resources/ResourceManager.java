// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    /** A manager holding no resources. */
    ResourceManager EMPTY = id -> java.util.Optional.empty();

    java.util.Optional<Resource> getResource(net.minecraft.resources.Identifier id);
}
