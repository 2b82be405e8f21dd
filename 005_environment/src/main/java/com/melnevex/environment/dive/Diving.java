/*
 * Registers the diving items and two player attachments, and wires their event handlers when the
 * mod is constructed. Static fields build the equipment asset keys, the empty-tank gas, and the
 * deferred item and attachment entries, in declaration order. The constructor then hands both
 * registers to the mod bus, adds the creative tab listener, registers the gear with BodyGear, and
 * puts the breathing and player-tick handlers on the game event bus.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.body.BodyGear;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Diving and gas: wearable {@link DiveGear}, refillable {@link ScubaTankItem tanks}, the
 * {@link HandPumpItem hand pump} and the {@link DiveComputerItem dive computer}. Gear state and the
 * HUD readout live in attachments; the readout is synced to its own player.
 */
@Mod("melnevex_environment")
public final class Diving {
    /**
     * Both registers must be declared before any entry below: static fields initialize top to
     * bottom, so the wearable() and registerItem() calls would hit a null ITEMS if these came
     * later.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_environment");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_environment");

    /**
     * The asset keys come before the wearables because wearable() receives them eagerly at class
     * init; declared later, they would be passed as null.
     */
    public static final ResourceKey<EquipmentAsset> MASK_ASSET = asset("dive_mask");
    public static final ResourceKey<EquipmentAsset> FINS_ASSET = asset("fins");
    public static final ResourceKey<EquipmentAsset> WETSUIT_ASSET = asset("wetsuit");
    public static final ResourceKey<EquipmentAsset> DRYSUIT_ASSET = asset("drysuit");
    public static final ResourceKey<EquipmentAsset> TANK_ASSET = asset("scuba_tank");

    /** The gas of a tank without a fill: air at 1 atm. */
    public static final BreathingGas EMPTY_TANK =
        new BreathingGas(GasMix.AIR.oxygen(), 0.0, 1.0, DiveGear.TANK_VOLUME_L, DiveGear.TANK_RATED_ATM);

    public static final DeferredItem<DiveGearItem> DIVE_MASK = wearable(
        "dive_mask", DiveGearItem.Kind.MASK, EquipmentSlot.HEAD, MASK_ASSET, SoundEvents.ARMOR_EQUIP_LEATHER);
    public static final DeferredItem<DiveGearItem> FINS = wearable(
        "fins", DiveGearItem.Kind.FINS, EquipmentSlot.FEET, FINS_ASSET, SoundEvents.ARMOR_EQUIP_LEATHER);
    /**
     * Both suits share the legs slot, so only one of them can be worn at a time.
     */
    public static final DeferredItem<DiveGearItem> WETSUIT = wearable(
        "wetsuit", DiveGearItem.Kind.WETSUIT, EquipmentSlot.LEGS, WETSUIT_ASSET, SoundEvents.ARMOR_EQUIP_LEATHER);
    public static final DeferredItem<DiveGearItem> DRYSUIT = wearable(
        "drysuit", DiveGearItem.Kind.DRYSUIT, EquipmentSlot.LEGS, DRYSUIT_ASSET, SoundEvents.ARMOR_EQUIP_LEATHER);

