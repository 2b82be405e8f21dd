/*
 * Turns a body Assessment into what the player feels on each call. apply walks the conditions in
 * turn (altitude, pressure, cold, heat, then hunger). It gathers attribute penalties in a Levels
 * accumulator and fires timed or random incidents directly: nausea, stun, blackout, damage, air
 * loss and item drops. It then writes the accumulated penalties as four transient modifiers in one
 * pass. Movement, mining and attack penalties keep the strongest request rather than adding up,
 * while max-health losses add up. clear reuses the same write path with an all-zero Levels.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** How the condition shows up on the player — vanilla effects, one transient modifier per
 *  attribute, and the occasional scripted incident. Each attribute write is gated on an actual
 *  change, so re-applying every step does not churn the client. */
final class BodyEffects {

    private BodyEffects() {}

    /**
     * Each attribute has one fixed modifier id, and each write replaces the modifier under that
     * id, so repeated calls never stack penalties.
     */
    static final Identifier MOVE = id("body_movement");
    static final Identifier MINE = id("body_mining");
    static final Identifier ATTACK = id("body_attack");
    static final Identifier HEALTH = id("body_max_health");

    /**
     * Levels starts at zero on every call, so a penalty that this call does not request again is
     * removed when levels.apply runs at the end.
     */
    static void apply(ServerPlayer player, Body body, Assessment assessment, long now) {
        Mode mode = assessment.mode();
        boolean real = mode.realistic();
        // thermal resistance (species + equipment) weakens every thermal bane proportionally
        double resistFactor = ResistMath.factor(Resistances.value(player, ResistKind.THERMAL));
        // Example: now 1200 and player id 7 give tick 67, so a "tick % 3 == 0" check fails here,
        // while a player with id 6 gets 66 and passes.
        long tick = now / 20 + player.getId(); // staggers the periodic effects between players
        Levels levels = new Levels();
        float floor = mode.floorHealth();

        // altitude
        int hypoxic = assessment.hypoxia().stage();
        if (hypoxic >= 2) {
            if (real) {
                levels.mine(1, 1.0);
                // Effect durations are in ticks, so 120 is six seconds of nausea.
                if (tick % 30 == 0) nausea(player, BodyKinds.HYPOXIA, assessment, 120);
            } else if (player.isSprinting()) {
                levels.slow(1, 1.0); // outside realistic mode only sprinting is slowed
            }
        }
        if (assessment.blackout()) {
            blackout(player, BodyKinds.HYPOXIA, assessment, real);
            // blackout is requested on every call while the flag holds, but effect() does not add
            // blindness again while more than 30 ticks of it remain.
            if (tick % 3 == 0) BodyDamage.hurt(player, BodyDamage.HYPOXIA, 1f, floor);
        }
        if (assessment.mountainSickness().atLeast(1)) {
            if (tick % 40 == 0) nausea(player, BodyKinds.MOUNTAIN_SICKNESS, assessment, 100);
            if (real) levels.weak(1, 1.0);
        }
        // pressure
        int narcotic = assessment.narcosis().stage();
        if (narcotic >= 2) {
            if (tick % 20 == 0) nausea(player, BodyKinds.NARCOSIS, assessment, 100);
            if (real) levels.mine(1, 1.0);
        }
        if (narcotic >= 4) {
            if (!real) levels.slow(1, 1.0);
            else if (tick % 10 == 0 && player.getRandom().nextFloat() < 0.05f) {
                blackout(player, BodyKinds.NARCOSIS, assessment, true);
            }
        }
        if (assessment.oxygenToxicity().atLeast(3)) {
            if (!real) {
                if (tick % 20 == 0) stun(player, BodyKinds.OXYGEN_TOXICITY, assessment, 60);
            } else if (player.getRandom().nextFloat() < 0.05f) {
                // seizures in realistic mode: the held item drops and a long stun follows
                if (!player.getMainHandItem().isEmpty()) player.drop(true);
                stun(player, BodyKinds.OXYGEN_TOXICITY, assessment, 100);
                nausea(player, BodyKinds.OXYGEN_TOXICITY, assessment, 100);
                if (player.isEyeInFluid(FluidTags.WATER)) {
                    // Math.min with 0 empties the air supply, or leaves it if it is already
                    // negative, so drowning damage starts at once.
                    player.setAirSupply(Math.min(player.getAirSupply(), 0));
                }
                BodyDamage.hurt(player, BodyDamage.OXYGEN_TOXICITY, 2f, floor);
            }
        }
        int decompression = assessment.decompression().stage();
        if (decompression >= 2) {
            // whether the bends hit the arms (mining) or the legs (movement) is a stable fact
            // about the player, not a dice roll per step
            boolean arms = Math.floorMod(player.getUUID().hashCode(), 10) < 7; // 70/30 towards the arms
            // Mining stage 2 gives -(1 - 0.09) = -0.91, a 91% cut, and stage 1 gives -0.70.
            if (arms) levels.mine(real ? 2 : 1, 1.0);
            else levels.slow(real ? 2 : 1, 1.0);
        }
        if (decompression >= 3) {
            if (tick % 30 == 0) nausea(player, BodyKinds.DECOMPRESSION, assessment, real ? 200 : 100);
            if (real) {
                levels.weak(1, 1.0);
                levels.health(2);
            }
        }
        if (decompression >= 4) {
            if (tick % 5 == 0) BodyDamage.hurt(player, BodyDamage.DECOMPRESSION, 1f, floor);
            if (real) levels.slow(1, 1.0);
        }
        // cold
        int hypothermic = assessment.hypothermia().stage();
        if (hypothermic >= 1) {
            // Example: resistFactor 0.5 gives -0.075 here. At stage 2 the next block asks for
            // -0.15, and the min keeps that.
            levels.slow(1, resistFactor);
            // numb fingers drop things — realistic mode only
            if (real && player.getRandom().nextFloat() < 0.01f * resistFactor
                    && !player.getMainHandItem().isEmpty()) {
                player.drop(false);
            }
        }
        if (hypothermic >= 2) {
            levels.slow(2, resistFactor);
            if (tick % 25 == 0) nausea(player, BodyKinds.HYPOTHERMIA, assessment, 100);
        }
        if (hypothermic >= 3) {
            blackout(player, BodyKinds.HYPOTHERMIA, assessment, real); // no sight, no hands
            // A core below 24 °C makes the damage land on every tick value, otherwise on every
            // third.
            int pace = assessment.coreC() < 24.0 ? 1 : 3;
            if (tick % pace == 0) BodyDamage.hurt(player, BodyDamage.HYPOTHERMIA, (float) resistFactor, floor);
        }
        int frosty = assessment.frostbite().stage();
        // the frost hold scales with the frost exposure and drops to zero once there is none
        body.frostHold = assessment.frost() > 0
                ? Math.max(1, (int) Math.round(assessment.frost() * 139)) : 0;
        if (frosty >= 2) {
            // Example: 1.5 hearts at resistFactor 1 adds 3 points of max-health loss. Levels.apply
            // rounds the total.
            if (real) levels.health(2.0 * assessment.frostbiteHearts() * resistFactor);
            else if (tick % 10 == 0) {
                // The health floor here is at least 4 whatever the mode's floor is.
                BodyDamage.hurt(player, BodyDamage.FROSTBITE, (float) resistFactor, Math.max(4f, floor));
            }
        }
        // heat — realistic mode opens with a mining penalty at the first stage
        int heat = assessment.heatExhaustion().stage();
        if (heat == 0 && real) levels.mine(1, resistFactor);
        if (heat >= 1) {
            if (real) {
                levels.slow(2, resistFactor);
                levels.weak(1, resistFactor);
                if (tick % 30 == 0) nausea(player, BodyKinds.HEAT_EXHAUSTION, assessment, 100);
            } else {
                levels.slow(1, resistFactor);
            }
        }
        if (assessment.heatStroke().present()) {
            levels.slow(2, resistFactor);
            levels.weak(1, resistFactor);
            if (tick % 15 == 0) nausea(player, BodyKinds.HEAT_STROKE, assessment, 200);
            if (tick % 3 == 0) BodyDamage.hurt(player, BodyDamage.HEAT_STROKE, (float) resistFactor, floor);
        }
        // hunger exhausts faster in proportion to how much energy the body is burning
        if (assessment.hunger() > 1.0 && body.exertion > 0) {
            // Example: hunger 1.5 and exertion 0.12 add 0.06 exhaustion on this call. Hunger of
            // 1.0 or below adds nothing.
            player.causeFoodExhaustion((float) ((assessment.hunger() - 1.0) * body.exertion));
        }
        // This must run last so that every branch above has had its say.
        levels.apply(player);
    }

