package com.melnevex.core.client.light;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Which items and entity types emit dynamic light, declared as data maps.
 *
 * Presence in a map is what gives light; the value sets the level.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class DynamicLightData {

    /**
     * What a source emits.
     *
     * @param luminance      The emission, 0 through 15.
     * @param waterSensitive Whether this source is sensitive to water.
     */
    public record Emission(int luminance, boolean waterSensitive) {

        /** Emits nothing. */
        public static final Emission DARK = new Emission(0, false);

        /**
         * A bare integer decodes to a non-water-sensitive emission; encoding writes only the
         * luminance, so this form cannot carry the water flag.
         */
        private static final Codec<Emission> LEVEL =
            Codec.intRange(0, 15).xmap(level -> new Emission(level, false), Emission::luminance);

        /** A bare integer for the common case and a fuller entry otherwise. */
        public static final Codec<Emission> CODEC = Codec.withAlternative(
            RecordCodecBuilder.create(in -> in.group(
                Codec.intRange(0, 15).fieldOf("luminance").forGetter(Emission::luminance),
                Codec.BOOL.optionalFieldOf("water_sensitive", false).forGetter(Emission::waterSensitive)
            ).apply(in, Emission::new)),
            LEVEL
        );
    }

    /** Items that emit light, synced to the client. */
    public static final DataMapType<Item, Emission> ITEMS = DataMapType
        .builder(id("dynamic_light"), Registries.ITEM, Emission.CODEC)
        .synced(Emission.CODEC, false)
        .build();

    /** Entity types that emit light, synced to the client. */
    public static final DataMapType<EntityType<?>, Emission> ENTITIES = DataMapType
        .builder(id("dynamic_light"), Registries.ENTITY_TYPE, Emission.CODEC)
        .synced(Emission.CODEC, false)
        .build();

    private DynamicLightData() {}

    /**
     * Both maps must be registered in this event before data maps load, or their entries are never
     * read.
     */
    @SubscribeEvent
    public static void registerDataMaps(final RegisterDataMapTypesEvent event) {
        // Items and entity types share the id "dynamic_light"; they stay apart because each map is
        // keyed by its own registry.
        event.register(ITEMS);
        event.register(ENTITIES);
    }

    /**
     * Every id made here lives in the "melnevex_core" namespace, matching the event subscriber's
     * mod id.
     */
    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
