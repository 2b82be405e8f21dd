/*
 * Registers one game test checking that the same player reaching the same tier's showpiece twice
 * is credited once and that the ledger keeps it. The test function sits in the TEST_FUNCTION
 * registry under the same path register uses as the test id, so the test instance finds it by that
 * key. install must get the mod bus so both the deferred register and the event listener are
 * attached.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The world's firsts: a showpiece is banked once per player, and the first one is the server's. */
public final class TierFirstsGameTests {

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    static {
        // This path must match the id built in register, or the test points at no function.
        FUNCTIONS.register("tier_showpiece_banked_once", () -> TierFirstsGameTests::bankedOnce);
    }

    private TierFirstsGameTests() {}

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(TierFirstsGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // An AllOf with no parts sets no conditions on the test world.
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(id("tier_firsts"),
                new TestEnvironmentDefinition.AllOf());
        Identifier name = id("tier_showpiece_banked_once");
        // The test uses the empty structure, a 100-tick limit, no setup ticks, is required, and is
        // not rotated.
        event.registerTest(name, new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, name),
                new TestData<>(env, Identifier.withDefaultNamespace("empty"), 100, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    private static void bankedOnce(GameTestHelper helper) {
        // A fresh random maker, so no earlier entry in the ledger can make the first call come
        // back empty.
        UUID maker = UUID.randomUUID();
        var first = TierFirsts.showpiece(helper.getLevel(), maker, "Tester", Tier.T4);
        // Same maker and tier again: the first call must be present, this one empty.
        var again = TierFirsts.showpiece(helper.getLevel(), maker, "Tester", Tier.T4);
        helper.assertTrue(first.isPresent(), "the first showpiece was not reached");
        helper.assertTrue(again.isEmpty(), "the same showpiece was reached twice");
        helper.assertTrue(TierFirstsData.of(helper.getLevel().getServer()).ledger()
                .has(maker, Tier.T4, FirstsLedger.Beat.SHOWPIECE), "the ledger lost the showpiece");
        helper.succeed();
    }
}