    /** Everything off: every modifier removed and the frost hold cleared. */
    static void clear(ServerPlayer player, Body body) {
        // With every level at zero, set() removes each modifier that exists and leaves absent ones
        // alone.
        new Levels().apply(player);
        if (body != null) body.frostHold = 0;
    }

    // -- transient modifiers: replaced, never stacked ------------------------------------------

    private static final class Levels {
        /**
         * All four start at 0. move, mine and attack are fractions for ADD_MULTIPLIED_TOTAL, where
         * -0.15 means 15% less. health is in flat points.
         */
        double move;
        double mine;
        double attack;
        double health;

        /**
         * min keeps the strongest slow. Example: t 2 and factor 0.5 give -0.15, which replaces a
         * weaker -0.075.
         */
        void slow(int t, double factor) { move = Math.min(move, -0.15 * t * factor); }

        /**
         * Each stage keeps 30% of the previous speed: t 1 gives -0.70, t 2 gives -0.91, t 3 gives
         * -0.973, all scaled by factor.
         */
        void mine(int t, double factor) { mine = Math.min(mine, -(1.0 - Math.pow(0.30, t)) * factor); }

        /**
         * Each stage removes 25% of attack damage, so stage 2 at full factor halves it.
         */
        void weak(int t, double factor) { attack = Math.min(attack, -0.25 * t * factor); }

