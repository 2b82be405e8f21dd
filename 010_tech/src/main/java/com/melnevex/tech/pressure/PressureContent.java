/*
 * Registers the pressure content with NeoForge: the three hull controllers and the hatch, a tiered
 * block family per gas machine, the gas cylinder, and the block entity and menu types. Blocks and
 * items are added to deferred registers as the class initialises. The constructor hands those
 * registers to the mod bus and adds the capability and creative tab listeners. Block entity
 * suppliers run later, at registration, and read the blocks and families built here.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/** Pressure: the hull controllers and hatches, the gas machines at their tiers, and the gas cylinder. */
@Mod("melnevex_tech")
public final class PressureContent {
    /**
     * All four registers share the mod's namespace, and none of their entries exists until the
     * constructor registers them on the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * Properties shared by every block here: metal colour and sound, strength 4, and the correct
     * tool needed for drops. The hatch adds no occlusion on top of these.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    public static final DeferredBlock<HullControllerBlock> HABITAT = BLOCKS.registerBlock(
            HullControllerBlock.Kind.HABITAT.id(), p -> new HullControllerBlock(HullControllerBlock.Kind.HABITAT, p),
            PressureContent::metal);
    public static final DeferredBlock<HullControllerBlock> CHAMBER = BLOCKS.registerBlock(
            HullControllerBlock.Kind.CHAMBER.id(), p -> new HullControllerBlock(HullControllerBlock.Kind.CHAMBER, p),
            PressureContent::metal);
    public static final DeferredBlock<HullControllerBlock> AIRLOCK = BLOCKS.registerBlock(
            HullControllerBlock.Kind.AIRLOCK.id(), p -> new HullControllerBlock(HullControllerBlock.Kind.AIRLOCK, p),
            PressureContent::metal);
    public static final DeferredBlock<HatchBlock> HATCH = BLOCKS.registerBlock("pressure_hatch", HatchBlock::new,
            () -> metal().noOcclusion());

    /** Each gas machine from its first tier up to the highest available one. */
    private static final Map<GasMachine, TierFamily<GasMachineTier, GasMachineBlock>> FAMILIES =
            new EnumMap<>(GasMachine.class);

    static {
        // This block runs in textual order, after the block fields and the FAMILIES map above it
        // are set. Moved above them, the block items would get null holders and the put would hit
        // a null map.
        ITEMS.registerSimpleBlockItem(HABITAT);
        ITEMS.registerSimpleBlockItem(CHAMBER);
        ITEMS.registerSimpleBlockItem(AIRLOCK);
        ITEMS.registerSimpleBlockItem(HATCH);
        for (GasMachine machine : GasMachine.values()) {
            // Every gas machine gets a family registered from its first tier up to
            // TierContent.HIGHEST_AVAILABLE. Each tier is a GasMachineBlock built with that
            // machine, that tier and the shared metal properties.
            FAMILIES.put(machine, TierFamily.builder(Identifier.fromNamespaceAndPath("melnevex_tech", machine.id()),
                            machine.table())
                    .register(BLOCKS, ITEMS, machine.first(), TierContent.HIGHEST_AVAILABLE,
                            (tier, p) -> new GasMachineBlock(machine, tier, p), PressureContent::metal)
                    .build());
        }
    }

    public static final DeferredItem<Item> GAS_CYLINDER = ITEMS.registerItem("gas_cylinder", GasCylinderItem::new,
            p -> p.stacksTo(1));

