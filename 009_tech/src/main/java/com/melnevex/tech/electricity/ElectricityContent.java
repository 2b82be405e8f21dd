/*
 * Registers the tech mod's electrical content (coal generator, copper wire block, battery bank,
 * their block entities, menus and two item data components) and connects its event handlers. The
 * constructor binds the deferred registers to the mod bus and adds mod-bus listeners for
 * capabilities, a client-to-server wire gauge payload and creative tab contents. Game-bus
 * listeners handle right-click wire placement, insulation and dyeing, plus chunk-load, tick and
 * shutdown hooks. The gauge chosen through the payload is stored on the held wire stack and read
 * again when a wire is placed.
 */
package com.melnevex.tech.electricity;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.CoreItems;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod loader constructs this class with the mod event bus; every DeferredRegister below stays
 * out of the game registries until the constructor binds it.
 */
@Mod("melnevex_tech")
public final class ElectricityContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /**
     * Light level follows the LIT block state: 7 while lit, 0 otherwise.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.registerBlock(
            "coal_generator",
            CoalGeneratorBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(CoalGeneratorBlock.LIT) ? 7 : 0)
    );
    public static final DeferredItem<BlockItem> COAL_GENERATOR_ITEM = ITEMS.registerSimpleBlockItem(COAL_GENERATOR);
    /**
     * No block item is registered for this block; it is placed only through placeWire when a
     * player uses the core mod's copper wire item.
     */
    public static final DeferredBlock<CopperWireBlock> COPPER_WIRE = BLOCKS.registerBlock(
            "copper_wire", CopperWireBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.4F).sound(SoundType.COPPER).noOcclusion()
    );
    /**
     * Block entity type valid only on the coal generator block; the supplier runs during
     * registration, when COAL_GENERATOR can already be resolved.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalGeneratorBlockEntity>> GENERATOR_ENTITY =
            BLOCK_ENTITIES.register("coal_generator", () -> new BlockEntityType<>(CoalGeneratorBlockEntity::new, COAL_GENERATOR.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> GENERATOR_MENU =
            MENUS.register("coal_generator", () -> IMenuTypeExtension.create(CoalGeneratorMenu::new));

    /**
     * Gauge tier carried by a copper wire stack; saved values outside 1–4 fail to decode, matching
     * the clamp in the payload handler, and every read here treats an absent value as 1.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> WIRE_GAUGE =
            COMPONENTS.registerComponentType("wire_gauge", builder -> builder
                    .persistent(Codec.intRange(1, 4))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> STORED_ENERGY =
            COMPONENTS.registerComponentType("stored_energy", builder -> builder
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));
    public static final DeferredBlock<BatteryBankBlock> BATTERY_BANK_1 = BLOCKS.registerBlock(
            "battery_bank_1",
            BatteryBankBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
    );
    /**
     * Uses BatteryBankItem rather than a simple block item; useBlockDescriptionPrefix makes the
     * item's name key follow the block's.
     */
    public static final DeferredItem<BatteryBankItem> BATTERY_BANK_1_ITEM = ITEMS.registerItem(
            "battery_bank_1",
            properties -> new BatteryBankItem(BATTERY_BANK_1.get(), properties),
            () -> new Item.Properties().useBlockDescriptionPrefix()
    );
    /**
     * Valid only on BATTERY_BANK_1, although the registry name is battery_bank rather than
     * battery_bank_1.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatteryBankBlockEntity>> BATTERY_BANK_ENTITY =
            BLOCK_ENTITIES.register("battery_bank", () -> new BlockEntityType<>(BatteryBankBlockEntity::new, BATTERY_BANK_1.get()));
    public static final DeferredHolder<MenuType<?>, MenuType<BatteryBankMenu>> BATTERY_BANK_MENU =
            MENUS.register("battery_bank", () -> IMenuTypeExtension.create(BatteryBankMenu::new));
    /**
     * Per-player state for gauge packets: the last accepted sequence number and the tickCount when
     * it was accepted. Weak keys let entries vanish with the Player object, so a new Player object
     * starts from the defaults.
     */
    private static final Map<Player, Integer> LAST_SEQUENCE = new WeakHashMap<>();
    private static final Map<Player, Integer> LAST_ACTION_TICK = new WeakHashMap<>();

    /**
     * Game-bus listeners go on NeoForge.EVENT_BUS because world and player events are not posted
     * on the mod bus.
     */
    public ElectricityContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(ElectricityContent::capabilities);
        bus.addListener(ElectricityContent::payloads);
        bus.addListener(ElectricityContent::creative);
        NeoForge.EVENT_BUS.addListener(ElectricityContent::placeWire);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onServerTick);
        NeoForge.EVENT_BUS.addListener(CopperWireChunkRefresh::onServerStopped);
    }

    /**
     * The block entity itself is returned for every side, with the side argument ignored; the
     * battery bank is exposed both as an electricity node and as a computer bus device.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, GENERATOR_ENTITY.get(), (entity, side) -> entity);
        event.registerBlockEntity(ElectricityCapabilities.NODE, BATTERY_BANK_ENTITY.get(), (entity, side) -> entity);
        event.registerBlockEntity(DeviceCapabilities.DEVICE, BATTERY_BANK_ENTITY.get(), (entity, side) -> entity);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Payload protocol version "1"; the handler runs on the server for packets sent by
        // clients.
        event.registrar("1").playToServer(WireGaugePayload.TYPE, WireGaugePayload.STREAM_CODEC, (payload, context) -> {
            Player player = context.player();
            ItemStack stack = player.getMainHandItem();
            // Acts only while the main hand holds the core copper wire item and the direction is
            // exactly +1 or -1; anything else is dropped silently.
            if (!stack.is(CoreItems.COPPER_WIRE.get()) || Math.abs(payload.direction()) != 1) return;
            int oldSequence = LAST_SEQUENCE.getOrDefault(player, Integer.MIN_VALUE);
            // The defaults let the first packet pass: any sequence above Integer.MIN_VALUE is
            // accepted, and tickCount minus MIN_VALUE/2 stays positive without overflowing for any
            // plausible tick count.
            int oldTick = LAST_ACTION_TICK.getOrDefault(player, Integer.MIN_VALUE / 2);
            // Ignore replayed packets and changes less than two ticks apart
            if (payload.sequence() <= oldSequence || player.tickCount - oldTick < 2) return;
            LAST_SEQUENCE.put(player, payload.sequence());
            LAST_ACTION_TICK.put(player, player.tickCount);
            int gauge = stack.getOrDefault(WIRE_GAUGE.get(), 1);
            // Clamped to tiers 1–4, so gauge 4 with direction +1 stays 4 and gauge 1 with -1 stays
            // 1, while the sequence and tick are still recorded above.
            gauge = Math.clamp(gauge + payload.direction(), 1, 4);
            stack.set(WIRE_GAUGE.get(), gauge);
            // Marks the inventory changed so the modified stack is synced; the overlay shows the
            // new tier and that tier's milliamp capacity from WireGauge.
            player.getInventory().setChanged();
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.wire_gauge", gauge, WireGauge.fromTier(gauge).capacityMilliamps));
        });
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Fills only the shared MELNEVEX tab from the core mod; the copper wire item is not added
        // here.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(COAL_GENERATOR_ITEM);
        event.accept(BATTERY_BANK_1_ITEM);
    }

    /**
     * Handles three right-click actions, checked in order: rubber on a bare wire insulates it, a
     * dye on an insulated wire recolours it, and the copper wire item places a wire block. Only
     * the ITEM_AFTER_BLOCK phase is handled, so the clicked block's own interaction runs first.
     */
    private static void placeWire(UseItemOnBlockEvent event) {
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) return;
        BlockState clickedState = event.getLevel().getBlockState(event.getPos());
        // Rubber is matched by registry id, so any item registered as melnevex_core:rubber
        // insulates a bare wire.
        if (clickedState.is(COPPER_WIRE.get())
                && BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).equals(Identifier.fromNamespaceAndPath("melnevex_core", "rubber"))) {
            // Already-insulated wire is left to normal handling, so rubber is not consumed.
            if (clickedState.getValue(CopperWireBlock.INSULATED)) return;
            if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(event.getPos(), event.getFace(), event.getItemStack())) return;
            // Both sides cancel with SUCCESS so the client also stops further use handling, but
            // only the server changes the block and takes one item, and it takes none from
            // creative players.
            if (!event.getLevel().isClientSide()) {
                event.getLevel().setBlockAndUpdate(event.getPos(), clickedState.setValue(CopperWireBlock.INSULATED, true));
                if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
            }
            event.cancelWithResult(InteractionResult.SUCCESS);
            return;
        }
        DyeColor dye = event.getItemStack().get(DataComponents.DYE);
        if (dye != null && clickedState.is(COPPER_WIRE.get())) {
            // Dyeing needs insulation and a different colour; using the same dye again returns
            // without consuming it.
            if (!clickedState.getValue(CopperWireBlock.INSULATED) || clickedState.getValue(CopperWireBlock.COLOR) == dye) return;
            if (event.getPlayer() != null && !event.getPlayer().mayUseItemAt(event.getPos(), event.getFace(), event.getItemStack())) return;
            if (!event.getLevel().isClientSide()) {
                event.getLevel().setBlockAndUpdate(event.getPos(), clickedState.setValue(CopperWireBlock.COLOR, dye));
                if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
                // Schedules a block tick on the wire one game tick after the recolour.
                event.getLevel().scheduleTick(event.getPos(), COPPER_WIRE.get(), 1);
            }
            event.cancelWithResult(InteractionResult.SUCCESS);
            return;
        }
        // Anything other than rubber on wire, dye on wire or the copper wire item falls through to
        // vanilla handling.
        if (!event.getItemStack().is(CoreItems.COPPER_WIRE.get())) return;
        // BlockPlaceContext picks the position: the clicked block if it is replaceable, otherwise
        // its neighbour on the clicked face.
        BlockPlaceContext context = new BlockPlaceContext(event.getUseOnContext());
        Level level = event.getLevel();
        BlockPos target = context.getClickedPos();
        BlockState placement = COPPER_WIRE.get().defaultBlockState()
                .setValue(CopperWireBlock.GAUGE, event.getItemStack().getOrDefault(WIRE_GAUGE.get(), 1));
        // Placement is abandoned, leaving vanilla handling to continue, when the spot is not
        // replaceable, lies outside the world border, cannot support the wire, or the player may
        // not build there.
        if (!context.canPlace() || !level.getWorldBorder().isWithinBounds(target) || !placement.canSurvive(level, target)
                || event.getPlayer() != null && !event.getPlayer().mayUseItemAt(target, context.getClickedFace(), event.getItemStack())) return;
        if (!level.isClientSide()) {
            // Flag 11 is Block.UPDATE_ALL_IMMEDIATE; if setBlock reports no change, nothing is
            // consumed and the event is not cancelled.
            if (!level.setBlock(target, placement, 11)) return;
            if (event.getPlayer() == null || !event.getPlayer().isCreative()) event.getItemStack().shrink(1);
            // Capabilities at the new wire position are invalidated so cached lookups there are
            // rebuilt.
            level.invalidateCapabilities(target);
        }
        event.cancelWithResult(InteractionResult.SUCCESS);
    }
}
