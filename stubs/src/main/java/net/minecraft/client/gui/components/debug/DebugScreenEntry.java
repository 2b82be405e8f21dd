// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenEntry: only what this project calls.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** One entry of the debug screen: adds its lines each frame it shows. */
public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, Level level, LevelChunk clientChunk, LevelChunk serverChunk);
}
