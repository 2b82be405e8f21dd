/*
 * Declares four deferred registers under the magic namespace and the entries they hold. These are
 * a spell data component that is saved with Spell.CODEC and synced with Spell.STREAM_CODEC, the
 * wand and scroll items, and the Rune Desk block, its block item and its menu. register attaches
 * all four registers to the mod bus and adds the creative-tab listener; no entry can be resolved
 * before that. Right-clicking the desk on the server sends the player a place packet, then opens
 * the menu with level access bound to the desk's position.
 */
package com.melnevex.magic;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The spell content: the Spell data component, the Tuft Shard, Tuft Wand and Spell Scroll items,
 * and the Rune Desk — block, block item, and its menu.
 */
public final class MagicContent {

    /**
     * Each of these four registers must be passed to the bus in register; any left out leaves its
     * entries unresolvable.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_magic");
    /**
     * Holds the spell component type, which the desk writes onto items and exampleScroll sets on
     * scrolls.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");

    /** The inscribed spell an item carries. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Spell>> SPELL =
            COMPONENTS.registerComponentType("spell", b -> b
                    .persistent(Spell.CODEC)
                    .networkSynchronized(Spell.STREAM_CODEC));

    /** The Tuft Shard is core's now ({@link CoreMagic#TUFT_SHARD}); this names it for the desk. */
    public static final DeferredHolder<Item, Item> TUFT_SHARD = CoreMagic.TUFT_SHARD;

    /**
     * The wand never stacks, so each wand carries its own spell.
     */
    public static final DeferredItem<SpellItems.Wand> TUFT_WAND = ITEMS.registerItem("tuft_wand",
            SpellItems.Wand::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Scrolls stack to 16, the same cap as the desk's item slot.
     */
    public static final DeferredItem<SpellItems.Scroll> SPELL_SCROLL = ITEMS.registerItem("spell_scroll",
            SpellItems.Scroll::new,
            () -> new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    // ——— the Rune Desk ———

    public static final DeferredBlock<RuneDeskBlock> RUNE_DESK = BLOCKS.registerBlock("rune_desk",
            RuneDeskBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)
                    .lightLevel(s -> 5));

    /**
     * The block item takes the desk block's registry name.
     */
    public static final DeferredItem<BlockItem> RUNE_DESK_ITEM = ITEMS.registerSimpleBlockItem(RUNE_DESK);

    /**
     * The buffer is ignored and the two-argument constructor gives the client menu no level
     * access; the server builds its menu with real access in useWithoutItem.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RuneDeskMenu>> RUNE_DESK_MENU =
            MENUS.register("rune_desk", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new RuneDeskMenu(id, inv)));

    /** Opens the {@link RuneDeskMenu} on right-click. */
    public static final class RuneDeskBlock extends Block {
        public RuneDeskBlock(Properties props) {
            super(props);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Only the server sends the packet and opens the menu; both sides return SUCCESS so
            // the click counts as handled.
            if (!level.isClientSide()) {
                // The desk prices spells where it stands, so the client is told the place first.
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                    // The place is built from the level and the player, not from the desk's
                    // position, and only a ServerPlayer can receive it.
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                            new MagicNetwork.DeskPlace(Place.of(level, sp)));
                }
                // The level access bound to this position is what the menu later uses to check the
                // player can still reach the desk and to return its items on close.
                player.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new RuneDeskMenu(id, inv, ContainerLevelAccess.create(level, pos)),
                        Component.translatable("block.melnevex_magic.rune_desk")));
            }
            return InteractionResult.SUCCESS;
        }
    }

    // A spell scroll carrying the example's spell, named after it.
    public static ItemStack exampleScroll(SpellExamples.Example example) {
        // A fresh stack of one; SPELL.get() works only after COMPONENTS has been registered.
        ItemStack s = new ItemStack(SPELL_SCROLL.get());
        s.set(SPELL.get(), example.spell());
        // A translatable custom name, so the scroll's title follows each client's language.
        s.set(DataComponents.CUSTOM_NAME, Component.translatable(example.langKey()));
        return s;
    }

    /**
     * Without this call none of the blocks, items, menu or component above would exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(MagicContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab returns at once and gets none of these items.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        event.accept(RUNE_DESK_ITEM.get());
        event.accept(TUFT_WAND.get());
        // One named scroll per example, in the order SpellExamples.all gives them, each carrying
        // that example's spell.
        for (SpellExamples.Example e : SpellExamples.all()) {
            event.accept(exampleScroll(e));
        }
    }

    private MagicContent() {}
}
