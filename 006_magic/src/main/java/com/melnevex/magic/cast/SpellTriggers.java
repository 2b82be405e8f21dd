/*
 * Turns combat and player ticks on the server into spell casts from imbued items. Call register
 * once to attach both handlers to the NeoForge game bus. On incoming damage, ON_HIT spells come
 * from the attacker's main-hand item and ON_HURT spells from each item the victim wears. Every
 * hundredth player tick, PULSE spells fire from worn items. Every cast goes through
 * SpellCaster.cast with the same final true argument.
 */
package com.melnevex.magic.cast;

import com.melnevex.core.magic.WornItems;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.spell.Spell;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SpellTriggers {

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpellTriggers::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(SpellTriggers::onPlayerTick);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        // Casting happens only on the logical server, so client copies of the event do nothing.
        if (victim.level().isClientSide()) return;

        // ON_HIT: the attacker's imbued main-hand weapon casts on melee or arrow strikes.
        if (source.getEntity() instanceof ServerPlayer attacker && victim != attacker) {
            boolean projectile = source.getDirectEntity() instanceof Projectile;
            Spell spell = attacker.getMainHandItem().get(MagicContent.SPELL.get());
            // A spell fires only on a direct player attack or a hit by an arrow. Other projectiles
            // and other damage types from the same player never trigger ON_HIT.
            if (spell != null && spell.trigger() == Spell.Trigger.ON_HIT
                    && (source.is(DamageTypes.PLAYER_ATTACK)
                        || (projectile && source.getDirectEntity() instanceof AbstractArrow))) {
                SpellCaster.cast(attacker, spell, victim, true);
            }
        }

        // ON_HURT: worn gear answers harm.
        if (victim instanceof ServerPlayer wearer && source.getEntity() instanceof LivingEntity attacker && attacker != wearer) {
            // Each worn item with an ON_HURT spell casts on its own, so two such items cast twice
            // for one hit. The spell targets the attacker.
            for (ItemStack worn : WornItems.get().worn(wearer)) {
                Spell spell = worn.get(MagicContent.SPELL.get());
                if (spell != null && spell.trigger() == Spell.Trigger.ON_HURT) {
                    SpellCaster.cast(wearer, spell, attacker, true);
                }
            }
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // tickCount belongs to each player, so players pulse at different moments rather than all
        // on the same server tick.
        if (player.tickCount % 100 != 0) return;          // PULSE: every five seconds, worn gear only.
        for (ItemStack worn : WornItems.get().worn(player)) {
            Spell spell = worn.get(MagicContent.SPELL.get());
            if (spell != null && spell.trigger() == Spell.Trigger.PULSE) {
                // Pulse casts are given no target entity.
                SpellCaster.cast(player, spell, null, true);
            }
        }
    }

    private SpellTriggers() {}
}
