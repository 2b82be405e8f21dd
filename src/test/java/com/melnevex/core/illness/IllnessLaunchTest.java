/*
 * Drives illness through a running server started by the launcher. The first test spawns two pigs
 * beside a sick one, starts a cold on the sick pig and ticks until a neighbour catches it. It then
 * has a zombie bite one neighbour until that pig's wound is infected. Every entity goes through
 * add, which records it in the list that the finally block discards, so a failed assertion still
 * leaves no animals behind. The second test runs a named game test at a fixed, distant position.
 */
package com.melnevex.core.illness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Illness as the server ticks: a pig's cold shows after its incubation and spreads to the pigs beside it; a zombie's bites infect the wound; Disease resistance keeps influenza out. */
class IllnessLaunchTest {

    @Test
    void aColdSpreadsToNearbyPigsAndZombieBitesInfectTheWound() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        // The group stands 30 blocks from the player on x and z, and both neighbours are one block
        // diagonally from the sick pig.
        var at = launcher.player().position().add(-30, 0, 30);
        List<Entity> made = new ArrayList<>();
        Pig sick = add(level, EntityTypes.PIG.create(level), at, made);
        List<Pig> near = List.of(add(level, EntityTypes.PIG.create(level), at.add(-1, 0, 1), made),
                add(level, EntityTypes.PIG.create(level), at.add(1, 0, 1), made));
        try {
            // start must return a present Optional, or the cold never took hold on the sick pig.
            assertTrue(Illnesses.start(sick, Illnesses.get(CoreIllnesses.COMMON_COLD).orElseThrow(), Origin.unknown(sick)).isPresent());
            // Ticks in steps of 20 up to 12,000 ticks, so the loop makes at most 600 passes, and
            // stops as soon as either neighbour has the cold.
            for (int t = 0; t < 12_000 && near.stream().noneMatch(p -> Conditions.has(p, CoreIllnesses.COMMON_COLD)); t += 20) {
                launcher.tick(20);
            }
            // orElse(false) turns a missing condition into a failure whose message prints the
            // empty Optional.
            assertTrue(Conditions.get(sick, CoreIllnesses.COMMON_COLD).map(c -> !c.hidden() && c.contagious()).orElse(false),
                    "the cold did not show: " + Conditions.get(sick, CoreIllnesses.COMMON_COLD));
            assertTrue(near.stream().anyMatch(p -> Conditions.has(p, CoreIllnesses.COMMON_COLD)), "the cold reached no pig beside it");

            // Each bite that hurts has its chance of infecting the wound.
            Zombie zombie = add(level, EntityTypes.ZOMBIE.create(level), at.add(0, 0, -1), made);
            Pig bitten = near.getFirst();
            // Stops at the first bite that leaves an infection, and gives up after 300 bites.
            for (int bite = 0; bite < 300 && !Conditions.has(bitten, CoreIllnesses.WOUND_INFECTION); bite++) {
                assertTrue(zombie.doHurtTarget(level, bitten), "the bite did not land");
                // Health is refilled after each bite so the pig lives through every pass of the
                // loop.
                bitten.setHealth(bitten.getMaxHealth());
            }
            Optional<Condition> wound = Conditions.get(bitten, CoreIllnesses.WOUND_INFECTION);
            assertTrue(wound.isPresent(), "three hundred bites left the wound clean");
            // The infection's origin must name the vanilla zombie identifier.
            assertEquals(Optional.of(Identifier.withDefaultNamespace("zombie")), wound.get().origin().what());
        } finally {
            made.forEach(Entity::discard);
        }
    }

    @Test
    void diseaseResistanceKeepsInfluenzaOutAtItsStrength() {
        GameTestRun.run(Launcher.start(false), "melnevex_core:illness_resistance_blocks_at_strength", new BlockPos(31520, 101, 31200));
    }

    /**
     * Positions and spawns the entity, then records it so the caller can discard it afterwards.
     */
    private static <T extends Entity> T add(ServerLevel level, T entity, net.minecraft.world.phys.Vec3 at, List<Entity> made) {
        entity.setPos(at);
        level.addFreshEntity(entity);
        made.add(entity);
        return entity;
    }
}
