// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: vanilla blocks the project names, registered as plain blocks.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /** The beds, one per dye colour. */
    public static final Colored BED = new Colored("bed");

    /** A block that comes in every dye colour, registered as {@code <colour>_<name>} on first use. */
    public static final class Colored {
        private final String name;
        private final java.util.Map<net.minecraft.world.item.DyeColor, Block> blocks = new java.util.EnumMap<>(net.minecraft.world.item.DyeColor.class);

        Colored(String name) {
            this.name = name;
        }

        /**
         * The game declares each coloured bed as its own field, registered when the class loads;
         * here a colour's bed is registered only on its first pick, so it is not in the block
         * registry until then.
         */
        public synchronized Block pick(net.minecraft.world.item.DyeColor color) {
            // Each bed is an empty subclass of the abstract bed block with no dye colour of its
            // own, unlike the game's BedBlock, which carries its colour.
            return blocks.computeIfAbsent(color, c -> register(c.name().toLowerCase(java.util.Locale.ROOT) + "_" + name,
                    p -> new AbstractBedBlock(p) { }, BlockBehaviour.Properties.of()));
        }
    }
    public static final Block STRAW_BED = register("straw_bed", p -> new AbstractBedBlock(p) { }, BlockBehaviour.Properties.of());
    /**
     * Most entries are plain blocks with default properties, so stairs, slabs, chests, doors, ores
     * and the rest have none of the state properties, shapes, hardness or behaviour of the game's
     * own block classes.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", Block::new, BlockBehaviour.Properties.of());
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", Block::new, BlockBehaviour.Properties.of());
    public static final Block CHEST = register("chest", Block::new, BlockBehaviour.Properties.of());
    public static final Block ANVIL = register("anvil", Block::new, BlockBehaviour.Properties.of());
    public static final Block AZURE_BLUET = register("azure_bluet", Block::new, BlockBehaviour.Properties.of());
    /**
     * The game's barrel is a BarrelBlock with facing and open properties; this one has no state
     * properties, only its block entity.
     */
    public static final Block BARREL = register("barrel", p -> new BaseEntityBlock(p) {
        @Override
        public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return new net.minecraft.world.level.block.entity.BarrelBlockEntity(pos, state); }
        @Override
        protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() { return com.mojang.serialization.MapCodec.unit(this); }
    }, BlockBehaviour.Properties.of());
    public static final Block BLUE_ICE = register("blue_ice", Block::new, BlockBehaviour.Properties.of());
    /** A campfire, lit when placed, in the game's #campfires tag. */
    public static final Block CAMPFIRE = register("campfire", p -> new Block(p) {
        // Only LIT is defined, while the game's campfire also has facing, signal-fire and
        // waterlogged properties.
        @Override
        protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.add(CampfireBlock.LIT); }
    }, BlockBehaviour.Properties.of());
    static { ((net.minecraft.core.Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(CAMPFIRE)).bindTags(java.util.List.of(net.minecraft.tags.BlockTags.CAMPFIRES)); }
    public static final Block CAULDRON = register("cauldron", Block::new, BlockBehaviour.Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Block::new, BlockBehaviour.Properties.of());
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, BlockBehaviour.Properties.of());
    public static final Block DANDELION = register("dandelion", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Block::new, BlockBehaviour.Properties.of());
    public static final Block FIRE = register("fire", Block::new, BlockBehaviour.Properties.of());
    public static final Block FROSTED_ICE = register("frosted_ice", Block::new, BlockBehaviour.Properties.of());
    public static final Block ICE = register("ice", Block::new, BlockBehaviour.Properties.of());
    public static final Block IRON_BARS = register("iron_bars", Block::new, BlockBehaviour.Properties.of());
    public static final Block IRON_BLOCK = register("iron_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block IRON_DOOR = register("iron_door", Block::new, BlockBehaviour.Properties.of());
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", Block::new, BlockBehaviour.Properties.of());
    public static final Block LODESTONE = register("lodestone", Block::new, BlockBehaviour.Properties.of());
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block MANGROVE_LOG = register("mangrove_log", Block::new, BlockBehaviour.Properties.of());
    public static final Block MANGROVE_WOOD = register("mangrove_wood", Block::new, BlockBehaviour.Properties.of());
    public static final Block NETHERRACK = register("netherrack", Block::new, BlockBehaviour.Properties.of());
    public static final Block NETHER_BRICKS = register("nether_bricks", Block::new, BlockBehaviour.Properties.of());
    public static final Block OXEYE_DAISY = register("oxeye_daisy", Block::new, BlockBehaviour.Properties.of());
    public static final Block PACKED_ICE = register("packed_ice", Block::new, BlockBehaviour.Properties.of());
    public static final Block POPPY = register("poppy", Block::new, BlockBehaviour.Properties.of());
    /** The game's #flowers: its small flowers. */
    static { for (Block flower : java.util.List.of(AZURE_BLUET, DANDELION, OXEYE_DAISY, POPPY)) ((net.minecraft.core.Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(flower)).bindTags(java.util.List.of(net.minecraft.tags.BlockTags.FLOWERS)); }
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, BlockBehaviour.Properties.of());
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", Block::new, BlockBehaviour.Properties.of());
    public static final Block SCULK = register("sculk", Block::new, BlockBehaviour.Properties.of());
    public static final Block SCULK_CATALYST = register("sculk_catalyst", Block::new, BlockBehaviour.Properties.of());
    public static final Block SCULK_SENSOR = register("sculk_sensor", Block::new, BlockBehaviour.Properties.of());
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", Block::new, BlockBehaviour.Properties.of());
    public static final Block SCULK_VEIN = register("sculk_vein", Block::new, BlockBehaviour.Properties.of());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, BlockBehaviour.Properties.of());
    public static final Block SOUL_SAND = register("soul_sand", Block::new, BlockBehaviour.Properties.of());
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, BlockBehaviour.Properties.of());
    public static final Block SPONGE = register("sponge", Block::new, BlockBehaviour.Properties.of());
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, BlockBehaviour.Properties.of());
    public static final Block STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", Block::new, BlockBehaviour.Properties.of());
    public static final Block STRIPPED_MANGROVE_WOOD = register("stripped_mangrove_wood", Block::new, BlockBehaviour.Properties.of());
    public static final Block WATER_CAULDRON = register("water_cauldron", Block::new, BlockBehaviour.Properties.of());
    public static final Block WET_SPONGE = register("wet_sponge", Block::new, BlockBehaviour.Properties.of());
    public static final Block SNOW = register("snow", SnowLayerBlock::new, BlockBehaviour.Properties.of());
    public static final Block BEDROCK = register("bedrock", Block::new, BlockBehaviour.Properties.of());
    public static final Block COAL_ORE = register("coal_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block COPPER_ORE = register("copper_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block GOLD_ORE = register("gold_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block IRON_ORE = register("iron_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block LAPIS_ORE = register("lapis_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_ORE = register("redstone_ore", Block::new, BlockBehaviour.Properties.of());
    public static final Block MUD = register("mud", Block::new, BlockBehaviour.Properties.of());
    public static final Block MYCELIUM = register("mycelium", Block::new, BlockBehaviour.Properties.of());
    public static final Block OBSIDIAN = register("obsidian", Block::new, BlockBehaviour.Properties.of());
    public static final Block PODZOL = register("podzol", Block::new, BlockBehaviour.Properties.of());
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block RED_SAND = register("red_sand", Block::new, BlockBehaviour.Properties.of());
    public static final Block SANDSTONE = register("sandstone", Block::new, BlockBehaviour.Properties.of());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block TERRACOTTA = register("terracotta", Block::new, BlockBehaviour.Properties.of());
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block GLOWSTONE = register("glowstone", Block::new, BlockBehaviour.Properties.of().lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, BlockBehaviour.Properties.of().lightLevel(s -> 15));
    public static final Block TORCH = register("torch", Block::new, BlockBehaviour.Properties.of().noCollision().lightLevel(s -> 14));
    public static final Block SAND = register("sand", Block::new, BlockBehaviour.Properties.of());
    public static final Block GRAVEL = register("gravel", Block::new, BlockBehaviour.Properties.of());
    public static final Block CLAY = register("clay", Block::new, BlockBehaviour.Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block OAK_FENCE = register("oak_fence", Block::new, BlockBehaviour.Properties.of());
    public static final Block OAK_LOG = register("oak_log", Block::new, BlockBehaviour.Properties.of());
    public static final Block OAK_LEAVES = register("oak_leaves", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block WATER = register("water", p -> new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, p), BlockBehaviour.Properties.of().noCollision());
    public static final Block COBWEB = register("cobweb", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block IRON_CHAIN = register("iron_chain", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block BONE_BLOCK = register("bone_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block LIGHT = register("light", LightBlock::new, BlockBehaviour.Properties.of().noCollision().lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final Block BEEHIVE = register("beehive", BeehiveBlock::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_WIRE = register("redstone_wire", RedstoneWireBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block PISTON = register("piston", net.minecraft.world.level.block.piston.PistonBaseBlock::new, BlockBehaviour.Properties.of());
    public static final Block PISTON_HEAD = register("piston_head", net.minecraft.world.level.block.piston.PistonHeadBlock::new, BlockBehaviour.Properties.of());
    public static final Block MOVING_PISTON = register("moving_piston", net.minecraft.world.level.block.piston.MovingPistonBlock::new, BlockBehaviour.Properties.of().strength(-1.0F));
    public static final Block SLIME_BLOCK = register("slime_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, BlockBehaviour.Properties.of());
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, BlockBehaviour.Properties.of());
    public static final Block REPEATER = register("repeater", RepeaterBlock::new, BlockBehaviour.Properties.of());
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, BlockBehaviour.Properties.of());
    public static final Block OBSERVER = register("observer", ObserverBlock::new, BlockBehaviour.Properties.of());
    public static final Block HOPPER = register("hopper", HopperBlock::new, BlockBehaviour.Properties.of());
    /**
     * The game's dropper is a DropperBlock, not a plain dispenser.
     */
    public static final Block DROPPER = register("dropper", DispenserBlock::new, BlockBehaviour.Properties.of());
    private Blocks() {}

    /**
     * The game registers AIR, as an AirBlock, and STONE and DIRT among its first blocks; here they
     * come after all the blocks above, and AIR is a plain block with the air flag.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air().noCollision());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of());
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of());

    /** The game's own block tags the project reads (and NeoForge's c: ones), with those of their blocks the stand-in has. */
    static {
        tag(net.minecraft.tags.BlockTags.LOGS, OAK_LOG, MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD);
        tag(net.minecraft.tags.BlockTags.LEAVES, OAK_LEAVES);
        tag(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE);
        tag(net.minecraft.tags.BlockTags.STONE_ORE_REPLACEABLES, STONE);
        tag(net.minecraft.tags.BlockTags.DEEPSLATE_ORE_REPLACEABLES, DEEPSLATE);
        tag(net.minecraft.tags.BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, MUD);
        tag(net.minecraft.tags.BlockTags.SAND, SAND, RED_SAND);
        tag(net.minecraft.tags.BlockTags.ICE, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE);
        tag(net.minecraft.tags.BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(net.minecraft.tags.BlockTags.FIRE, FIRE, SOUL_FIRE);
        tag(net.minecraft.tags.BlockTags.STONE_BRICKS, STONE_BRICKS, CRACKED_STONE_BRICKS);
        tag(net.minecraft.tags.BlockTags.BEEHIVES, BEEHIVE);
        tag(net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, OAK_LOG, MANGROVE_LOG, MANGROVE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD,
            OAK_STAIRS, OAK_FENCE, CHEST, BARREL, BEEHIVE, CAMPFIRE);
        tag(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, MUD, SAND, RED_SAND, GRAVEL, CLAY, SNOW, SNOW_BLOCK,
            POWDER_SNOW, SOUL_SAND, SOUL_SOIL);
        tag(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, DEEPSLATE, STONE_BRICKS, CRACKED_STONE_BRICKS, SMOOTH_STONE_SLAB,
            SANDSTONE, TERRACOTTA, NETHERRACK, NETHER_BRICKS, OBSIDIAN, ICE, PACKED_ICE, BLUE_ICE, MAGMA_BLOCK, BONE_BLOCK, ANVIL, CAULDRON,
            WATER_CAULDRON, IRON_BARS, IRON_BLOCK, IRON_DOOR, IRON_TRAPDOOR, IRON_CHAIN, LODESTONE, RAW_IRON_BLOCK, RAW_GOLD_BLOCK, REDSTONE_BLOCK,
            PISTON, OBSERVER, HOPPER, DROPPER, COAL_ORE, COPPER_ORE, DIAMOND_ORE, EMERALD_ORE, GOLD_ORE, IRON_ORE, LAPIS_ORE, REDSTONE_ORE,
            DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE,
            DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.STONES, STONE, DEEPSLATE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.COBBLESTONES, COBBLESTONE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_COAL, COAL_ORE, DEEPSLATE_COAL_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_COPPER, COPPER_ORE, DEEPSLATE_COPPER_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_DIAMOND, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_EMERALD, EMERALD_ORE, DEEPSLATE_EMERALD_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_GOLD, GOLD_ORE, DEEPSLATE_GOLD_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_IRON, IRON_ORE, DEEPSLATE_IRON_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_LAPIS, LAPIS_ORE, DEEPSLATE_LAPIS_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES_REDSTONE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE);
        tag(net.neoforged.neoforge.common.Tags.Blocks.ORES, COAL_ORE, COPPER_ORE, DIAMOND_ORE, EMERALD_ORE, GOLD_ORE, IRON_ORE, LAPIS_ORE, REDSTONE_ORE,
            DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE,
            DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE);
    }

    /** Adds {@code tag} to each block's tags, as the game's tag data does. */
    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... blocks) {
        // The game binds each block's tags all at once when tag data loads; here each call appends
        // one tag to those already bound, so a block's tags build up across the calls above.
        for (Block block : blocks) {
            net.minecraft.core.Holder.Reference<Block> holder = (net.minecraft.core.Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(block);
            holder.bindTags(java.util.stream.Stream.concat(holder.tags(), java.util.stream.Stream.of(tag)).toList());
        }
    }

    /** Registers a vanilla block under minecraft:NAME. */
    public static <T extends Block> T register(String name, Function<BlockBehaviour.Properties, T> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        T block = factory.apply(properties.setId(key));
        BuiltInRegistries.lookup(Registries.BLOCK).register(key, block);
        return block;
    }
}
