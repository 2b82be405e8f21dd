package com.melnevex.magic.cast;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything the effects of one cast share — who, where, the place (atmosphere and the
 * heat/cold/water around the caster) computed once, and the cast's own ledger of spent
 * energy.
 *
 * @param forced a target fixed in advance for this cast, or null
 */
public record CastContext(
        LivingEntity caster, ServerLevel level, Spell spell, @Nullable LivingEntity forced, boolean quiet,
        double spellPower, Place place, CastLedger ledger) {

    /** The caster as a player, or null for mobs. */
    @Nullable public ServerPlayer player() { return caster instanceof ServerPlayer p ? p : null; }

    /** May the caster edit this block at all. */
    public boolean mayEdit(BlockPos pos) { return caster.mayInteract(level, pos); }

    /** May this spell harm that living? See {@link Aim#mayHarm}. */
    public boolean mayHarm(LivingEntity target) { return Aim.mayHarm(caster, target); }

    /** Indirect magic damage attributed to the caster. */
    public DamageSource magicDamage() {
        // The caster is both the direct and the indirect source, so kills and aggro are credited
        // to the caster.
        return level.damageSources().indirectMagic(caster, caster);
    }

    /** The caster's eye world position. */
    public Vec3 eye() { return caster.getEyePosition(); }

    /** The caster's look direction. */
    public Vec3 look() { return caster.getLookAngle(); }

    /** The origin this spell is recorded as on an affected target. */
    public Origin origin(LivingEntity target) {
        // The spell's id and name are recorded with both caster and target so the applied effect
        // can be traced to this spell.
        return Origin.spell(
                SpellExamples.idOf(spell),
                SpellExamples.nameOf(spell),
                caster, target);
    }

    /** Apply a condition from this cast: banes are refused on targets the caster may not
     *  harm, and everything is attributed to this spell. */
    public Optional<Condition> condition(LivingEntity target, ConditionKind kind, int stage, int ticks) {
        // Only banes are filtered; boons and other polarities reach any target, allies included.
        if (kind.polarity() == Polarity.BANE && !mayHarm(target)) return Optional.empty();
        return Conditions.apply(target, kind, stage, ticks, origin(target));
    }

    /** Apply a vanilla effect from this cast: harmful ones are refused on targets the caster
     *  may not harm, and every application is attributed to this spell. */
    public boolean effect(LivingEntity target, MobEffectInstance effect) {
        // Uses mayHarm, not Aim.reaches, so the check runs without any per-effect PvP rule.
        if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL && !mayHarm(target)) return false;
        // Wrapping addEffect in withOrigin lets the condition system credit the vanilla effect to
        // this spell.
        return Conditions.withOrigin(origin(target), () -> target.addEffect(effect, caster));
    }
}
