package com.melnevex.environment.body;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.Resistances;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Gathers the raw facts the physiology runs on from the player's {@link Reading}, worn gear,
 * surroundings and activity.
 */
public final class BodyInputs {

    /** Blocks the warmth check counts as heat sources; unlit ones are skipped. */
    public static final TagKey<Block> HEAT_SOURCES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melnevex_environment", "heat_sources"));

    private BodyInputs() {}

    /** @param now the current game tick (drives the activity window). */
    public static Inputs of(ServerPlayer player, Reading env, Body body, long now) {
        ServerLevel level = player.level();
        boolean immersed = env.underwater();

        // gear: the first one that supplies a gas wins; insulation multiplies, floor shifts add up
        BodyGear.Gas gear = null;
        double insulation = 1.0;
        double floorShift = 0.0;
        for (BodyGear g : BodyGear.all()) {
            if (gear == null) {
                // Only the first non-null gas is taken; later gear can still add insulation and
                // floor shift.
                gear = g.gas(player, env);
            }
            // Values below 1 are clamped to 1, so gear can only add insulation and never remove
            // it.
            insulation *= Math.max(1.0, g.insulation(player, env));
            floorShift += Math.max(0.0, g.coldFloorShiftC(player));
        }

        boolean breathingAir;
        double o2;
        double helium = 0.0;
        if (gear != null) { // mixed breaths; helium is taken from the gear, not guessed
            breathingAir = true;
            o2 = gear.oxygen();
            helium = gear.helium();
        } else if (immersed) { // underwater without gear nothing is breathed
            breathingAir = false;
            // The oxygen fraction of normal air is kept only as a filler value; with breathingAir
            // false, nothing is inhaled.
            o2 = 0.2095;
        } else {
            breathingAir = true;
            // A zero-pressure reading gives 0 oxygen rather than dividing by zero. The fraction is
            // clamped to 0..1.
            o2 = env.pressureKpa() > 0 ? Math.clamp(env.oxygenKpa() / env.pressureKpa(), 0, 1) : 0;
        }

        // pressure: ambient, and underwater also the pressure at the surface above
        double pressureAtm = Math.max(0, env.pressureAtm());
        // Salt water is denser, so each atmosphere is reached in slightly fewer metres.
        double metersPerAtm = env.salt() ? 10.06 : 10.33;
        // Surface pressure is ambient pressure minus the water column, floored at 0.01 atm so
        // later ratios stay finite.
        double airAbove = immersed ? Math.max(0.01, pressureAtm - env.depthM() / metersPerAtm) : pressureAtm;

        // with only the feet in water, the water temperature is read at the feet
        BlockPos feet = player.blockPosition();
        boolean submergedBody = !immersed && level.getFluidState(feet).is(FluidTags.WATER);
        double sea = env.temperatureC();
        if (submergedBody) {
            Reading floor = Environment.read(level, feet);
            if (floor.underwater()) sea = floor.temperatureC();
        }
        // water the body touches
        boolean immersedBody = immersed || submergedBody;

        // There is no wind underwater or under any cover.
        double wind = immersed || env.coverM() > 0 ? 0 : windKmh(level, env.altitudeM());
        boolean rain = !immersedBody && level.isRainingAt(BlockPos.containing(player.getEyePosition()));
        double bodyTemp = body.coreC;
        // The heat-source scan is skipped in water and when it is already warm and the core is at
        // or above 36.95 °C, since warmth would change nothing there.
        double warmth = (immersedBody || (env.temperatureC() >= 20.0 && bodyTemp >= 36.95))
                ? 0 : warmth(level, player);
        Physiology.Activity activity = activity(player, body, now);

        double thermalResist = Resistances.value(player, ResistKind.THERMAL);

        return new Inputs(breathingAir, pressureAtm, o2, helium, airAbove, metersPerAtm,
                env.altitudeM(), immersedBody, sea, env.temperatureC(), wind,
                rain, warmth, humidity(level, player, env), activity, thermalResist, floorShift,
                insulation);
    }

    /** Exposed wind: 10 km/h at sea level, 10 more per 500 m, gusts in rain and storm, at most 60. */
    static double windKmh(ServerLevel level, double altitudeM) {
        // Negative altitudes add nothing. At 1000 m in a thunderstorm this gives 10 + 20 + 15 = 45
        // km/h.
        double wind = 10.0 + 10.0 * Math.max(0, altitudeM) / 500.0;
        if (level.isThundering()) {
            wind += 15;
        } else if (level.isRaining()) {
            wind += 5;
        }
        return Math.min(60, wind);
    }

