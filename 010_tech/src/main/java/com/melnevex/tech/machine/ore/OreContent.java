/*
 * Registers the ore-processing content with NeoForge deferred registers: coke, a crushed and a
 * washed item for each metal, and, for each OreMachine kind, a tier family of blocks and items, a
 * recipe type and a recipe serializer. The static block fills the EnumMaps and queues these
 * registrations when the class loads. The block entity supplier runs later, when the registry
 * fires, and gathers every family's blocks into one type. The constructor attaches the registers
 * and listeners to the mod bus and sends each ore recipe type to clients on datapack sync; family,
 * serializer and recipeType read the maps filled at class load.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ore processing: the ore machines at their tiers, their recipes, coke and the crushed and washed ores. */
@Mod("melnevex_tech")
public final class OreContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "melnevex_tech");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "melnevex_tech");

    /** The metals that have a crushed and a washed form. */
    public static final List<String> METALS = List.of("iron", "copper", "gold", "tin", "lead");

    /** Fuel for the blast furnace. */
    public static final DeferredItem<Item> COKE = ITEMS.registerSimpleItem("coke");
    /**
     * Filled by the static block below in METALS order, keyed by the bare metal name, so "iron"
     * maps to the item registered as "crushed_iron" or "washed_iron"; LinkedHashMap keeps that
     * insertion order for anything that iterates the map.
     */
    public static final Map<String, DeferredItem<Item>> CRUSHED = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<Item>> WASHED = new LinkedHashMap<>();

    /**
     * These three maps are declared above the static block so they already exist when it runs, and
     * it puts an entry for every OreMachine constant into each of them.
     */
    private static final Map<OreMachine, TierFamily<OreMachineTier, OreMachineBlock>> FAMILIES =
            new EnumMap<>(OreMachine.class);
    private static final Map<OreMachine, RecipeType<OreRecipe>> TYPES = new EnumMap<>(OreMachine.class);
    private static final Map<OreMachine, RecipeSerializer<OreRecipe>> SERIALIZERS = new EnumMap<>(OreMachine.class);

    /**
     * Returns a new Properties on each call and is handed to the tier family as a method
     * reference, so all ore machine blocks share these settings.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    static {
        // Two items per metal, so the five metals give ten items.
        for (String metal : METALS) {
            CRUSHED.put(metal, ITEMS.registerSimpleItem("crushed_" + metal));
            WASHED.put(metal, ITEMS.registerSimpleItem("washed_" + metal));
        }
        // For HAMMER_MILL the id is "melnevex_tech:hammer_mill". That same path names the recipe
        // type and the serializer, and it is the base for the family's blocks, which run from the
        // kind's entry tier up to TierContent.HIGHEST_AVAILABLE.
        for (OreMachine machine : OreMachine.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_tech", machine.id());
            FAMILIES.put(machine, TierFamily.builder(id, OreMachineTier.table(machine))
                    .register(BLOCKS, ITEMS, machine.first(), TierContent.HIGHEST_AVAILABLE,
                            (tier, p) -> new OreMachineBlock(machine, tier, p), OreContent::metal)
                    .build());
            // The type and the serializer are built here, not inside the registry supplier, so the
            // supplier hands the registry the same instance that TYPES and SERIALIZERS keep for
            // lookups.
            RecipeType<OreRecipe> type = RecipeType.simple(id);
            TYPES.put(machine, type);
            RECIPE_TYPES.register(machine.id(), () -> type);
            RecipeSerializer<OreRecipe> serializer = OreRecipe.serializer(machine);
            SERIALIZERS.put(machine, serializer);
            RECIPE_SERIALIZERS.register(machine.id(), () -> serializer);
        }
    }

    /**
     * One block entity type covers every tier of every ore machine. The supplier reads FAMILIES
     * only when the registry fires, by which point the static block has filled it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OreMachineBlockEntity>> MACHINE_ENTITY =
            BLOCK_ENTITIES.register("ore_machine", () -> {
                List<Block> all = new ArrayList<>();
                for (var family : FAMILIES.values()) all.addAll(List.of(family.blockArray()));
                return new BlockEntityType<>(OreMachineBlockEntity::new, all.toArray(Block[]::new));
            });

    /**
     * The IMenuTypeExtension factory form lets OreMachineMenu's constructor receive the extra data
     * buffer sent when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<OreMachineMenu>> MACHINE_MENU =
            MENUS.register("ore_machine", () -> IMenuTypeExtension.create(OreMachineMenu::new));

    /**
     * The loader calls this constructor with the mod event bus. Each deferred register has to be
     * attached here, or its entries are never registered.
     */
    public OreContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        modBus.addListener(OreContent::capabilities);
        modBus.addListener(OreContent::creative);
        // Send these recipe types to clients with the datapack sync.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            // Iterates the map filled in the static block, so each of the three machine recipe
            // types is sent.
            for (RecipeType<OreRecipe> type : TYPES.values()) event.sendRecipes(type);
        });
    }

    /** The tier family of one ore machine. */
    public static TierFamily<OreMachineTier, OreMachineBlock> family(OreMachine machine) {
        return FAMILIES.get(machine);
    }

    /** The recipe serializer of one ore machine. */
    public static RecipeSerializer<OreRecipe> serializer(OreMachine machine) {
        return SERIALIZERS.get(machine);
    }

    /**
     * Package-private; OreMachine.recipeType delegates here.
     */
    static RecipeType<OreRecipe> recipeType(OreMachine machine) {
        return TYPES.get(machine);
    }

    /**
     * Item access depends on the side asked about and so does the power terminal. The device
     * capability is the block entity itself on every side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, MACHINE_ENTITY.get(), (be, side) -> be.items(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, MACHINE_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, MACHINE_ENTITY.get(), (be, side) -> be.powerTerminal(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Any other tab returns at once. The Melnevex tab lists machines in enum order, each
        // family's tiers in the family's order, then coke, then a crushed and washed pair per
        // metal.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        for (OreMachine machine : OreMachine.values()) {
            // orElseThrow fails loading of the tab if a family lists a tier that has no item.
            for (Tier tier : family(machine).tiers()) event.accept(family(machine).item(tier).orElseThrow().get());
        }
        event.accept(COKE.get());
        for (String metal : METALS) {
            event.accept(CRUSHED.get(metal).get());
            event.accept(WASHED.get(metal).get());
        }
    }
}
