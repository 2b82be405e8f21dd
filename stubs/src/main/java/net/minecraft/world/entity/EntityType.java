// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project calls.
package net.minecraft.world.entity;

public class EntityType<T> {
}
