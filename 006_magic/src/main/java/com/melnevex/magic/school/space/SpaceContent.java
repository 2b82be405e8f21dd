/*
 * Registers the Space school's Anchor Stone and its item, the Anchor Chip reagent, and the
 * weightless, weight debt and displaced conditions, then hooks the registers and a creative tab
 * listener to the mod bus. Weightless scales gravity down, and whatever ends it, its onEnd applies
 * weight debt for the ticks it lasted, which scales gravity up. The Anchor Stone is a practice
 * block: it lists its position in the level's Anchors when placed, unlists it once the spot holds
 * another block, and its rate looks in that list for a partner between 16 and 1024 blocks away.
 */
package com.melnevex.magic.school.space;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Space school's content: the Anchor Stone (its practice block) and the Anchor Chip, and the
 * conditions weightless, weight debt and displaced. Lightness is lent, not given: a float that
 * ends leaves its weight owed.
 */
public final class SpaceContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Gravity taken away while weightless, and added while the weight is owed. */
    public static final double LIGHTER = 0.8;
    /**
     * With ADD_MULTIPLIED_TOTAL the total is multiplied by one plus the value: weightless leaves 1
     * - 0.8 = 0.2 of normal gravity, so 0.08 becomes 0.016, and weight debt gives 1.5 times, so
     * 0.08 becomes 0.12.
     */
    public static final double HEAVIER = 0.5;

    public static final DeferredItem<Item> ANCHOR_CHIP = ITEMS.registerSimpleItem("anchor_chip");

    public static final DeferredBlock<AnchorStoneBlock> ANCHOR_STONE = BLOCKS.registerBlock("anchor_stone",
            AnchorStoneBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE)
                    .strength(3.0f, 9.0f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 6 : 0));

    public static final DeferredItem<BlockItem> ANCHOR_STONE_ITEM = ITEMS.registerSimpleBlockItem(ANCHOR_STONE);

    /** Weightless: gravity mostly gone; when it ends, the weight is owed. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WEIGHTLESS = KINDS.register("weightless", () ->
            ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .school(School.SPACE.key()).accent(School.SPACE.accent())
                    .item(mc("feather"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.GRAVITY, "light",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -LIGHTER)
                    .cure(cure("weightless"))
                    .onEnd((holder, c, reason) -> {
                        // However it ends, the time spent light is owed as weight, in the caster's name.
                        long spent = Math.max(20, holder.level().getGameTime() - c.startedAt());
                        // A float from tick 1000 to tick 1600 owes 600 ticks; one ended at once
                        // still owes the 20-tick floor. The debt kind is looked up through
                        // WEIGHT_DEBT only when the float ends, after registration.
                        Conditions.apply(holder, SpaceContent.WEIGHT_DEBT.get(), 1, (int) spent, c.origin());
                    })
                    .build());

    /** Weight debt: heavier for as long as one was light. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WEIGHT_DEBT = KINDS.register("weight_debt", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.SPACE.key()).accent(School.SPACE.accent())
                    .item(mc("anvil"))
                    .stacking(ConditionKind.Stacking.EXTEND)
                    .modifier(Attributes.GRAVITY, "heavy",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> HEAVIER)
                    .cure(cure("weight_debt"))
                    .build());

    /** Displaced: moved by another's swap; a marker the swap reads. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DISPLACED = KINDS.register("displaced", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.AILMENT)
                    .school(School.SPACE.key()).accent(School.SPACE.accent())
                    .item(mc("ender_pearl"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("displaced"))
                    .build());

    /**
     * The Anchor Stone: lists itself in {@link Anchors} while it stands, and makes chips while
     * another stone at least {@link #MIN_SPAN} blocks away holds the fold with it.
     */
    public static final class AnchorStoneBlock extends PracticeBlock {
        /**
         * Both bounds are inclusive and compared as squares of the straight-line block distance:
         * stones 10 and 12 blocks apart on two axes (about 15.6) are too close, 12 and 12 (about
         * 17.0) hold the fold.
         */
        public static final double MIN_SPAN = 16.0;
        public static final double MAX_SPAN = 1024.0;
        /** Chips a minute while the fold is held. */
        public static final double RATE = 1.0;

        public AnchorStoneBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        /**
         * Chips handed over by take credit Space practice and give the Practised mark for Space.
         */
        @Override public School school() { return School.SPACE; }
        @Override public Item reagent() { return ANCHOR_CHIP.get(); }

        /**
         * Reads the same per-level Anchors that onPlace fills, so a stone only finds partners
         * placed or reloaded in this level.
         */
        private static @Nullable BlockPos partner(ServerLevel level, BlockPos pos) {
            return Anchors.get(level).partner(level, pos, MIN_SPAN, MAX_SPAN);
        }

        @Override
        public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
            // Each second tickSecond adds 1/60 of a chip, so a held fold yields one chip a minute
            // at each of its two stones, until 64 are stored.
            return partner(level, pos) != null ? RATE : 0.0;
        }

        @Override
        public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
            // Finds the partner again rather than keeping it. Alone, the message gets the reagent
            // name and 16; holding, it gets "1", the name and the distance rounded, so stones 12
            // and 12 apart read 17.
            BlockPos other = partner(level, pos);
            if (other == null) return say("anchor.alone", reagentName(), (int) MIN_SPAN);
            return say("anchor.holding", perMinute(RATE), reagentName(),
                    (int) Math.round(Math.sqrt(other.distSqr(pos))));
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
            super.onPlace(state, level, pos, old, moved);
            // Adding a position already listed leaves the set unchanged, so a second onPlace at a
            // standing stone adds nothing. Client levels are skipped.
            if (level instanceof ServerLevel server) Anchors.get(server).add(pos);
        }

        @Override
        protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
            super.affectNeighborsAfterRemoval(state, level, pos, moved);
            // The position is unlisted only when the spot no longer holds this block, so a call
            // while a stone still stands there keeps it listed.
            if (!level.getBlockState(pos).is(this)) Anchors.get(level).remove(pos);
        }
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        modBus.addListener(SpaceContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab gets the stone and then the chip.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(ANCHOR_STONE_ITEM.get());
        event.accept(ANCHOR_CHIP.get());
    }

    /**
     * Used by all three conditions: cure("weightless") gives the key
     * condition.melnevex_magic.weightless.cure. Package-private, so other classes of this package
     * can build the same keys.
     */
    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * mc("feather") gives minecraft:feather, the icon item of weightless.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private SpaceContent() {}
}
