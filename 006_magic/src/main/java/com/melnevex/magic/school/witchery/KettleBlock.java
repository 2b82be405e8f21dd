/*
 * Block half of the kettle. The LIQUID blockstate property records what the pot shows and starts
 * at EMPTY, and each placed block gets a KettleBlockEntity. The block gives that entity a ticker
 * only on the server. It sends both item uses and empty-hand uses to the entity's use method, so
 * the server-side result decides every interaction, while the client side just answers SUCCESS.
 */
package com.melnevex.magic.school.witchery;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Kettle: a cauldron set over fire ({@link Kettles}). Its {@link KettleBlockEntity} does the
 * brewing; the block shows what is in the pot and hands every use to it.
 */
public final class KettleBlock extends Block implements EntityBlock {

    /** What the pot shows. */
    public enum Liquid implements StringRepresentable {
        /**
         * The serialized names of these constants are the values the liquid property can take in
         * block state data.
         */
        EMPTY, WATER, MILK, HONEY, BREW, MURKY;

        /** The liquid of a base; EMPTY for none. */
        public static Liquid of(Receipts.@Nullable Base base) {
            // No base shows as EMPTY; BREW and MURKY are never produced by this mapping.
            if (base == null) return EMPTY;
            // The switch has no default, so it compiles only while it names every Base constant; a
            // new base needs its own case here.
            return switch (base) {
                case WATER -> WATER;
                case MILK -> MILK;
                case HONEY -> HONEY;
            };
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps lowercasing the same under every system locale, so MILK always
            // becomes milk, even under a Turkish locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Liquid> LIQUID = EnumProperty.create("liquid", Liquid.class);

    public KettleBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIQUID, Liquid.EMPTY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIQUID);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KettleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                             BlockEntityType<T> type) {
        // Returning null means no ticker, so client-side kettles and block entities of any other
        // type never tick.
        if (level.isClientSide() || type != WitcheryContent.KETTLE_ENTITY.get()) return null;
        return (lvl, pos, st, be) -> {
            // The ticker is typed generically, so both kinds are checked again; only a server
            // level with a kettle entity reaches serverTick.
            if (lvl instanceof ServerLevel server && be instanceof KettleBlockEntity kettle) kettle.serverTick(server);
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // On the client, answer SUCCESS without touching the kettle; the server's call to use
        // decides what happens.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof KettleBlockEntity kettle) return kettle.use(server, sp, stack);
        // With no kettle entity at this position, TRY_WITH_EMPTY_HAND lets the game go on to
        // useWithoutItem.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // An empty hand reaches the same use method, with ItemStack.EMPTY as the held stack.
        if (level.getBlockEntity(pos) instanceof KettleBlockEntity kettle) return kettle.use(server, sp, ItemStack.EMPTY);
        return InteractionResult.PASS;
    }
}
