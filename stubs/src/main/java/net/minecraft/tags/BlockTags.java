// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what this project calls.
package net.minecraft.tags;

public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = create("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> CROPS = create("crops");
    public static final TagKey<net.minecraft.world.level.block.Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.level.block.Block> SNOW = create("snow");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.level.block.Block> LIGHTNING_RODS = TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace("lightning_rods"));
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> BEEHIVES = create("beehives");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    private static TagKey<net.minecraft.world.level.block.Block> create(String name) { return TagKey.create(net.minecraft.core.registries.Registries.BLOCK, net.minecraft.resources.Identifier.withDefaultNamespace(name)); }
}
