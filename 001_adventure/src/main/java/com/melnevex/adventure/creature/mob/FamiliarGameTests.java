/*
 * Game tests for familiars, registered by name from CASES. registerFunctions turns each case into
 * a test function, and registerTests adds one test per case. Each test runs in an environment
 * where time does not advance and uses the PEN structure. Each case builds a fenced stone pen,
 * places a caster through SummonTesting, summons a creature next to it, then waits for and checks
 * the expected result. The SummonTesting.leave cleanup runs inside the test's final step.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.Creatures;
import com.melnevex.core.bond.SummonTesting;
import com.melnevex.core.bond.Summons;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for familiars: a Lampwisp lighting and clearing its light, and a Tallymite
 * bringing a loose drop to its caster while leaving a drop the caster threw.
 */
@EventBusSubscriber(modid = "melnevex_adventure")
public final class FamiliarGameTests {

	private static final Identifier PEN = id("creature_pen");
	/**
	 * A LinkedHashMap keeps insertion order, so both registration methods walk the cases in the
	 * same order and give them the same ids.
	 */
	private static final Map<String, Consumer<GameTestHelper>> CASES = new LinkedHashMap<>();

	static {
		CASES.put("familiar_lampwisp_lights_and_clears", FamiliarGameTests::lampwispLights);
		CASES.put("familiar_tallymite_gathers_for_its_caster",
				FamiliarGameTests::tallymiteGathers);
	}

	private FamiliarGameTests() {
	}

