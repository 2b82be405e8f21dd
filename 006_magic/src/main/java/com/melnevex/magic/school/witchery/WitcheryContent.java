/*
 * Declares the witchery blocks, items, block entity types and data components as static holders on
 * four deferred registers in the melnevex_magic namespace. register(modBus) must run before any
 * holder's get() is used: it attaches the registers and adds the creative-tab and practice-entity
 * listeners. Suppliers that call other holders' get(), such as the block entity types, run only
 * during registration. Each drink brew goes through drink(), which gives it the same stack size,
 * drinking behaviour and leftover bottle. Other witchery code reads the POPPET and TOKEN
 * components and items declared here.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Witchery's registered objects: the kettle, drying rack and witch bottle blocks with their
 * block entities, the data components, the brews, and the taglock, keepsake and poppet items.
 */
public final class WitcheryContent {

    /**
     * Every block holder below, including KETTLE, DRYING_RACK and WITCH_BOTTLE, registers through
     * this register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    /**
     * Registers the block entity types; their suppliers read block holders, so those blocks must
     * already be registered when the suppliers run.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_magic");
    /**
     * TOKEN and POPPET are both persistent and network-synchronized, so each must carry both a
     * codec and a stream codec.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");

    /** Token data carried by taglocks and keepsakes. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Token>> TOKEN =
        COMPONENTS.registerComponentType("token", b -> b
            .persistent(Token.CODEC)
            .networkSynchronized(Token.STREAM_CODEC));

    /** What a poppet is bound to. See {@link Poppets.Binding}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Poppets.Binding>> POPPET =
        COMPONENTS.registerComponentType("poppet", b -> b
            .persistent(Poppets.Binding.CODEC)
            .networkSynchronized(Poppets.Binding.STREAM_CODEC));

    /** The kettle: metal, and only drops with the right tool. */
    public static final DeferredBlock<KettleBlock> KETTLE = BLOCKS.registerBlock("kettle", KettleBlock::new, () -> BlockBehaviour.Properties.of()
        .mapColor(MapColor.STONE)
        .requiresCorrectToolForDrops()
        .strength(2.0F)
        .noOcclusion()
        .sound(SoundType.METAL));

    /** The drying rack: wooden, and glows faintly while lit. */
    public static final DeferredBlock<DryingRackBlock> DRYING_RACK = BLOCKS.registerBlock("drying_rack", DryingRackBlock::new, () -> BlockBehaviour.Properties.of()
        .mapColor(MapColor.WOOD)
        .strength(1.0F)
        .sound(SoundType.WOOD)
        .noOcclusion()
        .ignitedByLava()
        .lightLevel(state -> state.getValue(PracticeBlock.LIT) ? 2 : 0));

    /**
     * The drying rack's item is a plain block item. The rack gets its block entity from the
     * practice type through practiceEntity, not from BLOCK_ENTITIES.
     */
    public static final DeferredItem<BlockItem> DRYING_RACK_ITEM = ITEMS.registerSimpleBlockItem(DRYING_RACK);

    /** The witch bottle: glass, popped when pushed. See {@link WitchBottles}. */
    public static final DeferredBlock<WitchBottleBlock> WITCH_BOTTLE = BLOCKS.registerBlock("witch_bottle", WitchBottleBlock::new, () -> BlockBehaviour.Properties.of()
        .mapColor(MapColor.NONE)
        .strength(0.5F)
        .sound(SoundType.GLASS)
        .noOcclusion()
        .pushReaction(PushReaction.POPPED));

    /**
     * Item form of the witch bottle; creative() adds it to the tab last.
     */
    public static final DeferredItem<BlockItem> WITCH_BOTTLE_ITEM = ITEMS.registerSimpleBlockItem(WITCH_BOTTLE);

    /**
     * KETTLE.get() is called inside the supplier, so it is read during block-entity-type
     * registration, not when this class loads.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KettleBlockEntity>> KETTLE_ENTITY =
        BLOCK_ENTITIES.register("kettle", () -> new BlockEntityType<>(KettleBlockEntity::new, KETTLE.get()));

    /**
     * The type is bound to the witch bottle block alone, so only that block can hold this entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WitchBottleBlockEntity>> WITCH_BOTTLE_ENTITY =
        BLOCK_ENTITIES.register("witch_bottle", () -> new BlockEntityType<>(WitchBottleBlockEntity::new,
            WITCH_BOTTLE.get()));

    /**
     * A plain item with default properties, added to the creative tab by creative().
     */
    public static final DeferredItem<Item> DRIED_HERBS = ITEMS.registerSimpleItem("dried_herbs");

    /**
     * Witchery.bitterbark adds this item as a chance drop when a player breaks a log.
     */
    public static final DeferredItem<Item> BITTERBARK = ITEMS.registerSimpleItem("bitterbark");

