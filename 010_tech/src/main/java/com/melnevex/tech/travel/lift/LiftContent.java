/*
 * Registers the rope lift's blocks, their items and two block entity types in the "melnevex_tech"
 * namespace, and defines the three blocks a player works the lift with. Static initialisation
 * fills the deferred registers in field order. The constructor then hands all three registers to
 * the mod event bus, and only after that do the suppliers run and the holders resolve. The brake
 * keeps its state in a block-state flag, the crank looks for a pulley next to it and asks that
 * pulley's entity to wind, and the counterweight opens a chest screen over its entity's items. Of
 * the five blocks, only the car part gets no item and no creative-tab entry.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.core.CoreCreativeTabs;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The rope lift: the pulley head, its crank, brake and counterweight, and the car part models. */
@Mod("melnevex_tech")
public final class LiftContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * The properties supplier runs only when the register fires. strength(2.5f) sets both break
     * time and blast resistance to 2.5.
     */
    public static final DeferredBlock<LiftHeadBlock> PULLEY = BLOCKS.registerBlock("lift_pulley",
            LiftHeadBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5f)
                    .sound(SoundType.WOOD));
    public static final DeferredBlock<Crank> CRANK = BLOCKS.registerBlock("lift_crank",
            Crank::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f)
                    .sound(SoundType.WOOD));
    public static final DeferredBlock<Brake> BRAKE = BLOCKS.registerBlock("lift_brake",
            Brake::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f)
                    .sound(SoundType.WOOD));
    /**
     * No sound is set, so the counterweight keeps the default sound of BlockBehaviour.Properties,
     * unlike the three wooden blocks.
     */
    public static final DeferredBlock<Counterweight> COUNTERWEIGHT = BLOCKS.registerBlock("lift_counterweight",
            Counterweight::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0f));
    /** Model-only: never placed, has no item. */
    public static final DeferredBlock<LiftCarPartBlock> CAR_PART = BLOCKS.registerBlock("lift_car_part",
            LiftCarPartBlock::new, () -> BlockBehaviour.Properties.of().noOcclusion().noLootTable());

    static {
        // This block runs after the block fields above are assigned, so each DeferredBlock passed
        // in is already set. The car part is not among them, so it has no item.
        ITEMS.registerSimpleBlockItem(PULLEY);
        ITEMS.registerSimpleBlockItem(CRANK);
        ITEMS.registerSimpleBlockItem(BRAKE);
        ITEMS.registerSimpleBlockItem(COUNTERWEIGHT);
    }

    /**
     * Only the pulley block may host this type. PULLEY.get() sits inside the supplier, so it is
     * read when block entity types are registered, not at class load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LiftHeadBlockEntity>> HEAD_ENTITY =
            BLOCK_ENTITIES.register("lift_pulley", () -> new BlockEntityType<>(LiftHeadBlockEntity::new, PULLEY.get()));
    /**
     * Same pattern for the counterweight: its entities are valid only on the COUNTERWEIGHT block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CounterweightBlockEntity>> COUNTERWEIGHT_ENTITY =
            BLOCK_ENTITIES.register("lift_counterweight",
                    () -> new BlockEntityType<>(CounterweightBlockEntity::new, COUNTERWEIGHT.get()));

    public LiftContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(LiftContent::creative);
    }

    /**
     * Called once for each creative tab being built. The four items are added in the order
     * accepted, and the car part is never offered.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The early return keeps the items out of every tab but the Melnevex one.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(PULLEY.get());
        event.accept(CRANK.get());
        event.accept(BRAKE.get());
        event.accept(COUNTERWEIGHT.get());
    }

    /** The brake: holds the rope until used, then lets it run until used again. */
    public static final class Brake extends Block {
        /**
         * False means the brake holds the rope; true means it lets the rope run.
         */
        public static final BooleanProperty RELEASED = BooleanProperty.create("released");

        public Brake(BlockBehaviour.Properties properties) {
            super(properties);
            // A fresh brake starts engaged: RELEASED stays false until the first use.
            registerDefaultState(stateDefinition.any().setValue(RELEASED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(RELEASED);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // Nothing changes on the client, which only answers SUCCESS. The server makes the
            // change, and it reaches clients as a block update.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Each use flips the flag: a holding brake (false) becomes released (true), and the
            // next use sets it back to false.
            boolean released = !state.getValue(RELEASED);
            // Flag 3 both notifies neighbours and sends the new state to clients.
            level.setBlock(pos, state.setValue(RELEASED, released), 3);
            // The message names the state just entered: released true shows brake_off, false shows
            // brake_on.
            player.sendOverlayMessage(Component.translatable(released
                    ? "message.melnevex_tech.lift.brake_off" : "message.melnevex_tech.lift.brake_on"));
            return InteractionResult.SUCCESS_SERVER;
        }
    }

    /** The crank: each use winds the held car a little way up. */
    public static final class Crank extends Block {
        public Crank(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // crank() needs a ServerLevel, so the client answers SUCCESS at once and leaves the
            // outcome to the server.
            if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
            // beside() checks the crank's five neighbours other than the one above it, so a crank
            // beside or on top of the pulley is found. It returns the first pulley entity met in
            // Direction order.
            LiftHeadBlockEntity head = LiftHeadBlock.beside(level, pos);
            // The || short-circuits, so crank() runs only when a pulley was found. A false result
            // from it is reported like no pulley at all: idle message and FAIL.
            if (head == null || !head.crank(server)) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.lift.crank_idle"));
                return InteractionResult.FAIL;
            }
            return InteractionResult.SUCCESS_SERVER;
        }
    }

    /** The counterweight box: opened like a chest, its load pulls against the car. */
    public static final class Counterweight extends BaseEntityBlock {
        /**
         * One shared codec rebuilds the block from its properties alone, since the block carries
         * no other fields.
         */
        public static final MapCodec<Counterweight> CODEC = simpleCodec(Counterweight::new);

        public Counterweight(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<Counterweight> codec() {
            return CODEC;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Each placed counterweight gets its own entity, which owns the items shown in its
            // screen.
            return new CounterweightBlockEntity(pos, state);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // The menu opens only on the server; the client just answers SUCCESS.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // If the entity is missing or of another type, no screen opens, but the use still
            // reports success.
            if (level.getBlockEntity(pos) instanceof CounterweightBlockEntity weight) {
                // ChestMenu.threeRows lays 27 slots over weight.items(), so that container must
                // hold at least 27 stacks. The title is the block's own translated name.
                player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> ChestMenu.threeRows(id, inventory, weight.items()),
                        Component.translatable("block.melnevex_tech.lift_counterweight")));
            }
            return InteractionResult.SUCCESS_SERVER;
        }
    }
}
