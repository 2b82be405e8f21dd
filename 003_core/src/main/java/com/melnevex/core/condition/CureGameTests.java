/*
 * Checks the cure layer end to end on a zombie that cannot move, carrying three bane conditions.
 * Once install has run, the mod bus listener registers the test environment, the test and three
 * test cures. The deferred register supplies the test's function under the same id. The test body
 * posts item-use Finish events to drive the on-use cures, then calls Cures.apply directly to drive
 * the manual cure.
 */
package com.melnevex.core.condition;

import java.util.List;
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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tests the cure layer: stacks match the right cures, using a cure ends or eases the condition it reaches
 * and names itself as the cause, and a manual cure only works when applied explicitly.
 */
final class CureGameTests {

	/**
	 * The test instance below names its function by a ResourceKey built from the id cure_on_use,
	 * so this registration must use the same path.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

	/**
	 * These kinds exist only for this test, and each test cure reaches exactly one of them by
	 * kind.
	 */
	static final Identifier ENDS = id("gametest_cure_ends");
	static final Identifier EASES = id("gametest_cure_eases");
	static final Identifier MANUAL = id("gametest_cure_manual");

	static {
		FUNCTIONS.register("cure_on_use", () -> CureGameTests::cureOnUse);
	}

	private CureGameTests() {
	}

	/**
	 * Both steps are needed: without the first the function key resolves to nothing, and without
	 * the second the test and its cures are never registered.
	 */
	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(CureGameTests::register);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}

	private static void register(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("cures"),
				new TestEnvironmentDefinition.AllOf());

		event.registerTest(
				id("cure_on_use"),
				new FunctionGameTestInstance(
						ResourceKey.create(Registries.TEST_FUNCTION, id("cure_on_use")),
						new TestData<>(
								environment,
								id("nerve_room"),
								40,
								0,
								true,
								Rotation.NONE)));

		Identifier honey = Identifier.withDefaultNamespace("honey_bottle");
		Identifier milk = Identifier.withDefaultNamespace("milk_bucket");

		// Both honey cures name the same item, so one honey stack matches both; that is why the
		// check below expects at least two cures for honey.
		Cures.register(Cure.item(id("gametest_honey_ends"), honey).kind(ENDS).build());
		Cures.register(Cure.item(id("gametest_honey_eases"), honey).kind(EASES).eases().build());
		Cures.register(Cure.item(id("gametest_milk_manual"), milk).kind(MANUAL).manual().build());
	}

	private static void cureOnUse(GameTestHelper helper) {
		// Lays a 7 by 7 stone floor at y 0 under the spawn point (3, 1, 3).
		for (int x = 0; x <= 6; x++) {
			for (int z = 0; z <= 6; z++) {
				helper.setBlock(x, 0, z, Blocks.STONE);
			}
		}

		Zombie holder = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, 1, 3));
		long now = helper.getLevel().getGameTime();

		// One is ended, one eased, one manual — all bane, all fresh.
		for (Identifier kind : List.of(ENDS, EASES, MANUAL)) {
			// EASES starts at stage 3 so that one ease leaves it at 2. At stage 1, Cures.apply
			// would end it instead of easing it.
			Conditions.apply(holder, Condition.of(kind, Polarity.BANE, Origin.unknown(now), now, 2000)
					.withStage(kind == EASES ? 3 : 1));
		}

		helper.assertTrue(Conditions.has(holder, ENDS) && Conditions.has(holder, EASES) && Conditions.has(holder, MANUAL),
				"the test conditions did not take hold: " + Conditions.of(holder));

		ItemStack honey = new ItemStack(Items.HONEY_BOTTLE);
		ItemStack milk = new ItemStack(Items.MILK_BUCKET);

		// Matching is a registry lookup, so it works for an item that was never in this mod's source.
		helper.assertTrue(Cures.of(honey).size() >= 2
						&& Cures.of(milk).stream().anyMatch(c -> c.id().equals(id("gametest_milk_manual")))
						&& Cures.of(new ItemStack(Items.BREAD)).stream().noneMatch(c -> c.id().getPath().startsWith("gametest_")),
				"stacks match the wrong cures");

		// Drink the honey.
		NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(holder, honey.copy(), 0, new ItemStack(Items.GLASS_BOTTLE)));

		helper.assertTrue(!Conditions.has(holder, ENDS), "the honey did not end its condition");

		// Reads the ends for the current game time, the same tick in which the honey event was
		// posted.
		List<RecentEnd> ended = ConditionData.get(holder).endedAt(helper.getLevel().getGameTime());

		// The ending actor is stored as a Component taken from the stack's hover name, so it is
		// compared as text.
		helper.assertTrue(ended.stream().anyMatch(e ->
						e.id().equals(ENDS) && e.reason() == EndReason.CURED && e.by()
								.map(by -> by.getString().equals(honey.getHoverName().getString())).orElse(false)),
				"the ended condition does not say the honey cured it: " + ended);

		// The default -1 makes the check fail if the condition is gone, for example ended rather
		// than eased.
		helper.assertTrue(Conditions.get(holder, EASES).map(Condition::stage).orElse(-1) == 2,
				"the honey did not ease the other a stage: " + Conditions.get(holder, EASES));

		// Finishing the milk must not apply a manual cure.
		NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(holder, milk.copy(), 0, new ItemStack(Items.BUCKET)));

		// The milk cure was built with manual(), so the used-up path drops it before reaching any
		// condition.
		helper.assertTrue(Conditions.has(holder, MANUAL), "a manual cure was applied when its item was used up");

		// But applying it explicitly does.
		helper.assertTrue(Cures.apply(holder, milk) == 1 && !Conditions.has(holder, MANUAL),
				"a manual cure did not work when asked");

		helper.succeed();
	}
}
