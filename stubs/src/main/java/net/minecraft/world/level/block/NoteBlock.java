// Stand-in for Minecraft's net.minecraft.world.level.block.NoteBlock: only what this project calls.
package net.minecraft.world.level.block;

public class NoteBlock {
}
