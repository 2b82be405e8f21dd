// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: only what this project calls.
package net.minecraft.server.packs.repository;

public class PackSource {
    public static final PackSource BUILT_IN = new PackSource();
}
