package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.body.Assessment;
import com.melnevex.environment.body.BodyGear;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.body.Inputs;
import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The diving kit as a {@link BodyGear}: tank supply, suit insulation, fins and the dive-computer
 * readout. Everything reads the live inventory.
 */
public final class DiveGear implements BodyGear {
    static final DiveGear INSTANCE = new DiveGear();

    // --- Numbers ---------------------------------------------------------------------------------

    /** Tank water volume, litres. */
    public static final double TANK_VOLUME_L = 12.0;

    /** Rated fill pressure, atm. */
    public static final double TANK_RATED_ATM = 200.0;

    /** Suit insulation multipliers: wetsuit modest, drysuit high. */
    public static final double WETSUIT_I = 3.0;
    /**
     * Set-and-forget multipliers: DRYSUIT_I is what suitInsulation returns; WETSUIT_I is shown
     * only in the tooltip, while the wetsuit's live value comes from the depth formula.
     */
    public static final double DRYSUIT_I = 8.0;
    /** Shift of the cold floor, °C, by suit. */
    public static final double WETSUIT_FLOOR_C = 3.0;
    /**
     * Added to the cold floor only by coldFloorShiftC, which reads the legs slot.
     */
    public static final double DRYSUIT_FLOOR_C = 10.0;

    /** Fins: swim-speed boost in a fluid, and a small land penalty. */
    public static final double FINS_SWIM = 0.6;
    /**
     * Applied as a negative ADD_MULTIPLIED_TOTAL on land, so 0.25 takes a quarter off the final
     * walking speed.
     */
    public static final double FINS_WALK = 0.25;

    /** Shallower than this a submerged swimmer is not diving (no dive is started). */
    public static final double DIVE_START_M = 1.2;

    /** Ticks at the surface before a dive ends; also the break after which a tank counts as new. */
    static final long DIVE_END_TICKS = 20 * 60;

    /** Ticks the regulator stays unusable after being knocked out. */
    static final long REGULATOR_OUT_TICKS = 100;

    /**
     * Fixed ids let playerTick find, update or remove its own modifier each tick without stacking
     * copies.
     */
    static final Identifier FINS_SWIM_ID = id("fins_swim");
    static final Identifier FINS_WALK_ID = id("fins_walk");

    private DiveGear() {}

    /** Per-player diver state, carried in the {@code Diving.STATE} attachment. */
    public static final class State {
        /** Set when {@code gas} supplied the tank this step; consumed by {@code afterStep}. */
        boolean supplying;
        /** Whether the player breathed from the tank in the last step. */
        boolean onTank;
        /** Game time the tank was last breathed from. */
        long lastOnTank = Long.MIN_VALUE;
        /** Tank pressure when breathing from it started — the base for the one-third warning. */
        double startAtm;
        /** Highest warning level already given. */
        int warned;
        /** Last beep time, to throttle the beeps. */
        long lastBeep = Long.MIN_VALUE;
        /** Game time until which the regulator can't be used. */
        long regulatorOutUntil = Long.MIN_VALUE;
        /** Dive accounting. */
        long startTick = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means "not set" for every tick field here; checks compare against it
         * before doing arithmetic.
         */
        long surfacedTick = Long.MIN_VALUE;
        double maxDepthM;
        long lastTick = Long.MIN_VALUE;
        /**
         * NaN until the first step, so the first ascent rate is not computed from a made-up
         * previous depth.
         */
        double lastDepthM = Double.NaN;
        double ascentMps;
        boolean aboveCeiling;
        /**
         * Only raised within a dive and reset to 0 when a new dive starts, so BROKE_CEILING lasts
         * for the rest of the dive.
         */
        double brokeAtM;

        public boolean onTank() {
            return onTank;
        }
    }

    public static State state(ServerPlayer player) {
        return player.getData(Diving.STATE);
    }

    // --- Gear queries ---------------------------------------------------------------------------

    /** The tank worn in the chest slot, or an empty stack. */
    public static ItemStack tank(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Any other chest item counts as no tank, so callers test isEmpty() rather than null.
        return chest.getItem() instanceof ScubaTankItem ? chest : ItemStack.EMPTY;
    }

    /** The loaded mix of the worn tank, or {@code null} without one. */
    @Nullable
    public static BreathingGas tankGas(Player player) {
        ItemStack tank = tank(player);
        return tank.isEmpty() ? null : tank.get(CoreEnvironment.BREATHING_GAS);
    }