        /**
         * Unlike the others, calls add up. Negative requests are clamped to zero, so they never
         * restore health.
         */
        void health(double points) { health -= Math.max(0.0, points); }

        void apply(ServerPlayer player) {
            set(player, Attributes.MOVEMENT_SPEED, MOVE, move, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.BLOCK_BREAK_SPEED, MINE, mine, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.ATTACK_DAMAGE, ATTACK, attack, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.MAX_HEALTH, HEALTH, Math.round(health), AttributeModifier.Operation.ADD_VALUE);
        }

        private static void set(ServerPlayer player, Holder<Attribute> attribute, Identifier id,
                                double amount, AttributeModifier.Operation op) {
            AttributeInstance instance = player.getAttribute(attribute);
            // An attribute missing from the player is skipped silently.
            if (instance == null) return;
            // An amount within 0.0001 of zero counts as no penalty, so the modifier is removed
            // instead of written as a tiny value.
            if (Math.abs(amount) < 0.0001) {
                if (instance.getModifier(id) != null) instance.removeModifier(id);
                return;
            }
            AttributeModifier current = instance.getModifier(id);
            // An unchanged amount skips the write, so a steady penalty does not touch the
            // attribute on every call.
            if (current != null && Math.abs(current.amount() - amount) < 0.0001) return;
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    // -- scripted incidents ---------------------------------------------------------------------

    private static Origin origin(ServerPlayer player, Identifier kind, Assessment assessment) {
        return Origin.environment(kind, BodyProvider.cause(kind, assessment), player);
    }

    /** Apply an effect at the given level only when it is not already comfortably in place; the
     *  origin is attached only when this call is *adding* it. */
    private static void effect(ServerPlayer player, Holder<MobEffect> effect, int duration, int amp,
                               Identifier kind, Assessment assessment) {
        MobEffectInstance current = player.getEffect(effect);
        // Example: nausea of 100 ticks is requested while amplifier 0 has 60 ticks left. Since 60
        // > 50 it is skipped. With 40 ticks left it is added again and the origin is attached.
        if (current != null && current.getAmplifier() >= amp && current.getDuration() > duration / 2) return;
        // The flags are ambient false and particles false, with the HUD icon shown.
        Conditions.addEffect(player, new MobEffectInstance(effect, duration, amp, false, false, true),
                origin(player, kind, assessment));
    }

    private static void nausea(ServerPlayer player, Identifier kind, Assessment assessment, int duration) {
        effect(player, MobEffects.NAUSEA, duration, 0, kind, assessment);
    }

    private static void stun(ServerPlayer player, Identifier kind, Assessment assessment, int duration) {
        // Amplifiers are zero-based, so this is Slowness IV and Mining Fatigue III.
        effect(player, MobEffects.SLOWNESS, duration, 3, kind, assessment);
        effect(player, MobEffects.MINING_FATIGUE, duration, 2, kind, assessment);
    }

    private static void blackout(ServerPlayer player, Identifier kind, Assessment assessment, boolean withAir) {
        effect(player, MobEffects.BLINDNESS, 60, 0, kind, assessment);
        stun(player, kind, assessment, 60);
        // Hypoxia and hypothermia pass the realistic flag here, while the narcosis blackout always
        // passes true.
        if (withAir && player.isEyeInFluid(FluidTags.WATER)) {
            player.setAirSupply(Math.min(player.getAirSupply(), 0));
        }
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melnevex_environment", path); }
}
