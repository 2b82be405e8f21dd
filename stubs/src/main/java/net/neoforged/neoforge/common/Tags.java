// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what this project calls.
package net.neoforged.neoforge.common;

public class Tags {
    /** The language key naming a tag: {@code tag.item.c.ingots}. */
    public static String getTagTranslationKey(net.minecraft.tags.TagKey<?> tag) {
        // Only the registry's path goes into the key here, so a registry outside the minecraft
        // namespace loses its namespace, unlike NeoForge, which keeps non-minecraft namespaces.
        net.minecraft.resources.Identifier registry = tag.registry().identifier();
        return "tag." + registry.getPath().replace('/', '.') + "." + tag.location().getNamespace() + "." + tag.location().getPath().replace('/', '.');
    }
    public static class Items {
        public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> INGOTS_GOLD = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ingots/gold"));
    }

    public static class Blocks {
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> COBBLESTONES = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "cobblestones"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COAL = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/coal"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COPPER = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/copper"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_DIAMOND = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/diamond"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_EMERALD = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/emerald"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_GOLD = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/gold"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_IRON = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/iron"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_LAPIS = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/lapis"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_NETHERITE_SCRAP = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/netherite_scrap"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_QUARTZ = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/quartz"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_REDSTONE = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "ores/redstone"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> RELOCATION_NOT_SUPPORTED = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "relocation_not_supported"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> STONES = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "stones"));
    }

    public static class EntityTypes {
        public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> BOSSES = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "bosses"));
        public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> TELEPORTING_NOT_SUPPORTED = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.fromNamespaceAndPath("c", "teleporting_not_supported"));
    }
}
