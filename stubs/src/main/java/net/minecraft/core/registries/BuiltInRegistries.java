// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: one plain registry per registry key.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
/**
 * Every registry here starts empty and is made on the first lookup of its key, one per key and
 * shared by all callers; unlike Minecraft, nothing fills or freezes them at startup.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<Item> ITEM = lookup(Registries.ITEM).withDefault(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = lookup(Registries.FLUID);
    public static final Registry<Block> BLOCK = lookup(Registries.BLOCK).withDefault(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = lookup(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = lookup(Registries.MOB_EFFECT);
    public static final Registry<SoundEvent> SOUND_EVENT = lookup(Registries.SOUND_EVENT);
    public static final Registry<Attribute> ATTRIBUTE = lookup(Registries.ATTRIBUTE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = lookup(Registries.CREATIVE_MODE_TAB);

    /** The one registry kept for {@code key}, made empty on first use (the stand-in keeps every registry here). */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }
}
