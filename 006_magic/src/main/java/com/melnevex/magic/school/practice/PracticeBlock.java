package com.melnevex.magic.school.practice;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A school's practice block: it makes the school's reagent at {@link #rate} reagents a minute
 * while its conditions hold, lit while it works. Using it hands over what it made (or says why
 * it is idle); an item in hand first goes to {@link #useExtra}.
 */
public abstract class PracticeBlock extends Block implements EntityBlock {

    /** Lit while the block is making its reagent. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected PracticeBlock(Properties properties) {
        super(properties);
        // Every practice block starts unlit. The first second with work turns LIT on.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    /** The school this block practises. */
    public abstract School school();

    /** The reagent it makes. */
    public abstract Item reagent();

    /** Reagents a minute at this place right now; 0 when idle. Called once a second. */
    public abstract double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice);

    /** Why the block is working at its rate, or idle. */
    public abstract Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice);

    /**
     * A use with an item in hand; null passes on to the plain use.
     */
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
                                                   ServerPlayer player, PracticeBlockEntity practice) {
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be in the state definition before the constructor's setValue runs, or that call
        // throws.
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PracticeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                             BlockEntityType<T> type) {
        // Only the server makes reagents; the client just shows LIT.
        if (level.isClientSide() || type != ElementsContent.PRACTICE_ENTITY.get()) return null;
        return (lvl, pos, st, be) -> {
            // The ticker runs every tick but acts only when game time is a multiple of 20, once a
            // second. This is why rate is spread over 60 steps a minute.
            if (lvl instanceof ServerLevel server && be instanceof PracticeBlockEntity practice
                    && server.getGameTime() % 20L == 0L && st.getBlock() instanceof PracticeBlock block) {
                practice.tickSecond(server, pos, st, block);
            }
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof PracticeBlockEntity practice) {
            // useExtra gets the first say. A non-null result ends the use there, and the reagents
            // are not taken.
            InteractionResult extra = useExtra(stack, server, pos, sp, practice);
            if (extra != null) return extra;
        }
        // On the client, and whenever useExtra passes, the use goes on to useWithoutItem. So a
        // held item does not stop the player from collecting.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            // The client only reports success so the hand swings. The server does the work.
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof PracticeBlockEntity practice) {
            // Something made: hand it over. Nothing made, or sneaking: say why.
            if (sp.isShiftKeyDown() || practice.take(server, sp) == 0) {
                // take runs only when not sneaking, because the check short-circuits. A sneaking
                // player never collects and always gets the reason.
                sp.sendOverlayMessage(why(server, pos, practice));
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /** A practice message. */
    protected static MutableComponent say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.practice." + key, args);
    }

    /** A rate a minute, as text: "0.5", "2". */
    protected static String perMinute(double perMinute) {
        // Locale.ROOT keeps the decimal point a dot. %.2f always yields one, so only fraction
        // zeros are stripped. For example, 0.5 becomes "0.50", then "0.5"; 10 becomes "10.00",
        // then "10.", then "10"; 1/3 becomes "0.33".
        String s = String.format(Locale.ROOT, "%.2f", perMinute);
        // Trailing zeros go: 0.50 reads 0.5, 2.00 reads 2.
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** The reagent's name. */
    protected Component reagentName() {
        // getName takes a stack, so a fresh one-item stack stands in for the reagent.
        return reagent().getName(new ItemStack(reagent()));
    }
}
