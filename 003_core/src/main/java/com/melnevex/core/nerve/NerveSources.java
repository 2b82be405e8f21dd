/*
 * Gathers, for one player on one collection, every active Nerve source. These come from light,
 * depth, biome, dimension, allies, hostile mobs targeting the player, a playing jukebox, a nearby
 * campfire, home and sleep, followed by add-on influences. collect also advances timers and
 * position fields on the passed NerveState. darkSince and aloneSince use Long.MIN_VALUE to mean
 * not started, and lastX/lastZ hold the previous position. Calls are therefore expected once per
 * collection with a non-decreasing tick count. The helpers for light, allies and respawn position
 * are exposed for reuse elsewhere in the package.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.light.SkyDarkness;
import com.melnevex.core.team.Teams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Gathers the player's Nerve sources from the world. Sources from add-ons arrive through
 *  {@link NerveInfluences}. */
public final class NerveSources {

    /**
     * These serve as source ids and, for environment sources, as the Origin id as well.
     */
    public static final Identifier DARKNESS = NerveKinds.id("darkness"), LIGHT = NerveKinds.id("light"), ABYSS = NerveKinds.id("abyss"), DEEP_DARK = NerveKinds.id("deep_dark"), PLACE = NerveKinds.id("place"), ALONE = NerveKinds.id("alone"), HUNTED = NerveKinds.id("hunted"), COMPANY = NerveKinds.id("company"), MUSIC = NerveKinds.id("music"), CAMPFIRE = NerveKinds.id("campfire"), HOME = NerveKinds.id("home"), SLEEP = NerveKinds.id("sleep");

    private NerveSources() {}

