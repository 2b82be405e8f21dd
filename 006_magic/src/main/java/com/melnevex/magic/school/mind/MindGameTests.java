/*
 * Registers two Mind game tests and their bodies. The static block fills CASES, and install passes
 * both the register and CASES to MindsTestKit.functions before attaching the register to the mod
 * bus. When RegisterGameTestsEvent fires, it hands CASES to MindsTestKit.tests under "mind". Each
 * body lays a floor, spawns a pig with no free will, places a caster looking at it, masters the
 * caster and casts an example spell at the pig. It then asserts on the pig's conditions and bonds,
 * and a finally block removes the player and discards the pig.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.magic.cast.SpellCaster;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.minecraft.core.registries.Registries;

/** Game tests for the Mind school: the charm holds, and leaves resentment when it runs out. */
public final class MindGameTests {

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * A LinkedHashMap keeps the tests in the order they are put here when they are handed to the
     * kit.
     */
    private static final Map<String, MindsTestKit.Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("mind_beguile_binds_then_resents",
                new MindsTestKit.Case(MindGameTests::beguileBindsThenResents, 30, false));
        CASES.put("mind_command_needs_a_follower",
                new MindsTestKit.Case(MindGameTests::commandNeedsFollower, 30, false));
    }

    static void install(IEventBus modBus) {
        // The kit receives the register before the register is attached to the bus below.
        MindsTestKit.functions(FUNCTIONS, CASES);
        FUNCTIONS.register(modBus);
        modBus.addListener((RegisterGameTestsEvent event) -> MindsTestKit.tests(event, "mind", CASES));
    }

    /** Beguile binds a pig to its charmer; when the charm runs out the bond goes and it resents. */
    private static void beguileBindsThenResents(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = MindsTestKit.caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            MindsTestKit.master(player);
            // The pig is passed as the cast's target, so Beguile lands on it without relying on
            // the caster's aim.
            helper.assertTrue(SpellCaster.cast(player, MindsTestKit.example("beguile"), pig, true),
                    "Beguile was not cast");
            helper.assertTrue(Conditions.has(pig, MindConditions.BEGUILED.getId()) && Bonds.boundTo(pig, player),
                    "the pig was not beguiled and bound");
            helper.assertTrue(Command.yours(player).contains(pig), "the beguiled pig is not the caster's");

            // Ends the charm at once with reason EXPIRED, standing in for waiting out its
            // duration; the next asserts check what expiry leaves behind.
            Conditions.end(pig, MindConditions.BEGUILED.getId(), EndReason.EXPIRED);
            // The bond must already be gone once the end call returns, and RESENTFUL must already
            // be on the pig.
            helper.assertTrue(Bonds.of(pig).isEmpty(), "the bond outlived the charm");
            helper.assertTrue(Conditions.has(pig, MindConditions.RESENTFUL.getId()), "the pig does not resent");
        } finally {
            MindsTestKit.leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Command with nobody to command is refused and costs nothing. */
    private static void commandNeedsFollower(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = MindsTestKit.caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            MindsTestKit.master(player);
            // The pig was never bound to this caster, so Command has nobody to command and the
            // cast must report that it did not go off.
            helper.assertTrue(!SpellCaster.cast(player, MindsTestKit.example("command"), pig, true),
                    "Command went off with no follower");
            helper.assertTrue(!Conditions.has(pig, MindConditions.COMMANDED.getId()), "the pig was commanded");
        } finally {
            MindsTestKit.leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    private MindGameTests() {}
}
