// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    ;
}
