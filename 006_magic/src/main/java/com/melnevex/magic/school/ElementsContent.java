/*
 * Registers four elemental reagent items, four practice blocks with their block items, and one
 * practice block entity type, all under "melnevex_magic". practice and reagent map a School to its
 * block or item, drawing on this class and the other schools' content classes; schools missing
 * from a switch get null. register attaches the three registers to the mod bus and adds a
 * creative-tab listener. For each school in SCHOOLS, that listener adds the school's practice
 * block and then its reagent to the MELNEVEX tab. reagent resolves holders with get(), so it must
 * not be called before registration has filled them.
 */
package com.melnevex.magic.school;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.air.WeathervaneBlock;
import com.melnevex.magic.school.earth.StandingStoneBlock;
import com.melnevex.magic.school.eldritch.EldritchContent;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.fire.HearthBlock;
import com.melnevex.magic.school.mind.MindContent;
import com.melnevex.magic.school.necromancy.NecroContent;
import com.melnevex.magic.school.oneiromancy.OneiroContent;
import com.melnevex.magic.school.pestilence.PestilenceContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.water.RainBasinBlock;
import com.melnevex.magic.school.witchery.WitcheryContent;
import com.melnevex.magic.school.xenomancy.XenoContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The elements' practice blocks and reagents, plus the lookup from school to its practice block
 * and reagent.
 */
public final class ElementsContent {

    /**
     * Blocks and items live in separate registers, and both must be attached in register before
     * their holders resolve.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    /**
     * The block entity register is separate because it targets the block entity type registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_magic");

    /* ─────────── elemental materials ─────────── */

    public static final DeferredItem<Item> DEEP_GRIT = ITEMS.registerSimpleItem("deep_grit");

    public static final DeferredItem<Item> SPRING_SALT = ITEMS.registerSimpleItem("spring_salt");

    /**
     * Unlike the other three materials, ember is given the UNCOMMON rarity.
     */
    public static final DeferredItem<Item> EMBER = ITEMS.registerSimpleItem("ember", () ->
            new Item.Properties().rarity(net.minecraft.world.item.Rarity.UNCOMMON));

    public static final DeferredItem<Item> STILL_FEATHER = ITEMS.registerSimpleItem("still_feather");

    /* ─────────── the practice blocks ─────────── */