    /** Relative humidity in percent: 100 underwater, 60 under deep cover, otherwise 20–90 from
     *  the biome's downfall and at least 85 while it rains there. */
    static double humidity(ServerLevel level, ServerPlayer player, Reading env) {
        if (env.underwater()) {
            return 100.0;
        }
        if (env.coverM() >= 16) {
            return 60.0; // deep underground
        }
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        Biome biome = level.getBiome(eyes).value();
        // Downfall is clamped to 0..1, so humidity stays in 20..90: a downfall of 0.5 gives 55%.
        double rh = 20.0f + 70.0f * Math.clamp(biome.getModifiedClimateSettings().downfall(), 0.0f, 1.0f);
        if (level.isRaining() && biome.hasPrecipitation()) {
            rh = Math.max(rh, 85.0);
        }
        return rh;
    }

    /** Closest lit heat block nearby, as 1 within 1.5 blocks fading to 0 at 4.5. */
    static double warmth(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.blockPosition();
        double cx = player.getX(), cy = player.getY() + 0.9, cz = player.getZ();
        double best = 0;
        // Scans a 7×5×7 box from one block below the feet to three above.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-3, -1, -3), origin.offset(3, 3, 3))) {
            BlockState state = level.getBlockState(p);
            if (!state.is(HEAT_SOURCES)) continue;
            if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) continue;
            double dist = Math.sqrt(p.distToCenterSqr(cx, cy, cz));
            // Distance 1.5 or less gives 1, 3.0 gives 0.5, and 4.5 or more gives 0. The loop stops
            // early once it reaches full warmth.
            best = Math.max(best, Math.clamp(1.0 - (dist - 1.5) / 3.0, 0.0, 1.0));
            if (best >= 1.0) break;
        }
        return best;
    }

    /** Activity from horizontal movement, sprinting, swimming and recent labour; also sets the
     *  body's exertion. */
    static Physiology.Activity activity(ServerPlayer player, Body body, long now) {
        double x = player.getX(), z = player.getZ();
        // On the first call no previous position exists, so speed counts as 0 instead of the
        // distance from the origin.
        double speed = body.hasPos ? Math.sqrt((x - body.lastX) * (x - body.lastX)
                + (z - body.lastZ) * (z - body.lastZ)) : 0;
        body.lastX = x;
        body.lastZ = z;
        body.hasPos = true;
        speed = Math.min(speed, 20.0); // caps the distance counted, so jumps in position stay bounded

        // Labour keeps the player at hard activity for 40 ticks after the last break, mine or
        // attack.
        boolean labour = now - body.lastExertTick < EXERTION_TICKS;
        // There is a baseline of 0.02 even at rest. Sprinting at speed 5 with recent labour gives
        // 0.02 + 0.5 + 0.1 = 0.62.
        body.exertion = 0.02 + (player.isSprinting() ? 0.1 * speed : 0)
                + (player.isSwimming() ? 0.01 * speed : 0) + (labour ? 0.1 : 0);

        if (player.isSprinting() || player.isSwimming() || labour) {
            return Physiology.Activity.HARD;
        }
        return speed > 1.0 ? Physiology.Activity.WALK : Physiology.Activity.REST;
    }

    /** How long (ticks) a labour act keeps the player at hard activity. */
    static final int EXERTION_TICKS = 40;

    /** Breaking a block counts as labour. */
    static void onBreak(BreakBlockEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) exerted(player);
    }

    /** Mining counts as labour as well. May fire per tick while held — exertion is a timestamp
     *  write, not an accumulation, so repetition is harmless. */
    static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (event.getEntity() instanceof ServerPlayer player) exerted(player);
    }

    /** Fighting counts as labour. */
    static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) exerted(player);
    }

    private static void exerted(ServerPlayer player) {
        // Players without body data are ignored and nothing is created for them.
        Body body = player.getExistingDataOrNull(BodySystem.BODY.get());
        // The write uses level game time, so it lines up with the now passed to activity.
        if (body != null) body.lastExertTick = player.level().getGameTime();
    }
}