    static boolean wears(Player player, EquipmentSlot slot, DiveGearItem.Kind kind) {
        // Pattern match and kind test together, so a plain item in the slot is simply false.
        return player.getItemBySlot(slot).getItem() instanceof DiveGearItem item && item.kind() == kind;
    }

    public static boolean carriesComputer(Player player) {
        return player.getMainHandItem().getItem() instanceof DiveComputerItem
            || player.getOffhandItem().getItem() instanceof DiveComputerItem
            || player.getInventory().contains(stack -> stack.getItem() instanceof DiveComputerItem);
    }

    // --- Body hooks -----------------------------------------------------------------------------

    /** Whether the tank is needed: always underwater, otherwise in air whose oxygen partial
     * pressure is below 16.212 kPa. */
    public static boolean needsTank(Reading reading) {
        // Underwater always needs the tank, whatever the oxygen reading says.
        if (reading.underwater()) return true; // nothing else breathes down there
        return reading.medium() == Reading.Medium.AIR
            && reading.oxygenKpa() < 16.212;
    }

    /** Insulation multiplier for the equipped suit (a wetsuit's shrinks with depth). */
    public static double suitInsulation(DiveGearItem.Kind kind, double ambientAtm) {
        return switch (kind) {
            // Insulation falls from 3 at 1 atm toward 1 at depth; at 4 atm it is 1 + 2/4 = 1.5.
            // Pressures below 1 atm are clamped so the value never goes above 3.
            case WETSUIT -> 1 + 2.0 / Math.max(1, ambientAtm);
            case DRYSUIT -> DRYSUIT_I;
            default -> 1;
        };
    }

    @Override
    public BodyGear.@Nullable Gas gas(ServerPlayer player, Reading reading) {
        State st = state(player);
        // Cleared first so any early return leaves afterStep seeing no supply this step.
        st.supplying = false;

        BreathingGas tank = tankGas(player);
        if (tank == null || !needsTank(reading)) return null;
        // Regulator knocked out: no supply until it can be used again.
        if (player.level().getGameTime() < st.regulatorOutUntil) return null;
        // Out of water the tank is only used when its oxygen beats the surrounding air's.
        if (!reading.underwater()
            && tank.oxygen() * reading.pressureAtm() <= reading.oxygenKpa() / 101.325 + 1e-6) {
            // Compares the tank's O₂ partial pressure in atm with the air's, converting kPa by
            // 101.325; the small epsilon means a tie counts as not better.
            return null;
        }
        // Nothing usable left at this pressure.
        if (tank.usableLitres(reading.pressureAtm()) <= 1e-6) return null;
        // The flag is the only hand-off to afterStep; gas must run before afterStep in the same
        // step for the draw to happen.
        st.supplying = true;
        return new BodyGear.Gas(tank.oxygen(), tank.helium());
    }

    @Override
    public double insulation(ServerPlayer player, Reading reading) {
        return player.getItemBySlot(EquipmentSlot.LEGS).getItem() instanceof DiveGearItem suit
            ? suitInsulation(suit.kind(), reading.pressureAtm()) : 1;
    }

    @Override
    public double coldFloorShiftC(ServerPlayer player) {
        // Both the suit kind and the legs slot decide the shift; a mask or fins worn on the legs
        // give 0.
        return player.getItemBySlot(EquipmentSlot.LEGS).getItem() instanceof DiveGearItem suit ? switch (suit.kind()) {
            case WETSUIT -> WETSUIT_FLOOR_C;
            case DRYSUIT -> DRYSUIT_FLOOR_C;
            default -> 0;
        } : 0;
    }

    // --- Dive bookkeeping -----------------------------------------------------------------------

