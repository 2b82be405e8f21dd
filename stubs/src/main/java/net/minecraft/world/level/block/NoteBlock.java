// Stand-in for Minecraft's net.minecraft.world.level.block.NoteBlock: only what this project calls.
package net.minecraft.world.level.block;

public class NoteBlock {
    public static float getPitchFromNote(int note) { return (float) Math.pow(2.0, (note - 12) / 12.0); }
}
