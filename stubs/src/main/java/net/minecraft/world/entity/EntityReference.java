// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: only what this project calls.
package net.minecraft.world.entity;

public class EntityReference<T> {
}