    @Override
    public void afterStep(ServerPlayer player, Reading reading, Inputs in, Assessment assessment, double seconds) {
        State st = state(player);
        ServerLevel level = player.level();
        long now = level.getGameTime();
        ItemStack tank = tank(player);
        BreathingGas gas = tank.isEmpty() ? null : tank.get(CoreEnvironment.BREATHING_GAS);

        // --- The supply: draw the breath and show it ----------------------------------------------
        boolean breathed = st.supplying && gas != null;
        // Consumed at once, so a skipped gas call on the next step cannot leave a stale true
        // behind.
        st.supplying = false;
        if (breathed) {
            // A long break or a pressure above the start means a new or refilled tank:
            // reset the start pressure and the warnings.
            if (st.lastOnTank == Long.MIN_VALUE || now - st.lastOnTank > DIVE_END_TICKS
                || gas.pressureAtm() > st.startAtm) {
                // A higher pressure than the start means the tank was refilled or swapped, so the
                // one-third mark is measured from the new fill.
                st.startAtm = gas.pressureAtm();
                st.warned = 0;
            }
            st.lastOnTank = now;
            // Draw this step's breathing volume from the tank.
            gas = gas.breathe(GasMix.litresUsed(in.activity(), in.ambientAtm(), seconds));
            // The stack must be written back because BreathingGas is set as a component; without
            // this the draw would be lost.
            tank.set(CoreEnvironment.BREATHING_GAS, gas);
            // Exhaled bubbles, every fourth second per player.
            if (player.isEyeInFluid(FluidTags.WATER) && (now / 20 + player.getId()) % 4 == 0) {
                level.sendParticles(ParticleTypes.BUBBLE,
                    player.getX(), player.getEyeY() - 0.1, player.getZ(), 6, 0.15, 0.10, 0.15, 0.05);
            }
        }
        st.onTank = breathed;

        // Realistic mode: severe oxygen toxicity while out of air knocks the regulator out for a while.
        if (breathed && assessment.mode().realistic()
            && assessment.oxygenToxicity().atLeast(3)
            && player.getAirSupply() <= 0) {
            // Only sets the end time; gas and breathe both refuse supply until game time passes
            // it.
            st.regulatorOutUntil = now + REGULATOR_OUT_TICKS;
        }

        // --- Dive accounting ----------------------------------------------------------------------
        double depth = reading.underwater() ? Math.max(0, reading.depthM()) : 0;
        // Needs both immersion and 1.2 m depth to start or continue a dive. Surfacing counts only
        // below 0.5 m, so depths from 0.5 to 1.2 m neither extend nor end it.
        if (in.immersed() && depth >= DIVE_START_M) {
            if (st.startTick == Long.MIN_VALUE) { // start the dive
                st.startTick = now;
                st.maxDepthM = 0;
                st.brokeAtM = 0;
            }
            st.surfacedTick = Long.MIN_VALUE;
        } else if (st.startTick != Long.MIN_VALUE && depth < 0.5) {
            // The dive ends after DIVE_END_TICKS (1200 ticks, 60 s) continuously near the surface;
            // going deep again clears surfacedTick.
            if (st.surfacedTick == Long.MIN_VALUE) st.surfacedTick = now;
            else if (now - st.surfacedTick >= DIVE_END_TICKS) st.startTick = Long.MIN_VALUE; // dive over
        }
        if (st.startTick != Long.MIN_VALUE) st.maxDepthM = Math.max(st.maxDepthM, depth);

        // Ascent rate: smoothed, zero across gaps longer than 100 ticks.
        if (st.lastTick != Long.MIN_VALUE && now > st.lastTick && !Double.isNaN(st.lastDepthM)
            && now - st.lastTick <= 100) {
            // Positive when rising: 1 m shallower over 20 ticks gives 1 m/s, and the next line
            // halves toward it each step.
            double rate = (st.lastDepthM - depth) / ((now - st.lastTick) / 20.0);
            st.ascentMps = 0.5 * st.ascentMps + 0.5 * rate;
        } else st.ascentMps = 0;
        st.lastDepthM = depth;
        st.lastTick = now;

        // --- The readout --------------------------------------------------------------------------
        boolean computer = carriesComputer(player);
        // With neither a computer nor a tank, the readout falls back to NONE and the ceiling edge
        // is cleared, so a later dive can warn again.
        if (!computer && tank.isEmpty()) {
            st.aboveCeiling = false;
            publish(player, DiveReadout.NONE);
            return;
        }
        GasMix inUse = breathed ? GasMix.of(gas) : GasMix.AIR;
        double ambient = in.ambientAtm();

        int gasS = 0;
        int warning = 0;
        if (gas != null) {
            double minutes = gas.minutesLeft(ambient, GasMix.rmv(in.activity()));
            // Clamped near Integer.MAX_VALUE/2 so an unbounded minutesLeft cannot overflow the
            // int.
            gasS = (int) Math.min(1_073_741_823, Math.floor(minutes * 60));
            boolean usable = gas.usableLitres(ambient) > 1e-6;
            // Warnings count only while on the tank or when it is needed in water; otherwise the
            // level 0 reaches warn and re-arms it.
            if (breathed || (in.immersed() && needsTank(reading))) {
                // 3 empty, 2 under a minute left, 1 down to a third of the start pressure.
                warning = !usable ? 3
                    : gasS < 60 ? 2
                    : st.startAtm > 0 && gas.pressureAtm() <= st.startAtm / 3 ? 1
                    : 0;
            }
            warn(player, st, warning, gas, gasS, now);
        }

        int flags = (computer ? DiveReadout.COMPUTER : 0)
            | (gas != null ? DiveReadout.TANK : 0)
            | (breathed ? DiveReadout.ON_TANK : 0);
        float ceiling = 0;
        float safeAlt = Float.POSITIVE_INFINITY;
        int stop = 0;
        int noStop = 0;
        int toSurface = 0;
        if (computer) {
            Mode mode = assessment.mode();
            Tissues tissues = BodySystem.body(player).tissues();
            double surface = in.surfaceAtm();
            double perAtm = in.metresPerAtm();
            // Immersed: the full plan; otherwise only the current ceiling and safe altitude.
            DiveComputer.Plan plan = in.immersed()
                ? DiveComputer.plan(tissues, mode, depth, surface, perAtm, inUse.nitrogen(), inUse.helium())
                : new DiveComputer.Plan(
                    tissues.ceilingDepthM(mode.gfComputer(), surface, perAtm),
                    DiveComputer.stopM(tissues.ceilingDepthM(mode.gfComputer(), surface, perAtm)),
                    DiveComputer.MAX_S, 0,
                    tissues.safeAltitudeM(mode.gfComputer()));
            // Rounded so a tiny float change does not count as a new readout in publish.
            ceiling = round(plan.ceilingM(), 10);
            stop = (int) plan.stopM();
            noStop = plan.noStopS();
            toSurface = plan.toSurfaceS();
            // Floored to 10 m so the value changes less often.
            safeAlt = Double.isFinite(plan.safeAltitudeM())
                ? (float) (Math.floor(plan.safeAltitudeM() / 10) * 10)
                : Float.POSITIVE_INFINITY;

            // More than 0.3 m above the ceiling during a dive: flag, message on the rising edge, beep.
            boolean above = st.startTick != Long.MIN_VALUE
                && plan.ceilingM() > 0.3 && depth < plan.ceilingM() - 0.3;
            if (above) {
                flags |= DiveReadout.ABOVE_CEILING;
                // The message goes out only on entry above the ceiling; the beep below repeats,
                // throttled to 60 ticks.
                if (!st.aboveCeiling) { // rising edge
                    st.brokeAtM = Math.max(st.brokeAtM, plan.ceilingM());
                    player.sendOverlayMessage(Component.translatable(
                        "message.melnevex_environment.dive_computer.ceiling",
                        Units.metres(Math.ceil(plan.ceilingM())), Units.metres(plan.stopM())));
                }
                // The beep shares lastBeep with the tank alarm and the FAST beep, so these never
                // sound more than once per 60 ticks together.
                beep(player, st, now, 1.2F, 60); // throttled with the tank alarm
            }
            st.aboveCeiling = above;

            // Over 3 m/s of smoothed ascent, during a dive only.
            if (st.startTick != Long.MIN_VALUE && st.ascentMps > 3.0) {
                flags |= DiveReadout.FAST;
                beep(player, st, now, 1.8F, 60);
            }
            if (st.brokeAtM > 0) flags |= DiveReadout.BROKE_CEILING;
        }

        publish(player, new DiveReadout(flags,
            st.startTick,
            round(st.maxDepthM, 10),
            round(st.ascentMps, 10),
            ceiling,
            stop,
            noStop,
            toSurface,
            safeAlt,
            gas == null ? 0 : round(gas.pressureAtm(), 10),
            (float) inUse.oxygen(),
            (float) inUse.helium(),
            gasS,
            warning,
            round(st.brokeAtM, 10)));
    }

