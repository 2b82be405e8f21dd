/*
 * Registers and runs two NeoForge game tests for the diving kit. The static block adds both test
 * bodies to a deferred test-function register. install then attaches that register and a listener
 * to the mod bus. The listener registers one shared empty environment and one test for each name,
 * building each test's function key from that same name. One test checks the gas stored on every
 * prefilled tank; the other walks a single Tissues instance through two dive plans.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.environment.body.Mode;
import com.melnevex.environment.body.Tissues;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests of the diving kit: the prefilled tanks carry their mixes, and the dive computer
 * turns a long deep dive from no-stop time into a decompression stop.
 */
public final class DiveGameTests {

    private static final Identifier POOL = id("pool");
    /**
     * Each name serves as both the function registry path and the test id. test() rebuilds the
     * function key from the name, so both registrations must use these constants or a test would
     * point at no function.
     */
    private static final String TANKS = "dive_prefilled_tanks";
    private static final String COMPUTER = "dive_computer_stops";

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    static {
        FUNCTIONS.register(TANKS, () -> DiveGameTests::prefilledTanks);
        FUNCTIONS.register(COMPUTER, () -> DiveGameTests::computerStops);
    }

    private DiveGameTests() {}

    /** Registers the test functions and the tests on the mod bus. */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DiveGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> plain = event.registerEnvironment(
            id("diving"), (TestEnvironmentDefinition) new TestEnvironmentDefinition.AllOf());
        test(event, plain, TANKS);
        test(event, plain, COMPUTER);
    }

    private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment, String name) {
        event.registerTest(id(name), new FunctionGameTestInstance(
            ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
            new TestData<>(environment, POOL, 100, 0, true, Rotation.NONE)));
    }

    /** Each prefilled tank holds its own mix at the pressure it was filled to. */
    private static void prefilledTanks(GameTestHelper helper) {
        for (GasMix mix : List.of(GasMix.AIR, GasMix.EAN32, GasMix.EAN50, GasMix.OXYGEN,
                                  GasMix.TRIMIX_18_45, GasMix.HELIOX_10_90)) {
            // Every tank is filled to 200.0, and the check compares the stored pressure with ==,
            // so it must come back exactly. A tank without the component fails, and its message
            // shows null.
            ItemStack tank = Diving.filledTank(mix, 200.0);
            BreathingGas gas = tank.get(CoreEnvironment.BREATHING_GAS);
            helper.assertTrue(gas != null && GasMix.of(gas).equals(mix) && gas.pressureAtm() == 200.0,
                "a tank filled with " + mix + " holds " + gas);
        }
        helper.succeed();
    }

    /** Fresh from the surface a 30 m dive has no-stop time; an hour at 40 m needs a stop. */
    private static void computerStops(GameTestHelper helper) {
        Tissues tissues = new Tissues();
        // The tissues are equilibrated at 1.0 before any dive. The same instance is then loaded by
        // breathe, so the two plans only test what they claim in this order.
        tissues.equilibrate(1.0);
        DiveComputer.Plan fresh = DiveComputer.plan(tissues, Mode.REALISTIC, 30, 1.0, 10.0, GasMix.AIR.nitrogen(), 0);
        helper.assertTrue(fresh.stopM() == 0 && fresh.noStopS() > 0, "a fresh diver at 30 m: " + fresh);
        // This loads the tissues with 3600 of breathing at 5.0 on air's nitrogen fraction, which
        // the method comment calls an hour at 40 m. After it, the plan at 40 must show a stop and
        // zero no-stop time.
        tissues.breathe(3600, 5.0, GasMix.AIR.nitrogen(), 0, Mode.REALISTIC.offFactor());
        DiveComputer.Plan loaded = DiveComputer.plan(tissues, Mode.REALISTIC, 40, 1.0, 10.0, GasMix.AIR.nitrogen(), 0);
        helper.assertTrue(loaded.stopM() > 0 && loaded.noStopS() == 0, "after an hour at 40 m: " + loaded);
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