    /**
     * Each controller entity type is valid only on its own controller block. HABITAT.get()
     * resolves when the type is built at registration, not when this field is set.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatBlockEntity>> HABITAT_ENTITY =
            BLOCK_ENTITIES.register("habitat_controller", () -> new BlockEntityType<>(HabitatBlockEntity::new, HABITAT.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChamberBlockEntity>> CHAMBER_ENTITY =
            BLOCK_ENTITIES.register("chamber_controller", () -> new BlockEntityType<>(ChamberBlockEntity::new, CHAMBER.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirlockBlockEntity>> AIRLOCK_ENTITY =
            BLOCK_ENTITIES.register("airlock_controller", () -> new BlockEntityType<>(AirlockBlockEntity::new, AIRLOCK.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasMachineBlockEntity>> GAS_MACHINE_ENTITY =
            BLOCK_ENTITIES.register("gas_machine", () -> {
                // One entity type covers every tier block of every gas machine, so the blocks of
                // all families are gathered into one array for it.
                java.util.List<net.minecraft.world.level.block.Block> all = new java.util.ArrayList<>();
                for (var family : FAMILIES.values()) all.addAll(java.util.List.of(family.blockArray()));
                return new BlockEntityType<>(GasMachineBlockEntity::new, all.toArray(net.minecraft.world.level.block.Block[]::new));
            });

    /**
     * Both menus are made through IMenuTypeExtension, so their constructors receive the extra data
     * the server sends when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GasMachineMenu>> GAS_MACHINE_MENU =
            MENUS.register("gas_machine", () -> IMenuTypeExtension.create(GasMachineMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<HullControllerMenu>> CONTROLLER_MENU =
            MENUS.register("hull_controller", () -> IMenuTypeExtension.create(HullControllerMenu::new));

    /**
     * NeoForge passes the mod bus to this constructor, and registering the four deferred registers
     * here is what makes every holder above resolve.
     */
    public PressureContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(PressureContent::capabilities);
        modBus.addListener(PressureContent::creative);
    }

    /** As their blueprints show: power in at the back, items at the sides, top and bottom; hulls on the data bus. */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Gas machines take power only on the face opposite their front, and items through the
        // rule in items.
        event.registerBlockEntity(ElectricityCapabilities.NODE, GAS_MACHINE_ENTITY.get(), (be, side) -> side == back(be) ? be.power() : null);
        event.registerBlockEntity(Capabilities.Item.BLOCK, GAS_MACHINE_ENTITY.get(), (be, side) -> items(be, be.slots(), side));
        hull(event, HABITAT_ENTITY.get());
        hull(event, CHAMBER_ENTITY.get());
        hull(event, AIRLOCK_ENTITY.get());
    }

    /**
     * Controllers get the same power and item rules as gas machines. They also present themselves
     * as a data bus device from every side.
     */
    private static <T extends HullControllerBlockEntity> void hull(RegisterCapabilitiesEvent event, BlockEntityType<T> type) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, type, (be, side) -> side == back(be) ? be.power() : null);
        event.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, side) -> items(be, be.slots(), side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, type, (be, side) -> be);
    }

    /**
     * The block's state must carry the furnace-style FACING property. The back is its opposite, so
     * a block facing north has its back to the south.
     */
    private static Direction back(BlockEntity be) {
        return be.getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite();
    }

    /**
     * A null side gets every slot, and a face on the back's axis (front or back) gets nothing. Any
     * other face gets the slots opened both ways. Facing north, north and south give null, while
     * east, west, up and down give sided(PortMode.BOTH).
     */
    private static @Nullable ResourceHandler<ItemResource> items(BlockEntity be, MachineSlots slots, @Nullable Direction side) {
        if (side == null) return slots;
        return side.getAxis() == back(be).getAxis() ? null : slots.sided(PortMode.BOTH);
    }

    /** The tier family of one gas machine. */
    public static TierFamily<GasMachineTier, GasMachineBlock> family(GasMachine machine) {
        // Never null for a machine, because the static block puts a family for each GasMachine
        // value.
        return FAMILIES.get(machine);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(HABITAT.get());
        event.accept(CHAMBER.get());
        event.accept(AIRLOCK.get());
        event.accept(HATCH.get());
        event.accept(GAS_CYLINDER.get());
        for (GasMachine machine : GasMachine.values()) {
            // Each tier the family lists must have a registered item, or orElseThrow fails while
            // the tab is built.
            for (Tier tier : family(machine).tiers()) event.accept(family(machine).item(tier).orElseThrow().get());
        }
    }
}
