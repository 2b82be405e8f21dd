// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what this project calls.
package net.minecraft.tags;

public class BlockTags {
}
