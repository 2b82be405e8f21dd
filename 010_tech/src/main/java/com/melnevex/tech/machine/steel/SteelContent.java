/*
 * Registers the blast furnace's blocks, block items, block entity type, menu type, recipe type and
 * recipe serializer through deferred registers. The static fields are built when the class loads,
 * but their entries exist only after the constructor attaches each register to the mod event bus.
 * For that reason every get() on a holder sits inside a supplier or listener that runs later. The
 * constructor also hooks capability registration and creative tab filling on the mod bus, and
 * recipe syncing on the game bus.
 */
package com.melnevex.tech.machine.steel;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration for the blast furnace. */
@Mod("melnevex_tech")
public final class SteelContent {
    /**
     * All six registers share the melnevex_tech namespace, so a name such as blast_furnace_hearth
     * need only be unique within each registry.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "melnevex_tech");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melnevex_tech");

    /** The brick the furnace body is built from. */
    public static final DeferredBlock<Block> REFRACTORY_BRICKS = BLOCKS.registerSimpleBlock("refractory_bricks",
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_WHITE)
            .instrument(NoteBlockInstrument.BASEDRUM)
            .requiresCorrectToolForDrops()
            .strength(2.5f, 6.0f));

    public static final DeferredItem<BlockItem> REFRACTORY_BRICKS_ITEM = ITEMS.registerSimpleBlockItem(REFRACTORY_BRICKS);

    /** The controller; it glows while lit. */
    public static final DeferredBlock<BlastFurnaceHearthBlock> BLAST_FURNACE_HEARTH = BLOCKS.registerBlock(
        "blast_furnace_hearth",
        BlastFurnaceHearthBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY)
            .strength(3.5f, 6.0f)
            .requiresCorrectToolForDrops()
            .sound(SoundType.METAL)
            .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));

    public static final DeferredItem<BlockItem> BLAST_FURNACE_HEARTH_ITEM = ITEMS.registerSimpleBlockItem(BLAST_FURNACE_HEARTH);

    /**
     * The supplier resolves the hearth block at registration, so this type belongs to that block
     * alone. The factory must match BlastFurnaceBlockEntity's position-and-state constructor.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlastFurnaceBlockEntity>> HEARTH_ENTITY =
        BLOCK_ENTITIES.register("blast_furnace_hearth",
            () -> new BlockEntityType<>(BlastFurnaceBlockEntity::new, BLAST_FURNACE_HEARTH.get()));

    /**
     * IMenuTypeExtension.create hands the client factory the opening buffer, and
     * BlastFurnaceMenu's client constructor reads a BlockPos from it. The server must therefore
     * write the hearth position when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BlastFurnaceMenu>> HEARTH_MENU =
        MENUS.register("blast_furnace_hearth", () -> IMenuTypeExtension.create(BlastFurnaceMenu::new));

    /**
     * The type's identifier and its registry name both come out as melnevex_tech:blast_furnace,
     * and SteelRecipe.getType returns this holder.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<SteelRecipe>> RECIPE_TYPE =
        RECIPE_TYPES.register("blast_furnace", () -> RecipeType.simple(Identifier.fromNamespaceAndPath("melnevex_tech", "blast_furnace")));

    /**
     * Wraps the serializer SteelRecipe builds statically, so its codecs already exist when
     * registration runs.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SteelRecipe>> RECIPE_SERIALIZER =
        RECIPE_SERIALIZERS.register("blast_furnace", () -> SteelRecipe.SERIALIZER);

    /**
     * NeoForge passes the mod's own event bus here. Each deferred register must be attached before
     * registration events fire, or its holders stay unbound.
     */
    public SteelContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        RECIPE_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
        bus.addListener(SteelContent::capabilities);
        bus.addListener(SteelContent::creative);
        // Send this recipe type to clients with the datapack sync.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.sendRecipes(RECIPE_TYPE.get()));
    }

    /**
     * Item access is delegated per side to items(side), so the block entity decides what each face
     * exposes.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, HEARTH_ENTITY.get(),
            (be, side) -> be.items(side));
        // The block entity is its own bus device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, HEARTH_ENTITY.get(), (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the CoreCreativeTabs.MELNEVEX tab gets these entries, with the hearth listed before
        // the bricks; every other tab returns early.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(BLAST_FURNACE_HEARTH_ITEM);
        event.accept(REFRACTORY_BRICKS_ITEM);
    }
}