    /**
     * The list comes back in a fixed order: light or darkness, abyss, deep dark, place, company,
     * alone, hunted, music, campfire, home, sleep, then influences.
     */
    static List<NerveSource> collect(ServerPlayer player, NerveState state, long now) {
        ServerLevel level = player.level();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        List<NerveSource> out = new ArrayList<>();

        int light = light(player);
        if (light <= NerveMath.DARK_LIGHT) {
            // The dark timer starts on the first dark reading. The drain only joins once
            // DARK_GRACE_TICKS have passed: with darkSince 5000, it starts at tick 6200. A
            // darkness factor of 0.5 halves the rate to -0.5 per minute. A factor of zero or below
            // adds nothing, while the timer keeps running.
            if (state.darkSince == Long.MIN_VALUE) state.darkSince = now;
            float darkness = NerveInfluences.darknessFactor(player);
            if (now - state.darkSince >= NerveMath.DARK_GRACE_TICKS && darkness > 0) out.add(NerveSource.passive(DARKNESS, text("darkness", light), NerveMath.DARK * darkness, Origin.environment(DARKNESS, text("darkness", light), player)));
        } else {
            // Any reading above DARK_LIGHT restarts the grace. Brightness 4 to 9 resets the timer
            // but neither drains nor restores.
            state.darkSince = Long.MIN_VALUE;
            if (light >= NerveMath.LIT_LIGHT) out.add(NerveSource.restore(LIGHT, text("light", light), NerveMath.LIGHT, Origin.environment(LIGHT, text("light", light), player)));
        }

        Reading reading = Environment.read(level, eye);
        if (reading.altitudeM() <= NerveMath.ABYSS_ALTITUDE_M) {
            // The label names midnight or abyss by light zone and shows the altitude through
            // metres.
            Component label = text(reading.zone() == Reading.LightZone.MIDNIGHT ? "midnight" : "abyss", metres(reading.altitudeM()));
            out.add(NerveSource.passive(ABYSS, label, NerveMath.ABYSS, Origin.environment(ABYSS, label, player)));
        }

        // The biome is read at the feet, while light and altitude use the eye position.
        if (level.getBiome(player.blockPosition()).is(Biomes.DEEP_DARK)) {
            Component label = text("deep_dark");
            BlockPos feet = player.blockPosition();
            var biome = level.getBiome(feet);
            out.add(NerveSource.passive(DEEP_DARK, label, NerveMath.DEEP_DARK, Origin.biome(biome, feet, level)));
        }

        NerveInfluences.place(level.dimension().identifier()).ifPresent(place -> {
            Component label = Component.translatable(place.langKey());
            // passive forces the place rate negative, whatever sign the add-on gave.
            out.add(NerveSource.passive(PLACE, label, place.perMinute(), Origin.environment(PLACE, label, player)));
        });

        // Allies are gathered out to ALONE_RADIUS (32) and sorted nearest first. Company counts
        // only the nearest three within 16 blocks. An ally 20 blocks away gives no company but
        // still keeps the player from being alone.
        List<Entity> allies = allies(player, NerveMath.ALONE_RADIUS);
        int company = 0;
        for (Entity ally : allies) {
            if (company >= NerveMath.COMPANY_MAX || ally.distanceToSqr(player) > (double) NerveMath.COMPANY_RADIUS * NerveMath.COMPANY_RADIUS) continue;
            out.add(NerveSource.restore(COMPANY, text("company", ally.getDisplayName()), NerveMath.COMPANY, Origin.of(ally, player)));
            company++;
        }
        // Being alone needs no ally within 32 blocks and being far from home. Otherwise the timer
        // resets; once set, it drains after 6000 ticks.
        if (allies.isEmpty() && farFromHome(player)) {
            if (state.aloneSince == Long.MIN_VALUE) state.aloneSince = now;
            if (now - state.aloneSince >= NerveMath.ALONE_TICKS) out.add(NerveSource.passive(ALONE, text("alone"), NerveMath.ALONE, Origin.environment(ALONE, text("alone"), player)));
        } else state.aloneSince = Long.MIN_VALUE;

        AABB box = player.getBoundingBox().inflate(NerveMath.HUNTED_RADIUS);
        // Hunters are searched in a box, not a sphere. They must be alive, implement Enemy and
        // target this player. At most the two nearest drain.
        List<Mob> hunters = level.getEntitiesOfClass(Mob.class, box, mob -> mob.isAlive() && mob instanceof Enemy && mob.getTarget() == player);
        hunters.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(player)));
        for (int i = 0; i < Math.min(NerveMath.HUNTED_MAX, hunters.size()); i++) {
            Mob hunter = hunters.get(i);
            out.add(NerveSource.drain(HUNTED, text("hunted", hunter.getDisplayName()), NerveMath.HUNTED, Origin.of(hunter, player)));
        }

        BlockPos jukebox = music(level, player);
        if (jukebox != null) out.add(NerveSource.restore(MUSIC, text("music"), NerveMath.MUSIC, Origin.block(level.getBlockState(jukebox).getBlock(), jukebox, level)));

        /** The campfire only counts for a player standing still (horizontally) since the last collection. */
        boolean still = !Double.isNaN(state.lastX) && Math.hypot(player.getX() - state.lastX, player.getZ() - state.lastZ) <= NerveMath.STILL_BLOCKS;
        // The position is saved after the stillness test, so each call compares against the
        // previous one. While lastX is NaN, no campfire counts.
        state.lastX = player.getX();
        state.lastZ = player.getZ();
        BlockPos fire = still ? campfire(level, player.blockPosition()) : null;
        if (fire != null) out.add(NerveSource.restore(CAMPFIRE, text("campfire"), NerveMath.CAMPFIRE, Origin.block(level.getBlockState(fire).getBlock(), fire, level)));
        if (home(player, eye, light)) out.add(NerveSource.restore(HOME, text("home"), NerveMath.HOME, Origin.environment(HOME, text("home"), player)));
        // Sleep restores only once the player has slept long enough.
        if (player.isSleepingLongEnough()) out.add(NerveSource.restore(SLEEP, text("sleep"), NerveMath.SLEEP, Origin.environment(SLEEP, text("sleep"), player)));

        for (NerveInfluences.Influence influence : NerveInfluences.influences()) {
            // A RuntimeException from one influence is logged, and the remaining influences still
            // run. Any sources it added before throwing stay in the list.
            try {
                influence.collect(player, out::add);
            } catch (RuntimeException e) {
                MelneVexCore.LOGGER.warn("A Nerve influence failed for {}", player.getGameProfile().name(), e);
            }
        }
        return out;
    }

    /** The brightest of the raw light at the eyes (sky darkened through {@link SkyDarkness}) and any
     *  light-emitting block held in either hand. */
    public static int light(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        int world = level.getRawBrightness(eye, SkyDarkness.at(level, eye));
        // A light-emitting block held in either hand lifts the reading. A torch held in darkness
        // reads 14.
        return Math.max(world, Math.max(held(player.getItemInHand(InteractionHand.MAIN_HAND)), held(player.getItemInHand(InteractionHand.OFF_HAND))));
    }

    private static int held(ItemStack stack) {
        // Items that are not blocks give 0.
        return stack.getItem() instanceof BlockItem block ? block.getBlock().defaultBlockState().getLightEmission() : 0;
    }

    public static List<Entity> allies(ServerPlayer player, double radius) {
        ServerLevel level = player.level();
        Teams teams = Teams.get(level.getServer());
        AABB box = player.getBoundingBox().inflate(radius);
        // getEntities leaves out the player itself. The squared-distance test trims the box down
        // to a sphere of the given radius.
        List<Entity> out = new ArrayList<>(level.getEntities(player, box, entity -> entity.isAlive() && !entity.isSpectator() && entity.distanceToSqr(player) <= radius * radius && ally(player, entity, teams)));
        out.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)));
        return out;
    }

    private static boolean ally(ServerPlayer player, Entity other, Teams teams) {
        // Players are allies only through a shared team. Living pets count when their owner is
        // this player. Anything else is left to add-ons.
        if (other instanceof Player ally) return teams.shareTeam(player.getUUID(), ally.getUUID());
        if (other instanceof OwnableEntity pet && other instanceof LivingEntity) {
            var owner = pet.getOwnerReference();
            if (owner != null && owner.getUUID().equals(player.getUUID())) return true;
        }
        return NerveInfluences.extraAlly(player, other);
    }

    /** Whether the player is in another dimension than its respawn point, or farther than
     *  {@link NerveMath#FAR_FROM_HOME} blocks from it. */
    static boolean farFromHome(ServerPlayer player) {
        GlobalPos home = homePos(player);
        // With a radius of 512, the squared limit is 262144. Being in any other dimension counts
        // as far regardless of distance.
        return !home.dimension().equals(player.level().dimension()) || home.pos().distToCenterSqr(player.position()) > (double) NerveMath.FAR_FROM_HOME * NerveMath.FAR_FROM_HOME;
    }

    /** Where the player would respawn: its own respawn point, else the world spawn. */
    static GlobalPos homePos(ServerPlayer player) {
        var config = player.getRespawnConfig();
        // With no personal respawn point, the server's world spawn is used.
        return config != null ? config.respawnData().globalPos() : player.level().getServer().getRespawnData().globalPos();
    }

    /** Lit enough, near the player's own respawn point in the same dimension, and under a roof. */
    private static boolean home(ServerPlayer player, BlockPos eye, int light) {
        var config = player.getRespawnConfig();
        // Unlike homePos, this requires the player's own respawn point, so the world spawn never
        // counts as home. The brightness must also be at least HOME_LIGHT.
        if (config == null || light < NerveMath.HOME_LIGHT) return false;
        GlobalPos home = config.respawnData().globalPos();
        if (!home.dimension().equals(player.level().dimension())) return false;
        if (home.pos().distToCenterSqr(player.position()) > (double) NerveMath.HOME_RADIUS * NerveMath.HOME_RADIUS) return false;
        // Seeing sky from the eye position means the player is not under a roof.
        return !player.level().canSeeSky(eye);
    }

    /** The first lit campfire in a loaded block around the feet. */
    static @Nullable BlockPos campfire(ServerLevel level, BlockPos feet) {
        int radius = NerveMath.CAMPFIRE_RADIUS;
        // This scans 7×5×7 = 245 positions and returns the first lit campfire in iteration order,
        // not the nearest. immutable() matters because betweenClosed reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-radius, -2, -radius), feet.offset(radius, 2, radius))) {
            if (!level.isLoaded(pos) || !CampfireBlock.isLitCampfire(level.getBlockState(pos))) continue;
            return pos.immutable();
        }
        return null;
    }

    /** A playing jukebox within reach, searched in loaded chunks only. */
    static @Nullable BlockPos music(ServerLevel level, ServerPlayer player) {
        // radius holds the squared limit, 256.
        double radius = NerveMath.MUSIC_RADIUS * NerveMath.MUSIC_RADIUS;
        BlockPos feet = player.blockPosition();
        // The chunk range comes from shifting block coordinates by 4. With feet at x = 20, it
        // spans chunks 0 through 2.
        for (int x = (feet.getX() - NerveMath.MUSIC_RADIUS) >> 4; x <= (feet.getX() + NerveMath.MUSIC_RADIUS) >> 4; x++)
            for (int z = (feet.getZ() - NerveMath.MUSIC_RADIUS) >> 4; z <= (feet.getZ() + NerveMath.MUSIC_RADIUS) >> 4; z++) {
                // getChunkNow gives null for chunks that are not loaded, and those are skipped
                // without loading them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                // The first playing jukebox found within 16 blocks wins, not the nearest.
                for (BlockEntity be : chunk.getBlockEntities().values()) if (be instanceof JukeboxBlockEntity jukebox && jukebox.getSongPlayer().isPlaying() && be.getBlockPos().distToCenterSqr(player.position()) <= radius) return be.getBlockPos();
            }
        return null;
    }

    /**
     * Every source label key shares this prefix, with the arguments passed through to the
     * translation.
     */
    static Component text(String key, Object... args) {
        return Component.translatable("nerve.melnevex_core.source." + key, args);
    }

    private static String metres(double altitude) {
        // The altitude is rounded and grouped: -1234.6 becomes "−1,235 m", with the hyphen swapped
        // for a minus sign.
        return (String.format(Locale.ROOT, "%,d m", Math.round(altitude))).replace('-', '−');
    }
}
