/*
 * Declares the eldritch school's blocks, items and a boolean gamerule, and wires them in through
 * mod-bus listeners that register adds, so register must run before the registry events fire. The
 * block and item registers are attached first. The creative-tab listener adds the three items to
 * the shared tab, the block-entity listener lets the shared practice entity type accept the
 * Listening Stone, and the gamerule listener registers the rule as melnevex_magic:mind_figments.
 * figments reads that rule for a given server level.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Eldritch's registrations — the Listening Stone, its item, the shard and dust items, the
    practice entity hookup, and the mind-figments gamerule. */
public final class EldritchContent
{
    /**
     * Both registers use the melnevex_magic namespace and only take effect once attached to the
     * mod bus in register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");

    /**
     * Only the shard gets UNCOMMON rarity; the dust uses default item properties.
     */
    public static final DeferredItem<InsightShardItem> INSIGHT_SHARD = ITEMS.registerItem(
        "insight_shard", InsightShardItem::new, () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    public static final DeferredItem<Item> FIGMENT_DUST =
        ITEMS.registerSimpleItem("figment_dust");

    /** The Listening Stone; it glows faintly while lit. */
    public static final DeferredBlock<ListeningStoneBlock> LISTENING_STONE = BLOCKS.registerBlock(
        "listening_stone", ListeningStoneBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK)
            .strength(5.0F, 1200.0F) // same as the enchanting table
            .sound(SoundType.AMETHYST)
            .requiresCorrectToolForDrops()
            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 3 : 0));
    /**
     * The block item takes the block's registry name, listening_stone, and it is this item, not
     * the block, that goes into the creative tab.
     */
    public static final DeferredItem<BlockItem> LISTENING_STONE_ITEM =
        ITEMS.registerSimpleBlockItem(LISTENING_STONE);

    /** Mind figments on/off — a per-world gamerule, on by default. */
    public static final GameRule<Boolean> MIND_FIGMENTS = new GameRule<>(
        GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
        GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of());

    static void register(final IEventBus modBus)
    {
        // Attaching both registers here is what lets the holders declared above resolve once the
        // registry events fire.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(EldritchContent::creative);
        modBus.addListener(EldritchContent::practiceEntity);
        modBus.addListener(EldritchContent::gameRules);
    }

    /** Whether mind figments are turned on in this world. */
    public static boolean figments(final ServerLevel level)
    {
        // The value is read from this level's rules on every call, so a change made with the
        // gamerule command takes effect on the next check.
        return level.getGameRules().get(MIND_FIGMENTS);
    }

    private static void gameRules(final RegisterEvent event)
    {
        // The supplier returns the instance built at class load, so the MIND_FIGMENTS object that
        // figments looks up is the registered rule.
        event.register(Registries.GAME_RULE,
            Identifier.fromNamespaceAndPath("melnevex_magic", "mind_figments"),
            () -> MIND_FIGMENTS);
    }

    private static void practiceEntity(
        final BlockEntityTypeAddBlocksEvent event)
    {
        // Adds the Listening Stone to the valid blocks of the shared practice block-entity type,
        // so that type accepts the stone as a host block.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), LISTENING_STONE.get());
    }

    private static void creative(
        final BuildCreativeModeTabContentsEvent event)
    {
        // The tab keys are compared by identity, and any other tab returns early, so the three
        // items appear only in the Melnevex tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey())
        {
            return;
        }
        event.accept(LISTENING_STONE_ITEM.get());
        event.accept(INSIGHT_SHARD.get());
        event.accept(FIGMENT_DUST.get());
    }

    private EldritchContent() {}
}
