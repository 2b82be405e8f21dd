/*
 * Registers two game tests that place a T1 zip anchor and try tier kits on it, one applying a T2
 * kit and one asking TierUpgrade.check about skip and same-tier cases. TESTS maps each test name
 * to its tick limit, and register builds one test per entry whose function is looked up under the
 * same name in the TEST_FUNCTION registry. install must get the mod bus so the functions and the
 * listener are both attached.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.zipline.ZipContent;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** Tier kits on a placed machine: one step up, and the refusals of {@link TierUpgrade#check}. */
public final class TierGameTests {

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * A new test needs an entry here and a FUNCTIONS registration with the identical name, or it
     * has no function or is never registered.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "tier_kit_raises_one_step", 100,
            "tier_kit_refuses_skips", 100);

    /**
     * Relative to the test structure; helper.absolutePos turns it into world coordinates for
     * TierUpgrade.
     */
    private static final BlockPos AT = new BlockPos(1, 1, 1);

    static {
        FUNCTIONS.register("tier_kit_raises_one_step", () -> TierGameTests::raisesOneStep);
        FUNCTIONS.register("tier_kit_refuses_skips", () -> TierGameTests::refusesSkips);
    }

    private TierGameTests() {}

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(TierGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(id("tiers"),
                new TestEnvironmentDefinition.AllOf());
        // Map.of gives no set iteration order, so tests may register in any order; each test
        // stands alone.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData<>(env, Identifier.withDefaultNamespace("empty"), ticks, 0, true,
                                Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** A T2 kit on a T1 zip anchor makes it a T2 anchor and is used up. */
    private static void raisesOneStep(GameTestHelper helper) {
        // orElseThrow fails the test at once if the anchor family has no T1 block.
        helper.setBlock(AT, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        ItemStack kit = TierContent.kit(Tier.T2).orElseThrow().get().getDefaultInstance();
        // Applied with no player and on the top face, so the upgrade must work without one.
        TierUpgrade.Outcome outcome = TierUpgrade.apply(helper.getLevel(), helper.absolutePos(AT), null, Direction.UP, kit);
        helper.assertTrue(outcome.upgraded(), "the kit did not upgrade: " + outcome.result());
        helper.assertTrue(TierUpgrade.tierAt(helper.getLevel(), helper.absolutePos(AT)) == Tier.T2,
                "the anchor is not T2 after the kit");
        // The same stack passed to apply is checked, so apply must shrink that stack for this to
        // hold.
        helper.assertTrue(kit.isEmpty(), "the kit was not used up");
        helper.succeed();
    }

    /** A T3 kit on a T1 anchor skips a tier, and a T1 anchor is already T1. */
    private static void refusesSkips(GameTestHelper helper) {
        helper.setBlock(AT, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        var state = helper.getLevel().getBlockState(helper.absolutePos(AT));
        // check reads only the block state, so both refusals are asked without changing the world.
        helper.assertTrue(TierUpgrade.check(state, Tier.T3) == TierUpgrade.Result.SKIPS_TIERS, "a T3 kit skipped T2");
        helper.assertTrue(TierUpgrade.check(state, Tier.T1) == TierUpgrade.Result.SAME_TIER, "a T1 kit on T1");
        helper.succeed();
    }
}
