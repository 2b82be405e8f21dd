/*
 * Defines seven condition kinds in a deferred register under the "melnevex_magic" namespace. Each
 * kind is built from a polarity, family, school, accent colour, icon item, cure text, REFRESH
 * stacking and a periodic ticker that acts on the holder, and six of them also carry a resistance
 * rule. The scorched and scalded tickers deal damage through hurt, and the breathless ticker
 * drains air; all three scale their effect by the condition's resistance factor. register must be
 * given the mod bus, so the kinds are registered and the listener that pops bubbles is attached to
 * the game event bus. end and has pass a holder's id straight through to Conditions.
 */
package com.melnevex.magic.school;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The elemental conditions: wet, chilled, frozen, scorched, scalded, breathless and bubble.
 */
public final class ElementConditions {

    /**
     * The builder suppliers below run only once register has attached this register to the mod bus
     * and registration fires. The holders' ids are usable before then, which is all that has, end
     * and popBubble need.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Accent colour of {@link #CHILLED}. */
    public static final int CHILLED_ACCENT = 0xFF8FD3FF;

    /** Accent colour of {@link #FROZEN}. */
    public static final int FROZEN_ACCENT = 0xFFBFE8FF;

    /** Accent colour of {@link #SCALDED}. */
    public static final int STEAM_ACCENT = 0xFFE8E0D0;