    /**
     * The tank's default gas component is EMPTY_TANK, so a fresh stack reads 1 atm until it is
     * filled; it equips to the chest and, like the wearables, takes no durability damage when the
     * wearer is hurt.
     */
    public static final DeferredItem<ScubaTankItem> SCUBA_TANK = ITEMS.registerItem("scuba_tank", ScubaTankItem::new,
        () -> new Item.Properties().stacksTo(1)
            .component(CoreEnvironment.BREATHING_GAS, EMPTY_TANK)
            .component(DataComponents.EQUIPPABLE,
                Equippable.builder(EquipmentSlot.CHEST).setEquipSound(SoundEvents.ARMOR_EQUIP_IRON).setAsset(TANK_ASSET)
                    .setDamageOnHurt(false).build()));
    public static final DeferredItem<HandPumpItem> HAND_PUMP = ITEMS.registerItem("hand_pump", HandPumpItem::new,
        () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<DiveComputerItem> DIVE_COMPUTER = ITEMS.registerItem(
        Instrument.DIVE_COMPUTER.id(), DiveComputerItem::new, () -> new Item.Properties().stacksTo(1));

    /**
     * The sync predicate sends the readout only to the player that holds it, and only once that
     * player has a network connection, so no client receives another diver's readout; a holder
     * without data gets DiveReadout.NONE.
     */
    public static final Supplier<AttachmentType<DiveReadout>> READOUT = ATTACHMENTS.register(
        "dive_readout", () -> AttachmentType.<DiveReadout>builder(() -> DiveReadout.NONE)
            .sync((holder, to) -> holder == to && to.connection != null, DiveReadout.STREAM_CODEC).build());
    /** Dive state; not synced to the client. */
    public static final Supplier<AttachmentType<DiveGear.State>> STATE = ATTACHMENTS.register(
        "dive_state", () -> AttachmentType.builder(DiveGear.State::new).build());

    /**
     * Creative tabs are mod-bus events and go on the bus passed in here, while breathing and
     * player ticks are game events and so go on NeoForge.EVENT_BUS.
     */
    public Diving(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(Diving::creativeTabs);
        BodyGear.register(DiveGear.INSTANCE);
        NeoForge.EVENT_BUS.addListener(DiveGear::breathe);
        NeoForge.EVENT_BUS.addListener(DiveGear::playerTick);
        DiveGameTests.install(modBus);
    }

    /** Registers one wearable piece: stacks to 1, equippable in {@code slot} with its asset. */
    private static DeferredItem<DiveGearItem> wearable(String name, DiveGearItem.Kind kind, EquipmentSlot slot,
                                                       ResourceKey<EquipmentAsset> asset, Holder<SoundEvent> sound) {
        // The properties are built in a supplier, so the Equippable is created only when the
        // register resolves the item, not at class init.
        return ITEMS.registerItem(name, properties -> new DiveGearItem(kind, properties),
            () -> new Item.Properties().stacksTo(1).component(DataComponents.EQUIPPABLE,
                Equippable.builder(slot).setEquipSound(sound).setAsset(asset).setDamageOnHurt(false).build()));
    }

    /**
     * This list also fixes the creative tab order: mask, tank, wetsuit, drysuit, fins, computer,
     * pump.
     */
    public static List<DeferredItem<? extends Item>> items() {
        return List.of(DIVE_MASK, SCUBA_TANK, WETSUIT, DRYSUIT, FINS, DIVE_COMPUTER, HAND_PUMP);
    }

    /** A tank holding {@code mix} at {@code atm}. */
    public static ItemStack filledTank(GasMix mix, double atm) {
        // A fresh stack starts with EMPTY_TANK, which the set below replaces; atm is stored as
        // given, with no check against the rated pressure here.
        ItemStack tank = new ItemStack(SCUBA_TANK.get());
        tank.set(CoreEnvironment.BREATHING_GAS,
            new BreathingGas(mix.oxygen(), mix.helium(), atm, DiveGear.TANK_VOLUME_L, DiveGear.TANK_RATED_ATM));
        return tank;
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
            || event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            for (DeferredItem<? extends Item> item : items()) {
                event.accept(item.get());
                // The identity comparison works because items() returns the same static
                // DeferredItem instances; in both tabs, six pre-filled tanks at 200 atm are
                // inserted right after the empty tank.
                if (item == SCUBA_TANK) {
                    for (GasMix mix : List.of(GasMix.AIR, GasMix.EAN32, GasMix.EAN50, GasMix.OXYGEN,
                                              GasMix.TRIMIX_18_45, GasMix.HELIOX_10_90)) {
                        event.accept(filledTank(mix, 200.0));
                    }
                }
            }
        }
    }

    private static ResourceKey<EquipmentAsset> asset(String path) {
        // For example, "fins" yields the key melnevex_environment:fins under the equipment asset
        // root.
        return ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("melnevex_environment", path));
    }
}
