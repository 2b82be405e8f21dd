// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: only what this project calls.
package net.minecraft.tags;

public class EntityTypeTags {
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("undead"));
}
