// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what this project calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
}