    // ---------------------------------------------------------------------------------------
    // The brews. One line apiece.
    // ---------------------------------------------------------------------------------------

    public static final DeferredItem<BrewItem> SETTLING_TEA = drink("settling_tea", Brews.Brew.SETTLING_TEA);

    /**
     * Like every drink here, it stacks to 16, uses the default drink consumable and turns into a
     * glass bottle once used.
     */
    public static final DeferredItem<BrewItem> HEARTH_DRAUGHT = drink("hearth_draught", Brews.Brew.HEARTH_DRAUGHT);

    public static final DeferredItem<BrewItem> UNHEXING_DRAUGHT = drink("unhexing_draught", Brews.Brew.UNHEXING_DRAUGHT);

    public static final DeferredItem<BrewItem> BITTERBARK_TONIC = drink("bitterbark_tonic", Brews.Brew.BITTERBARK_TONIC);

    public static final DeferredItem<BrewItem> MOONSIGHT = drink("moonsight", Brews.Brew.MOONSIGHT);

    /**
     * The murky brew is added to the creative tab on its own line, after the receipts loop in
     * creative().
     */
    public static final DeferredItem<BrewItem> MURKY_BREW = drink("murky_brew", Brews.Brew.MURKY);

    /** The one salve: applied over 1.2 seconds with the brushing animation and no particles. */
    public static final DeferredItem<BrewItem> WOUND_SALVE = ITEMS.registerItem("wound_salve",
        props -> new BrewItem(props, Brews.Brew.WOUND_SALVE),
        () -> new Item.Properties()
            .stacksTo(16)
            .component(DataComponents.CONSUMABLE, Consumable.builder()
                .consumeSeconds(1.2F)
                .animation(ItemUseAnimation.BRUSH)
                .sound(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.HONEYCOMB_WAX_ON))
                .hasConsumeParticles(false)
                .build()));

    // -- the apparatus: the token seals, the poppet protects -----------------------------

    public static final DeferredItem<TaglockKitItem> TAGLOCK_KIT = ITEMS.registerItem("taglock_kit",
        TaglockKitItem::new, () -> new Item.Properties().durability(16));

    /**
     * The taglock is a TokenItem built with false and stacks to 1; HEXED names taglock as its
     * item.
     */
    public static final DeferredItem<TokenItem> TAGLOCK =
        ITEMS.registerItem("taglock", props -> new TokenItem(props, false), () -> new Item.Properties().stacksTo(1));

    /**
     * The keepsake is the same TokenItem class built with true, and stacks to 16 unlike the
     * taglock.
     */
    public static final DeferredItem<TokenItem> KEEPSAKE =
        ITEMS.registerItem("keepsake", props -> new TokenItem(props, true), () -> new Item.Properties().stacksTo(16));

    /**
     * Its binding is kept in the POPPET component, which Wards.collect reads to choose the ward
     * stage. It stacks to 1 and has uncommon rarity.
     */
    public static final DeferredItem<PoppetItem> PROTECTION_POPPET =
        ITEMS.registerItem("protection_poppet", PoppetItem::new, () -> new Item.Properties()
            .stacksTo(1)
            .rarity(Rarity.UNCOMMON));

    /**
     * The four registers and two listeners all go on the mod bus passed in; the listeners fire
     * later, during tab building and block-entity-type setup.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(WitcheryContent::creative);
        modBus.addListener(WitcheryContent::practiceEntity);
    }

    /** The drying rack uses the practice block entity. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the drying rack to the blocks the practice block entity type accepts, so the rack
        // can hold that entity even though none is registered for it here.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), DRYING_RACK.get());
    }

    /** A drink stacking to 16 that leaves a glass bottle behind. */
    private static DeferredItem<BrewItem> drink(String id, Brews.Brew brew) {
        // A shared factory so each brew differs only by id and the Brew it wraps. The item turns
        // into a glass bottle after it is drunk.
        return ITEMS.registerItem(id, props -> new BrewItem(props, brew), () -> new Item.Properties()
            .stacksTo(16)
            .component(DataComponents.CONSUMABLE, Consumables.defaultDrink().build())
            .usingConvertsTo(Items.GLASS_BOTTLE));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Items are added only to the Melnevex tab; for any other tab the method returns at once.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(DRYING_RACK_ITEM.get());
        event.accept(DRIED_HERBS.get());
        event.accept(BITTERBARK.get());
        // Each receipt's result item is added in the order Receipts.all() returns, between
        // bitterbark and the murky brew.
        for (Receipts.Receipt r : Receipts.all()) {
            event.accept(r.result().get());
        }
        event.accept(MURKY_BREW.get());
        event.accept(TAGLOCK_KIT.get());
        event.accept(KEEPSAKE.get());
        event.accept(PROTECTION_POPPET.get());
        event.accept(WITCH_BOTTLE_ITEM.get());
    }

    private WitcheryContent() { }
}
