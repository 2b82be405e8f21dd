/*
 * Checks the guard between a summon and its caster on a started launcher: a pig summoned for the
 * player strikes that player, and the blow must be refused with the player's health left exactly
 * as it was.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.core.bond.Summons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The bond guard from the launcher's start: a summon's blow on its own caster is called off before it lands. */
class CoreBondGuardLaunchTest {

    @Test
    void aSummonsBlowOnItsCasterIsCalledOff() {
        ServerPlayer player = Launcher.start(false).player();
        // The pig is placed two blocks east of the player with lasting(0) as its only term, and
        // any refusal is printed in the failure message.
        var result = Summons.summon(player, EntityTypes.PIG, player.level(), player.position().add(2, 0, 0), Summons.Terms.lasting(0));
        assertTrue(result.ok(), "the summon was refused: " + result.refusal());
        LivingEntity pig = (LivingEntity) result.summon();
        float health = player.getHealth();
        try {
            // hurtServer returning false means the damage was called off, and the health check
            // proves nothing got through.
            assertFalse(player.hurtServer(player.level(), player.level().damageSources().mobAttack(pig), 4.0F), "the blow landed");
            assertEquals(health, player.getHealth());
        } finally {
            // Dismissing in finally removes the pig even when an assertion fails.
            Summons.dismiss(pig);
        }
    }
}