	@SubscribeEvent
	public static void registerFunctions(RegisterEvent event) {
		// Each case name becomes a test-function id; registerTests later looks these up by
		// ResourceKey, so the names in both places have to match.
		event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
				(name, test) -> helper.register(id(name), test)));
	}

	@SubscribeEvent
	public static void registerTests(RegisterGameTestsEvent event) {
		// Freezes time through the ADVANCE_TIME rule so the day-night cycle cannot change light or
		// behaviour during a test.
		Holder<TestEnvironmentDefinition<?>> stopped = event.registerEnvironment(
				id("familiar_still"),
				new TestEnvironmentDefinition.SetGameRules(
						new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()
				)
		);
		// Each test gets 200 as its tick limit and 0 setup ticks, is marked required, and is not
		// rotated.
		CASES.forEach((name, test) -> event.registerTest(
				id(name),
				new FunctionGameTestInstance(
						ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
						new TestData<>(stopped, PEN, 200, 0, true, Rotation.NONE)
				)
		));
	}

	/**
	 * The Lampwisp places a light block of level six or more near itself, and the light is
	 * gone once it is dismissed.
	 */
	private static void lampwispLights(GameTestHelper helper) {
		pen(helper);
		// The caster stands at the centre of the 11 by 11 pen, in positions relative to the test.
		ServerPlayer caster = SummonTesting.caster(helper, "wisp", new Vec3(5.5, 1.0, 5.5));
		Mob wisp = SummonTesting.summon(
				helper,
				caster,
				Creatures.LAMPWISP.type(),
				new BlockPos(3, 2, 3),
				Summons.Terms.lasting(0).returning()
		);

		// A one-element array lets the lambdas share the found position between sequence steps,
		// since captured locals must be effectively final.
		BlockPos[] light = new BlockPos[1];
		helper.startSequence()
				.thenWaitUntil(() -> {
							// thenWaitUntil retries this step until the assertion stops failing or
							// the test times out.
							light[0] = lightNear(helper, wisp);
							helper.assertTrue(light[0] != null, "the Lampwisp lit nothing");
						}
				)
				.thenExecute(() -> {
					BlockState state = helper.getLevel().getBlockState(light[0]);
					helper.assertTrue(state.getValue(LightBlock.LEVEL) >= 6,
							"the Lampwisp's light is too dim: " + state);
					Summons.dismiss(wisp);
					// The check runs in the same step as dismiss, so the light must be gone as
					// soon as dismiss returns.
					helper.assertTrue(
							!helper.getLevel().getBlockState(light[0]).is(Blocks.LIGHT),
							"the Lampwisp left its light behind"
					);
					SummonTesting.leave(helper, caster);
				})
				.thenSucceed();
	}

	/**
	 * The Tallymite brings a loose wheat drop to its caster; a drop the caster threw stays
	 * where it is.
	 */
	private static void tallymiteGathers(GameTestHelper helper) {
		pen(helper);
		ServerPlayer caster = SummonTesting.caster(helper, "tally", new Vec3(5.5, 1.0, 5.5));
		SummonTesting.summon(
				helper,
				caster,
				Creatures.TALLYMITE.type(),
				new BlockPos(4, 1, 5),
				Summons.Terms.lasting(0).returning()
		);
		// absoluteVec turns the pen-relative point (8.5, 1, 8.5) into world coordinates; the stack
		// holds 3 wheat so the caster's count can be matched exactly.
		ItemEntity drop = new ItemEntity(
				helper.getLevel(),
				helper.absoluteVec(new Vec3(8.5, 1.0, 8.5)).x,
				helper.absoluteVec(new Vec3(8.5, 1.0, 8.5)).y,
				helper.absoluteVec(new Vec3(8.5, 1.0, 8.5)).z,
				new ItemStack(Items.WHEAT, 3)
		);
		// Without this, the pickup delay would hold the drop in place at first.
		drop.setNoPickUpDelay();
		helper.getLevel().addFreshEntity(drop);
		// A drop thrown by the caster must be left alone.
		ItemEntity thrown = new ItemEntity(
				helper.getLevel(),
				helper.absoluteVec(new Vec3(2.5, 1.0, 8.5)).x,
				helper.absoluteVec(new Vec3(2.5, 1.0, 8.5)).y,
				helper.absoluteVec(new Vec3(2.5, 1.0, 8.5)).z,
				new ItemStack(Items.FLINT)
		);
		thrown.setNoPickUpDelay();
		// Setting the caster as thrower is what marks this flint as a drop the Tallymite must
		// leave.
		thrown.setThrower(caster);
		helper.getLevel().addFreshEntity(thrown);

		helper.startSequence()
				.thenWaitUntil(() -> helper.assertTrue(
						caster.getInventory().countItem(Items.WHEAT) == 3,
						"the Tallymite did not bring the wheat: "
								+ caster.getInventory().countItem(Items.WHEAT)
				))
				.thenExecute(() -> {
					// The finally block makes the caster leave and removes the flint even when the
					// assertion fails.
					try {
						helper.assertTrue(
								thrown.isAlive()
										&& caster.getInventory().countItem(Items.FLINT) == 0,
								"the Tallymite took what its caster threw"
						);
					} finally {
						SummonTesting.leave(helper, caster);
						thrown.discard();
					}
				})
				.thenSucceed();
	}

	/** The first light block within two blocks of the wisp on each axis, or null. */
	private static BlockPos lightNear(GameTestHelper helper, Mob wisp) {
		// Checks a 5 by 5 by 5 cube, 125 positions, around the wisp; betweenClosed reuses one
		// mutable position, so the match is copied with immutable() before it is returned.
		for (BlockPos p : BlockPos.betweenClosed(
				wisp.blockPosition().offset(-2, -2, -2),
				wisp.blockPosition().offset(2, 2, 2)
		)) {
			if (helper.getLevel().getBlockState(p).is(Blocks.LIGHT)) {
				return p.immutable();
			}
		}
		return null;
	}

	/**
	 * Lays stone at y 0 across the 11 by 11 area and puts two-high oak fences on its border,
	 * leaving a 9 by 9 inside.
	 */
	private static void pen(GameTestHelper helper) {
		for (int x = 0; x < 11; x++) {
			for (int z = 0; z < 11; z++) {
				helper.setBlock(x, 0, z, Blocks.STONE);
				if (x == 0 || z == 0 || x == 10 || z == 10) {
					helper.setBlock(x, 1, z, Blocks.OAK_FENCE);
					helper.setBlock(x, 2, z, Blocks.OAK_FENCE);
				}
			}
		}
	}

	private static Identifier id(String path) {
		// The namespace is the same as the modid in the subscriber annotation.
		return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
	}
}
