// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: only what this project calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    default net.minecraft.server.level.ServerLevel getLevel() { return (net.minecraft.server.level.ServerLevel) this; }
}
