// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: only what this project calls.
package net.minecraft.server.packs.repository;

public class Pack {
    /** Where a pack goes in the list. */
    public enum Position { TOP, BOTTOM }
}
