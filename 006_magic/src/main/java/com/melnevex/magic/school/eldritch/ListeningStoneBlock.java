package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.light.SkyDarkness;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The listening stone: Eldritch's practice block.
 *
 * <p>It grows Insight only in dim light, faster where it is deep dark
 * (the Deep Dark biome, a midnight zone, far below, or near sculk) and
 * faster still near an Ancient City. Opening it can make it listen back.
 */
public final class ListeningStoneBlock extends PracticeBlock {

    /** Nerve source id for the stone listening back. */
    public static final Identifier LISTENED_BACK =
            Identifier.fromNamespaceAndPath("melnevex_magic", "listened_back");

    public ListeningStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.ELDRITCH;
    }

    @Override
    public Item reagent() {
        return EldritchContent.INSIGHT_SHARD.get();
    }

    /**
     * Grows Insight, dark-weighted; nothing above light level 4.
     */
    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        int light = light(level, pos);
        // Light 5 and above grows nothing, so the rate table only ever sees light 0 to 4; why()
        // must keep the same cut-off so the message matches the rate.
        if (light > 4) return 0.0;
        return EldritchRules.stoneRate(light, deep(level, pos), ancientCity(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        int light = light(level, pos);
        // The same limit as rate(); a lit stone reports the light level instead of a rate.
        if (light > 4) {
            return say("listening.lit", light, reagentName());
        }
        boolean ancient = ancientCity(level, pos);
        boolean deep = deep(level, pos);
        // Ancient City wins over deep, and deep over plain dark, matching the flags stoneRate is
        // given.
        String key = ancient ? "listening.ancient"
                : deep ? "listening.deep" : "listening.dark";
        return say(key, perMinute(EldritchRules.stoneRate(light, deep, ancient)), reagentName());
    }

    /**
     * The brightest light seen by any of the six loaded neighbouring
     * blocks, with sky darkness taken into account.
     */
    public static int light(Level level, BlockPos pos) {
        // Starts at 0, so a stone with no loaded neighbours counts as fully dark and can still
        // grow.
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos p = pos.relative(d);
            // Unloaded neighbours are skipped rather than read, so no chunk is loaded just to
            // measure light.
            if (level.isLoaded(p)) {
                // The stone's own block is never measured, since a solid block reads as dark; only
                // the faces it shows count.
                best = Math.max(best, level.getRawBrightness(p, SkyDarkness.at(level, p)));
            }
        }
        return best;
    }

    /** Deep dark: the Deep Dark biome, a midnight zone, 1000 m down, or sculk nearby. */
    public static boolean deep(ServerLevel level, BlockPos pos) {
        // Checks run cheapest first: the biome, then the environment reading, and the 13x13x13
        // block scan last.
        if (level.getBiome(pos).is(Biomes.DEEP_DARK)) return true;
        Reading reading = Environment.read(level, pos);
        if (reading.zone() == Reading.LightZone.MIDNIGHT
                || reading.altitudeM() <= -1000) {
            return true;
        }
        return near(level, pos,
                s -> s.is(Blocks.SCULK) || s.is(Blocks.SCULK_VEIN)
                        || s.is(Blocks.SCULK_SENSOR) || s.is(Blocks.SCULK_SHRIEKER)
                        || s.is(Blocks.SCULK_CATALYST));
    }

    /** Reinforced deepslate nearby marks an Ancient City. */
    public static boolean ancientCity(ServerLevel level, BlockPos pos) {
        return near(level, pos, s -> s.is(Blocks.REINFORCED_DEEPSLATE));
    }

    /** Whether any loaded block within a 6-block cube matches. */
    private static boolean near(ServerLevel level, BlockPos centre,
                                Predicate<BlockState> what) {
        // Radius 6 means a 13x13x13 cube, 2197 blocks, walked each time deep() or ancientCity() is
        // called.
        final int r = 6;
        for (BlockPos p : BlockPos.betweenClosed(
                centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            // Unloaded blocks are skipped so the scan never forces chunks to load.
            if (!level.isLoaded(p)) continue;
            if (what.test(level.getBlockState(p))) return true;
        }
        return false;
    }

    /**
     * Plain right-click. Opening a stone that held something may make it
     * listen back.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The stored amount is read before super, because the parent use can empty the stone.
        int before = level.getBlockEntity(pos) instanceof PracticeBlockEntity practice
                ? practice.stored() : 0;
        InteractionResult result = super.useWithoutItem(state, level, pos, player, hit);
        // Only a non-sneaking use on a stone that had something stored answers back.
        if (level instanceof ServerLevel server
                && player instanceof ServerPlayer sp
                && !sp.isShiftKeyDown() && before > 0) {
            // Runs after super, so the stone has already been opened when it answers.
            listensBack(server, pos, sp);
        }
        return result;
    }

    /**
     * If Insight hears the player, the stone listens back: a Sight nerve
     * charge, a short Watched mark, a sound and a message.
     */
    static void listensBack(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Nothing at all happens unless Insight hears the player; there is no charge, mark, sound
        // or message.
        if (!Insight.hear(player)) return;
        Component label = Component.translatable(
                "nerve.melnevex_magic.source.listened_back");
        Origin origin = Origin.block(level.getBlockState(pos).getBlock(), pos, level);
        Nerve.sight(player, LISTENED_BACK, 5.0F, label, origin);
        // A stage 1 Watched mark lasting 1200 ticks, one minute at 20 ticks a second.
        Watching.watch(player, 1, 1200, origin);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 0.9F, 0.5F);
        player.sendSystemMessage(Component.translatable(
                "message.melnevex_magic.eldritch.listens_back"));
    }

    /**
     * Using an amethyst shard on the stone sets down one Insight as a shard.
     */
    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level,
                                                   BlockPos pos, ServerPlayer player,
                                                   PracticeBlockEntity be) {
        if (!stack.is(Items.AMETHYST_SHARD)) return null;
        setDown(level, pos, player, stack);
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns false and spends nothing if the player has no Insight; the shard in hand is kept.
     */
    public static boolean setDown(ServerLevel level, BlockPos pos, ServerPlayer player,
                                  ItemStack stack) {
        // Marks the school as met even when there is no Insight to set down.
        Progression.met(player, School.ELDRITCH);
        if (Insight.get(player) <= 0) {
            player.sendOverlayMessage(
                    Component.translatable("message.melnevex_magic.eldritch.set_down.none"));
            return false;
        }
        Insight.add(player, -1);
        // Creative players keep their amethyst shard but still spend the Insight.
        if (!player.isCreative()) stack.shrink(1);
        // Hand back an Insight shard; drop it if the inventory is full.
        ItemStack shard = new ItemStack(EldritchContent.INSIGHT_SHARD.get());
        if (!player.getInventory().add(shard)) {
            player.spawnAtLocation(level, shard);
        }
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.7F, 0.7F);
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.eldritch.set_down",
                Insight.get(player)));
        return true;
    }

    /**
     * Reverse-portal particles above a lit stone, one tick in four.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Draws for one call in four on average, and only while the stone is lit.
        if (!state.getValue(LIT) || random.nextInt(4) != 0) return;
        level.addParticle(ParticleTypes.REVERSE_PORTAL,
                pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.6,
                pos.getY() + 1.05,
                pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.6,
                0.0, 0.01, 0.0);
    }
}