    /** Escalating tank warning: an overlay message and a beep each time the level rises. */
    private static void warn(ServerPlayer player, State st, int level, BreathingGas gas, int gasS, long now) {
        if (level <= st.warned) {
            // Only a drop back to 0 re-arms; falling from 3 to 1 stays silent until a rise above
            // the highest level.
            if (level == 0) st.warned = 0; // back to normal: later warnings may sound again
            return;
        }
        st.warned = level;
        String suffix = switch (level) {
            case 1 -> "third";
            case 2 -> "low";
            default -> "empty";
        };
        player.sendOverlayMessage(Component.translatable(
            "message.melnevex_environment.scuba_tank." + suffix,
            Units.atmospheres(gas.pressureAtm()), Math.max(0, gasS)));
        // Clearing lastBeep bypasses the shared throttle, and the gap of 0 lets a raised warning
        // always sound.
        st.lastBeep = Long.MIN_VALUE; // the new warning sounds at once
        beep(player, st, now, level >= 2 ? 0.9F : 1.4F, 0);
    }

    /** Note-block beep, skipped if the last one was less than {@code gap} ticks ago. */
    private static void beep(ServerPlayer player, State st, long now, float pitch, int gap) {
        if (st.lastBeep != Long.MIN_VALUE && now - st.lastBeep < gap) return;
        st.lastBeep = now;
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
            SoundEvents.NOTE_BLOCK_BIT, SoundSource.PLAYERS, 0.5F, pitch);
    }

    /** Sets the readout attachment only when it changed; a missing one counts as {@code NONE}. */
    private static void publish(ServerPlayer player, DiveReadout readout) {
        DiveReadout before = player.getExistingDataOrNull(Diving.READOUT.get());
        // Without an attachment, NONE is not written, so players who never used the kit get no
        // attachment.
        if (before == null ? readout.equals(DiveReadout.NONE) : before.equals(readout)) return;
        player.setData(Diving.READOUT, readout);
    }

    /**
     * Rounds to 1/per; with per 10, 3.14159 becomes 3.1.
     */
    private static float round(double v, double per) {
        return (float) (Math.round(v * per) / per);
    }

    // --- Events ---------------------------------------------------------------------------------

    /** Eyes in water with a tank on: the player can breathe from it, unless the regulator is
     * knocked out. */
    static void breathe(LivingBreatheEvent event) {
        if (event.canBreathe() || !(event.getEntity() instanceof ServerPlayer player)) return;
        BreathingGas gas = tankGas(player);
        // Checks the block at the eyes, not the immersion flag, matching when vanilla would drown.
        if (gas == null || !player.level().getFluidState(BlockPos.containing(player.getEyePosition())).is(FluidTags.WATER)) return;
        State st = player.getExistingDataOrNull(Diving.STATE.get());
        // A player with no STATE attachment has never been knocked out, so a null state allows
        // breathing.
        if (st != null && player.level().getGameTime() < st.regulatorOutUntil) return;
        // Only while the tank has usable gas at the current pressure (1 atm without a reading).
        Reading reading = player.getExistingData(EnvironmentContent.READING).orElse(null);
        double ambient = reading != null ? reading.pressureAtm() : 1.0;
        if (gas.usableLitres(ambient) > 1e-6) event.setCanBreathe(true);
    }

    /** Fins as movement attributes: faster swimming, slower walking on land. Transient modifiers,
     * set only on change. */
    static void playerTick(PlayerTickEvent.Post event) {
        var player = event.getEntity();
        // Spectators get no fin modifiers, so stale ones are removed when switching to spectator.
        boolean fins = wears(player, EquipmentSlot.FEET, DiveGearItem.Kind.FINS) && !player.isSpectator();
        boolean wet = player.isInWater();
        modifier(player.getAttribute(NeoForgeMod.SWIM_SPEED), FINS_SWIM_ID,
            fins ? FINS_SWIM : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player.getAttribute(Attributes.MOVEMENT_SPEED), FINS_WALK_ID,
            fins && !wet && !player.isFallFlying() ? -FINS_WALK : 0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void modifier(@Nullable AttributeInstance instance, Identifier id, double amount,
                                 AttributeModifier.Operation operation) {
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        // Amount 0 means "remove", so callers pass 0 to switch a modifier off.
        if (amount == 0) {
            if (old != null) instance.removeModifier(id);
        } else if (old == null || old.amount() != amount) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