    /** Soaked: puts out fire on the holder while it lasts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WET = KINDS.register("wet", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.WATER.key()).accent(School.WATER.accent())
                    .item(mc("water_bucket"))
                    .resist(ResistRule.unblockable(ResistKind.SHOCK))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("wet"))
                    .ticker(10, (level, holder, c) -> {
                        // The ticker runs every 10 ticks, so a wet holder that catches fire burns
                        // for at most half a second at 20 ticks per second.
                        if (holder.isOnFire()) holder.clearFire();
                    })
                    .build());

    /** Slows movement and keeps the holder frosted. */
    public static final DeferredHolder<ConditionKind, ConditionKind> CHILLED = KINDS.register("chilled", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(CHILLED_ACCENT)
                    .item(mc("snowball"))
                    .resist(ResistRule.of(ResistKind.THERMAL, 50))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                            "slow", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -0.30)
                    .cure(cure("chilled"))
                    .ticker(20, (level, holder, c) -> holder.setTicksFrozen(Math.max(holder.getTicksFrozen(), 60)))
                    .build());

    /** Nearly stops movement, slows attacks and keeps the holder frosted. */
    public static final DeferredHolder<ConditionKind, ConditionKind> FROZEN = KINDS.register("frozen", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(FROZEN_ACCENT)
                    .item(mc("ice"))
                    .resist(ResistRule.of(ResistKind.THERMAL, 80))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                            "still", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -0.90)
                    .modifier(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED,
                            "stiff", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -0.50)
                    .cure(cure("frozen"))
                    .ticker(10, (level, holder, c) -> holder.setTicksFrozen(Math.max(holder.getTicksFrozen(), 150)))
                    .build());

    /** Fire damage every second, scaled by the holder's resistance. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SCORCHED = KINDS.register("scorched", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(School.FIRE.accent())
                    .item(mc("campfire"))
                    .hurts()
                    .resist(ResistRule.unblockable(ResistKind.THERMAL))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("scorched"))
                    .ticker(20, (level, holder, c) ->
                            hurt(level, holder, c, level.damageSources().onFire(), 1.0f))
                    .build());

    /** Steam damage every second, scaled by the holder's resistance. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SCALDED = KINDS.register("scalded", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.FIRE.key()).accent(STEAM_ACCENT)
                    .item(mc("glass_bottle"))
                    .hurts()
                    .resist(ResistRule.of(ResistKind.THERMAL, 60))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("scalded"))
                    .ticker(20, (level, holder, c) ->
                            hurt(level, holder, c, level.damageSources().hotFloor(), 1.5f))
                    .build());

    /** Drains air every half second and drowns the holder once it runs out. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BREATHLESS = KINDS.register("breathless", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.AIR.key()).accent(School.AIR.accent())
                    .item(mc("glass_bottle"))
                    .hurts()
                    .resist(ResistRule.unblockable(ResistKind.TOXIN))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("breathless"))
                    // Air lost per tick of the ticker, scaled by the holder's resistance.
                    .ticker(10, (level, holder, c) -> {
                        // The drain is 70 × the resistance factor, rounded. At factor 1 a holder
                        // with the default 300 air reaches 0 on the fifth run, about 2.5 seconds;
                        // at factor 0.5 it loses 35 per run. The max with 0 keeps air from going
                        // negative.
                        int air = Math.max(0, holder.getAirSupply()
                                - (int) Math.round(70.0 * ConditionResist.factor(c)));
                        // The clamped value is written back on every run, even when it is already
                        // 0.
                        holder.setAirSupply(air);
                        // Drowning damage comes only from runs that find air at 0, so an empty
                        // holder takes 1 damage every 10 ticks while the condition lasts.
                        if (air == 0) {
                            // The damage is a fixed 1.0 and is not scaled by the resistance
                            // factor; only the drain above is.
                            holder.hurtServer(level, level.damageSources().drown(), 1.0f);
                        }
                    })
                    .build());

    /**
     * Refills the holder's air while their eyes are under water. Popped by any hit from a living
     * attacker.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> BUBBLE = KINDS.register("bubble", () ->
            ConditionKind.builder(Polarity.BOON, Family.ENVIRONMENT)
                    .school(School.AIR.key()).accent(School.AIR.accent())
                    .item(mc("glass"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("bubble"))
                    .ticker(10, (level, holder, c) -> {
                        // The refill happens only while the eyes are in water. On land the
                        // condition does nothing to air.
                        if (holder.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
                            // Resetting to the maximum every 10 ticks outpaces the normal
                            // underwater drain, so the holder keeps full air for as long as the
                            // bubble lasts.
                            holder.setAirSupply(holder.getMaxAirSupply());
                        }
                    })
                    .build());

    /** Registers the condition kinds and the listener that pops bubbles. */
    public static void register(IEventBus modBus) {
        // Attaches the deferred register so the seven kinds are created during registration.
        KINDS.register(modBus);
        // The pop listener goes on the game event bus, not the mod bus, because that is where
        // incoming-damage events are posted.
        NeoForge.EVENT_BUS.addListener(ElementConditions::popBubble);
    }

    /** Ends a {@link #BUBBLE} when its holder takes damage from a living attacker. */
    private static void popBubble(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Condition state is changed only on the server side, so client copies of the event are
        // ignored.
        if (holder.level().isClientSide()) return;
        // Only damage whose causing entity is living pops the bubble. Falls, drowning, fire and
        // other sources with no living causer leave it in place.
        if (!(event.getSource().getEntity() instanceof LivingEntity)) return;
        // The presence check keeps end from being called on holders without a bubble. REMOVED
        // rather than CURED separates a popped bubble from one ended through end.
        if (Conditions.has(holder, BUBBLE.getId())) {
            Conditions.end(holder, BUBBLE.getId(), EndReason.REMOVED);
        }
    }

    /** Ends the condition on the holder as cured. */
    public static boolean end(LivingEntity holder, DeferredHolder<ConditionKind, ConditionKind> kind) {
        // Returns whatever Conditions.end reports for the kind's id, always with CURED as the
        // reason.
        return Conditions.end(holder, kind.getId(), EndReason.CURED);
    }

    /** Whether the holder has the condition. */
    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ConditionKind> kind) {
        // Looks the kind up by its registered id only.
        return Conditions.has(holder, kind.getId());
    }

    /** Deals damage scaled by the condition's resistance factor, skipping negligible amounts. */
    private static void hurt(ServerLevel level, LivingEntity holder, Condition c,
                             DamageSource source, float amount) {
        // The base amount is multiplied by the resistance factor: scorched at 1.0 with factor 0.5
        // deals 0.5, and scalded at 1.5 with factor 0.4 deals 0.6.
        float dealt = (float) (amount * ConditionResist.factor(c));
        // Results of 0.01 or less, including a factor of 0, cause no hurt call at all.
        if (dealt > 0.01f) holder.hurtServer(level, source, dealt);
    }

    /** Translated text describing how to cure the condition. */
    private static Component cure(String kind) {
        // The key follows one pattern, so "wet" becomes condition.melnevex_magic.wet.cure; each
        // kind needs a matching language entry.
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    private static net.minecraft.resources.Identifier mc(String path) {
        // The path is put in the minecraft namespace, so mc("ice") names minecraft:ice.
        return net.minecraft.resources.Identifier.withDefaultNamespace(path);
    }

    /**
     * Only static members, so no instances.
     */
    private ElementConditions() {
    }
}