    public static final DeferredBlock<StandingStoneBlock> STANDING_STONE = BLOCKS.registerBlock(
            "standing_stone", StandingStoneBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 4 : 0));

    /**
     * The rain basin sets no light level, so its LIT state gives off no light, unlike the standing
     * stone (4) and the hearth.
     */
    public static final DeferredBlock<RainBasinBlock> RAIN_BASIN = BLOCKS.registerBlock(
            "rain_basin", RainBasinBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).sound(SoundType.STONE));

    /**
     * Lit hearths give off light 13 against the standing stone's 4; unlit they give off none.
     */
    public static final DeferredBlock<HearthBlock> HEARTH = BLOCKS.registerBlock(
            "hearth", HearthBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 13 : 0));

    /**
     * strength with a single value sets hardness and blast resistance both to 1.5. noOcclusion
     * keeps the weathervane from hiding neighbouring faces.
     */
    public static final DeferredBlock<WeathervaneBlock> WEATHERVANE = BLOCKS.registerBlock(
            "weathervane", WeathervaneBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5f).sound(SoundType.COPPER).noOcclusion());

    /**
     * Each block item takes its id from its block, so the four items share the block names.
     */
    public static final DeferredItem<BlockItem> STANDING_STONE_ITEM = ITEMS.registerSimpleBlockItem(STANDING_STONE);
    public static final DeferredItem<BlockItem> RAIN_BASIN_ITEM = ITEMS.registerSimpleBlockItem(RAIN_BASIN);
    public static final DeferredItem<BlockItem> HEARTH_ITEM = ITEMS.registerSimpleBlockItem(HEARTH);
    public static final DeferredItem<BlockItem> WEATHERVANE_ITEM = ITEMS.registerSimpleBlockItem(WEATHERVANE);

    /** One block entity type shared by these practice blocks and those of Space, Time, Void and Electric. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PracticeBlockEntity>> PRACTICE_ENTITY =
            BLOCK_ENTITIES.register("practice", () -> new BlockEntityType<>(PracticeBlockEntity::new,
                    STANDING_STONE.get(), RAIN_BASIN.get(), HEARTH.get(), WEATHERVANE.get(),
                    SpaceContent.ANCHOR_STONE.get(), TimeContent.HOURGLASS.get(),
                    VoidContent.VOID_WELL.get(), ElectricContent.STORM_JAR.get()));

    /* ─────────── the element tables ─────────── */

    /** Each school's practice block, or null if it has none. */
    public static @org.jspecify.annotations.Nullable DeferredBlock<? extends PracticeBlock> practice(School school) {
        // MIND and any other unlisted school fall to the default and get null, even though MIND
        // has a reagent below.
        return switch (school) {
            case EARTH -> STANDING_STONE;
            case WATER -> RAIN_BASIN;
            case FIRE -> HEARTH;
            case AIR -> WEATHERVANE;
            case SPACE -> SpaceContent.ANCHOR_STONE;
            case TIME -> TimeContent.HOURGLASS;
            case VOID -> VoidContent.VOID_WELL;
            case ELECTRIC -> ElectricContent.STORM_JAR;
            case PESTILENCE -> PestilenceContent.CULTURE_JAR;
            case ONEIROMANCY -> OneiroContent.SLEEP_LOOM;
            case NECROMANCY -> NecroContent.OSSUARY;
            case XENOMANCY -> XenoContent.BINDING_CIRCLE;
            case WITCHERY -> WitcheryContent.DRYING_RACK;
            case ELDRITCH -> EldritchContent.LISTENING_STONE;
            default -> null;
        };
    }

    /** Each school's reagent, or null if it has none. */
    public static @org.jspecify.annotations.Nullable Item reagent(School school) {
        // Returns resolved items rather than holders, so calling this before registration fails on
        // get().
        return switch (school) {
            case EARTH -> DEEP_GRIT.get();
            case WATER -> SPRING_SALT.get();
            case FIRE -> EMBER.get();
            case AIR -> STILL_FEATHER.get();
            case SPACE -> SpaceContent.ANCHOR_CHIP.get();
            case TIME -> TimeContent.HOURGLASS_SAND.get();
            case VOID -> VoidContent.NULL_ASH.get();
            case ELECTRIC -> ElectricContent.CHARGED_JAR.get();
            case PESTILENCE -> PestilenceContent.CULTURE.get();
            case ONEIROMANCY -> OneiroContent.DREAM_THREAD.get();
            case NECROMANCY -> NecroContent.GRAVE_DUST.get();
            case XENOMANCY -> XenoContent.PACT_SEAL.get();
            case WITCHERY -> WitcheryContent.DRIED_HERBS.get();
            case ELDRITCH -> EldritchContent.INSIGHT_SHARD.get();
            case MIND -> MindContent.HEARTSTRING.get();
            default -> null;
        };
    }

    /** Schools whose practice block and reagent this class adds to the creative tab. */
    public static final List<School> SCHOOLS =
            List.of(School.EARTH, School.WATER, School.FIRE, School.AIR);

    /* ─────────── registration ─────────── */

    public static void register(IEventBus modBus) {
        // All three registers go on the mod bus. The block entity supplier needs the blocks here
        // and in the other content classes registered first, which the registry order takes care
        // of.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // The listener goes on the mod bus, which is where creative tab contents events are
        // posted.
        modBus.addListener(ElementsContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is skipped. The keys are compared by identity, which works because
        // resource keys are interned.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Only the four elements are listed, so the other schools' blocks and reagents from the
        // tables are not added here.
        for (School school : SCHOOLS) {
            // The null check covers schools with no practice block; the four in SCHOOLS all map to
            // one.
            var practice = practice(school);
            if (practice != null) {
                // asItem returns the block item registered above, so the tab gets the placeable
                // item.
                event.accept(practice.get().asItem());
            }
            // Each reagent follows its school's block, so the tab groups every block with its
            // material.
            var reagent = reagent(school);
            if (reagent != null) event.accept(reagent);
        }
    }

    /**
     * Static tables and registers only; no instances.
     */
    private ElementsContent() {
    }
}
