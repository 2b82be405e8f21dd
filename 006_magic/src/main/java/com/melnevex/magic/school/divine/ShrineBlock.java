package com.melnevex.magic.school.divine;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A shrine — one block per power, each taking its own offerings.
 *
 * <ul>
 *   <li>Right-click with an offering — offer it and gain standing with the power</li>
 *   <li>Right-click with a candle — hallow the shrine</li>
 *   <li>Shift-right-click — vow to this power</li>
 *   <li>Plain right-click — read your standing and the power's petition</li>
 * </ul>
 */
public final class ShrineBlock extends Block {

    /** Render-side twin of {@link Hallows} membership; lets the face bloom cheaply. */
    public static final BooleanProperty HALLOWED = BooleanProperty.create("hallowed");

    /**
     * Favour with this power needed for a vow to attune a player who has already practised the
     * school; compared with the value Favour.of returns.
     */
    public static final float ATTUNE_FAVOUR = 25.0F;

    private final Power power;

    public ShrineBlock(BlockBehaviour.Properties properties, Power power) {
        super(properties);
        this.power = power;
        registerDefaultState(stateDefinition.any().setValue(HALLOWED, false));
    }

    public Power power() {
        return power;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALLOWED);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything that is neither an offering nor a candle falls through to useWithoutItem, so
        // holding an unrelated item still shows status or vows.
        if (!(stack.is(power.offerings()) || stack.is(ItemTags.CANDLES))) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client only reports success so the hand swings; every change to favour, stacks and
        // hallows happens on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        Progression.met(sp, School.DIVINE);
        // Candles are checked first, so an item tagged both as a candle and as an offering always
        // hallows and is never offered.
        if (stack.is(ItemTags.CANDLES)) return hallow(server, pos, sp, stack) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        return offer(server, pos, sp, stack) > 0 ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        Progression.met(sp, School.DIVINE);
        if (sp.isShiftKeyDown()) vow(server, pos, sp);
        else sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine.status",
                Favour.standing(sp, power), Petitions.of(power).title(), Math.round(Petitions.of(power).cost())));
        return InteractionResult.SUCCESS;
    }

    // ▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰
    //  Offering
    //

    /**
     * Offer one of the power's offerings. During a rite hour the base gain is
     * doubled. The first successful offering marks the school as practised.
     *
     * @return the standing gained, or {@code 0} if nothing was taken.
     */
    public float offer(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack stack) {
        Progression.met(player, School.DIVINE);
        if (!stack.is(power.offerings())) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine.not_taken",
                    power.title(), Component.translatable(power.langKey() + ".offerings")));
            return 0;
        }
        Rites.Hour hour = Rites.at(level, pos);
        // Any rite hour other than NONE doubles the base gain: 1 becomes 2.
        float base = hour == Rites.Hour.NONE ? 1f : 2f;
        float gained = Favour.add(player, power, base, Favour.Source.OFFERING, Favour.witnessed(player));
        // A gain of zero or less means Favour.add took nothing, so the item is kept and the
        // PRACTISED mark is not granted.
        if (gained <= 0) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine.fill", power.title()));
            return 0;
        }
        // The stack shrinks only after a positive gain, so a full standing never eats an offering;
        // creative players keep theirs.
        if (!player.isCreative()) stack.shrink(1);
        // Guarded by the mark so the 100 practice points are granted once per player, not on every
        // offering.
        if (!Grimoire.of(player).has(School.DIVINE, Mark.PRACTISED)) {
            Progression.mark(player, School.DIVINE, Mark.PRACTISED);
            Progression.practise(player, School.DIVINE, 100.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.01);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 0.8f);
        player.sendOverlayMessage(Component.translatable(hour == Rites.Hour.NONE ? "message.melnevex_magic.shrine.offered"
                        : "message.melnevex_magic.shrine.offered_rite." + hour.id(),
                power.title(), String.format(Locale.ROOT, "%.1f", gained), Favour.standing(player, power)));
        return gained;
    }

    /**
     * Vow to this power, anchored at this shrine. A practised player whose
     * favour has reached {@link #ATTUNE_FAVOUR} becomes attuned here.
     */
    public void vow(ServerLevel level, BlockPos pos, ServerPlayer player) {
        Progression.met(player, School.DIVINE);
        // Read before Favour.vow runs, because the vow replaces the devotion and the earlier one
        // would be lost.
        boolean already = FavourState.of(player).devoted().filter(power::equals).isPresent();
        float cost = Favour.vow(player, power, GlobalPos.of(level.dimension(), pos.immutable()));
        // A repeat vow to the same power takes precedence over any cost shown; a cost above zero
        // means the vow moved from another power.
        Component line = already
                ? Component.translatable("message.melnevex_magic.shrine.vow_again", power.title())
                : cost > 0
                ? Component.translatable("message.melnevex_magic.shrine.vow_changed", power.title(), Math.round(cost))
                : Component.translatable("message.melnevex_magic.shrine.vowed", power.title());
        Grimoire book = Grimoire.of(player);
        // Attunement needs PRACTISED first, so a player who only vows, without ever offering,
        // cannot attune however high their favour.
        if (book.has(School.DIVINE, Mark.PRACTISED) && !book.has(School.DIVINE, Mark.ATTUNED)
                && Favour.of(player, power) >= ATTUNE_FAVOUR) {
            Progression.mark(player, School.DIVINE, Mark.ATTUNED);
            // The attuned message replaces whichever vow message was chosen above.
            line = Component.translatable("message.melnevex_magic.shrine.vow_attuned", power.title());
        }
        level.playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 0.4f, 1.4f);
        player.sendOverlayMessage(line);
    }

    // ▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰
    //   Hallowing
    //

    /**
     * Bless the shrine with a candle: spend 20 favour, take the candle and
     * record the hallowing. Requires at least the {@link Favour.Rung#KEPT kept}
     * rung. Renewing an already hallowed shrine is not held to the per-player
     * cap of two.
     *
     * @return {@code true} if the shrine was hallowed
     */
    public boolean hallow(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack candle) {
        String refusal = null;
        Hallows hallows = Hallows.get(level);
        // A shrine already in the store counts as a renewal and skips the per-player limit of two.
        boolean renewing = hallows.at(level, pos) != null;
        // Refusals are checked in this order so favour is spent only after both the rung and the
        // limit have passed; a refused hallowing never costs favour.
        if (Favour.disfavoured(player, power)
                || Favour.of(player, power) < Favour.Rung.KEPT.from()) refusal = "hallow_rung";
        else if (!renewing && Hallows.keptBy(level, player.getUUID()) >= 2)
            refusal = "hallow_most";
        else if (!Favour.spend(player, power, 20.0F)) refusal = "hallow_favour";
        if (refusal != null) {
            // Every refusal key gets the same arguments, the power title, cost 20 and limit 2, and
            // each message uses the ones it needs.
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine." + refusal,
                    power.title(), Math.round(20.0F), 2));
            return false;
        }
        if (!player.isCreative()) candle.shrink(1);
        hallows.hallow(level, pos, power, player.getUUID());
        // The block state is re-read rather than taken from a parameter, since the caller's state
        // is not passed in here.
        level.setBlock(pos, level.getBlockState(pos).setValue(HALLOWED, true), Block.UPDATE_ALL);
        // The first tick comes 24020 ticks later; after that, tick polls every 200 ticks until the
        // store no longer holds the shrine.
        level.scheduleTick(pos, this, 24020);
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.6f, 1.2f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine.hallowed",
                power.title(), 16));
        return true;
    }

    /**
     * Mirrors the hallows store into {@link #HALLOWED}, and keeps ticking only
     * while the shrine is still hallowed.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The store is the source of truth; HALLOWED only follows it, so an expiry or lift made
        // elsewhere shows up within one tick interval.
        boolean live = Hallows.get(level).at(level, pos) != null;
        if (state.getValue(HALLOWED) != live) level.setBlock(pos, state.setValue(HALLOWED, live), Block.UPDATE_ALL);
        // When the hallowing ends, no further tick is scheduled, so an unhallowed shrine costs
        // nothing.
        if (live) level.scheduleTick(pos, this, 200);
    }

    /**
     * Breaking a hallowed shrine lifts the hallowing at once; a breaker who is
     * not in creative takes a taboo entry with {@link Power#REST}.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel server) {
            Hallows hallows = Hallows.get(server);
            if (hallows.at(server, pos) != null) {
                // Lifted before super runs so the store never keeps an entry for a block that is
                // gone.
                hallows.lift(pos);
                if (player instanceof ServerPlayer sp && !sp.isCreative()) {
                    // The taboo is added to REST, not to this shrine's power, and is not
                    // witnessed.
                    Favour.add(sp, Power.REST, 20.0F, Favour.Source.TABOO, false);
                    sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.shrine.desecrated"));
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // ▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰▰
    //  Light and warmth
    //  a hallowed flame burns more often and adds drifting sparks
    //

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A hallowed shrine emits on one frame in 2, an ordinary one on one frame in 6.
        if (random.nextInt(state.getValue(HALLOWED) ? 2 : 6) != 0) return;
        level.addParticle(ParticleTypes.SMALL_FLAME,
                pos.getX() + 0.5, pos.getY() + 1.15, pos.getZ() + 0.5, 0, 0.005, 0);
        if (state.getValue(HALLOWED))
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + random.nextDouble(), pos.getY() + 1.2, pos.getZ() + random.nextDouble(),
                    0, 0.01, 0);
    }
}
