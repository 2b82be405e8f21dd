// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: only what this project calls.
package net.minecraft.world.level.entity;

/** A level's entities, for lookups. */
public interface LevelEntityGetter<T> {
    Iterable<T> getAll();
}
