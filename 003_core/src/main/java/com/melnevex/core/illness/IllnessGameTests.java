package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.Resistances;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-engine checks for the illness loop, each in its own room, run through {@code /test}.
 */
public final class IllnessGameTests {

	private static final Identifier ROOM = Identifier.fromNamespaceAndPath("melnevex_core",
			"nerve_room");
	/** The room's interior edge. */
	private static final int ROOM_EDGE = 6;

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
	private static final Identifier TEST_CURE = id("gametest_illness_cure");

	/**
	 * Names must match the FUNCTIONS registrations below; register() builds one test per entry and
	 * looks up its function by the same id.
	 */
	private static final String[] TESTS = {
		"illness_from_rotten_flesh",
		"illness_waits_then_shows",
		"illness_carries_within_reach",
		"illness_cure_ends_it_and_leaves_immunity",
		"illness_bound_strain_never_carries",
		"illness_resistance_blocks_at_strength"
	};

	static {
		FUNCTIONS.register("illness_from_rotten_flesh", () -> IllnessGameTests::fromRottenFlesh);
		FUNCTIONS.register("illness_waits_then_shows", () -> IllnessGameTests::waitsThenShows);
		FUNCTIONS.register("illness_carries_within_reach",
				() -> IllnessGameTests::carriesWithinReach);
		FUNCTIONS.register("illness_cure_ends_it_and_leaves_immunity",
				() -> IllnessGameTests::cureEndsItAndLeavesImmunity);
		FUNCTIONS.register("illness_bound_strain_never_carries",
				() -> IllnessGameTests::boundStrainNeverCarries);
		FUNCTIONS.register("illness_resistance_blocks_at_strength",
				() -> IllnessGameTests::resistanceBlocksAtStrength);
	}

	private IllnessGameTests() {
	}

	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(IllnessGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		for (String name : TESTS) {
			Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
					id("env_" + name), new TestEnvironmentDefinition.AllOf());
			TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(environment,
					ROOM, 200, 0, true, Rotation.NONE);
			event.registerTest(id(name), new FunctionGameTestInstance(
					ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
		}

		// The honey-bottle cure exists only while tests are registered and targets only
		// SPORE_LUNG, which cureEndsItAndLeavesImmunity relies on.
		Cures.register(Cure.item(TEST_CURE, Identifier.withDefaultNamespace("honey_bottle"))
				.kind(CoreIllnesses.SPORE_LUNG).build());
	}

	// -- real exposure -------------------------------------------------------------------------------

	/**
	 * Rotten flesh gives food poisoning, once the player has actually swallowed it, and names the food.
	 *
	 * <p>Rotten flesh carries a <em>chance</em>, not a certainty, so it is eaten repeatedly — the test
	 * proves the channel is wired, not that one roll lands.
	 */
	private static void fromRottenFlesh(GameTestHelper helper) {
		floor(helper);
		ServerPlayer eater = player(helper, "eater");

		try {
			helper.assertTrue(IllnessSystem.natural(helper.getLevel()),
					"natural illness is switched off in this world");

			// Stops at the first bite that gives the illness, or after 30, since each bite only
			// has a chance.
			for (int bite = 0; bite < 30 && !Conditions.has(eater, CoreIllnesses.FOOD_POISONING);
					bite++) {
				eater.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ROTTEN_FLESH));
				eater.startUsingItem(InteractionHand.MAIN_HAND);
				// Ticks the player by hand until eating finishes; 40 ticks covers one use, and the
				// loop ends early once the item is used up.
				for (int t = 0; t < 40 && eater.isUsingItem(); t++) {
					eater.doTick();
				}
			}

			Condition ill = Conditions.get(eater, CoreIllnesses.FOOD_POISONING).orElse(null);
			helper.assertTrue(ill != null, "thirty helpings of rotten flesh left the player"
					+ " perfectly well");
			// Reached only when ill is non-null, because a failed assertTrue throws.
			helper.assertTrue(ill.origin().type() == Origin.Type.ITEM
							&& ill.origin().what().equals(
									Optional.of(Identifier.withDefaultNamespace("rotten_flesh"))),
					"the illness does not name the food that gave it: " + ill.origin());

			// And it is a thing food can give at all, not merely something that happened to.
			helper.assertTrue(Illnesses.get(CoreIllnesses.FOOD_POISONING)
					.map(i -> i.caught(Route.FOOD)).orElse(false),
					"food poisoning is not registered as something food gives");
			helper.succeed();
		} finally {
			// Removes the fake player even when an assertion throws, so it does not stay in the
			// server's player list.
			leave(helper, eater);
		}
	}

	// -- the incubation window -----------------------------------------------------------------------

	/**
	 * A fresh exposure is there but hidden, silent and at stage 0; once the incubation runs out it
	 * shows and carries.
	 */
	private static void waitsThenShows(GameTestHelper helper) {
		floor(helper);
		// Fixed 20-tick incubation so the hidden-to-showing change falls well inside the test's
		// time.
		Illness real = swap(test(CoreIllnesses.WOUND_INFECTION, 20, 20, 400));
		Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 2));

		// Start the incubation clock only once the pig is actually in the world: the window is
		// 20 ticks, so a countdown begun before the spawn could run out before the pig exists.
		afterVisible(helper, pig, () -> {
			try {
				ticking(helper, pig);
				Condition begun = Illnesses.start(pig, current(CoreIllnesses.WOUND_INFECTION),
						Origin.unknown(pig)).orElse(null);
				helper.assertTrue(begun != null && begun.hidden() && begun.stage() == 0
						&& !begun.contagious(), "a fresh exposure is not a hidden, silent,"
						+ " stage 0 condition: " + begun);
			} catch (RuntimeException e) {
				// The teardown below is never reached, so the real illness goes back here.
				Illnesses.register(real);
				throw e;
			}

			// Put the real illness back after 150 ticks even if the check below never passes.
			helper.runAfterDelay(150L, () -> Illnesses.register(real));
			helper.succeedWhen(() -> {
				Condition showing = Conditions.get(pig, CoreIllnesses.WOUND_INFECTION)
						.orElse(null);
				helper.assertTrue(showing != null && !showing.hidden() && showing.stage() >= 1,
						"the symptoms have not shown yet: " + showing);
				helper.assertTrue(showing.contagious(), "an illness that carries is not marked"
						+ " as carrying once it shows");
				// succeedWhen re-runs this check every tick until it passes, so this line runs
				// only once it has passed; registering again is harmless.
				Illnesses.register(real);
			});
		});
	}

	// -- carrying ------------------------------------------------------------------------------------

	/** A carrier passes it to a body within reach and not to one beyond it. */
	private static void carriesWithinReach(GameTestHelper helper) {
		floor(helper);
		// Zero incubation so the carrier is contagious at once and sample can spread it in the
		// same tick.
		Illness real = swap(test(CoreIllnesses.COMMON_COLD, 0, 0, 400));
		Pig sick = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(1, 1, 1));
		// Two blocks from the carrier, inside the test strain's reach of 4.
		Pig near = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 1));
		// Roughly 6.4 blocks off, past reach 4, so chanceAt gives 0 there.
		Pig far = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(6, 1, 5));
		afterVisible(helper, List.of(sick, near, far), () -> {
			try {
				Illness illness = current(CoreIllnesses.COMMON_COLD);
				Condition carrying = Illnesses.start(sick, illness, Origin.unknown(sick))
						.orElse(null);
				helper.assertTrue(carrying != null && carrying.contagious(),
						"the carrier is not carrying: " + carrying);

				// The test strain's chance of 4.0 keeps the chance at two blocks at 2.0, above any
				// roll, so the near pig is always taken.
				IllnessSystem.sample(helper.getLevel(), sick, carrying, illness);
				helper.assertTrue(Conditions.has(near, CoreIllnesses.COMMON_COLD),
						"it did not reach the body two blocks away");
				helper.assertTrue(!Conditions.has(far, CoreIllnesses.COMMON_COLD),
						"it reached a body six blocks away, past its reach");
				helper.succeed();
			} finally {
				Illnesses.register(real);
			}
		});
	}

	// -- cures ---------------------------------------------------------------------------------------

	/** A remedy ends the illness and leaves the body immune to catching it again. */
	private static void cureEndsItAndLeavesImmunity(GameTestHelper helper) {
		floor(helper);
		Illness real = swap(test(CoreIllnesses.SPORE_LUNG, 0, 0, 400));
		Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 2));
		afterVisible(helper, pig, () -> {
			try {
				Illness illness = current(CoreIllnesses.SPORE_LUNG);
				helper.assertTrue(Illnesses.start(pig, illness, Origin.unknown(pig)).isPresent(),
						"the test illness did not take");
				// Expects exactly one condition cured, the one started just above.
				helper.assertTrue(Cures.apply(pig, new ItemStack(Items.HONEY_BOTTLE)) == 1,
						"the remedy reached nothing");
				helper.assertTrue(!Conditions.has(pig, CoreIllnesses.SPORE_LUNG),
						"the remedy did not end it");
				helper.assertTrue(Illnesses.immune(pig, CoreIllnesses.SPORE_LUNG),
						"coming through it left no immunity");
				helper.assertTrue(Illnesses.start(pig, illness, Origin.unknown(pig)).isEmpty(),
						"it took hold again through immunity");
				helper.succeed();
			} finally {
				Illnesses.register(real);
			}
		});
	}

	// -- bound strains -------------------------------------------------------------------------------

	/**
	 * A cast strain is open and at stage 1 at once, never carries to the body beside it, and runs
	 * out leaving immunity.
	 */
	private static void boundStrainNeverCarries(GameTestHelper helper) {
		floor(helper);
		// A 40-tick run so the cast strain ends well before the 150-tick restore.
		Illness real = swap(test(CoreIllnesses.COMMON_COLD, 0, 0, 40));
		Pig struck = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(1, 1, 1));
		Pig beside = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 1));
		afterVisible(helper, List.of(struck, beside), () -> {
			ticking(helper, struck);
			Illness illness = current(CoreIllnesses.COMMON_COLD);
			// Sets its own length, so the definition's 40-tick run is not what ends it.
			Condition strain = Illnesses.strike(struck, illness, Origin.unknown(struck), 40,
					2_400).orElse(null);

			// A failure here never reaches the teardown below, so the real illness goes back here.
			try {
				helper.assertTrue(strain != null && !strain.contagious() && strain.stage() == 1
						&& !strain.hidden(), "a cast strain is not an open, bound, stage 1"
						+ " condition: " + strain);
				helper.assertTrue(Illnesses.state(strain).bound(),
						"a cast strain is not marked as bound");

				IllnessSystem.sample(helper.getLevel(), struck, strain, illness);
				helper.assertTrue(!Conditions.has(beside, CoreIllnesses.COMMON_COLD),
						"a bound strain carried to the body beside it");
			} catch (RuntimeException e) {
				Illnesses.register(real);
				throw e;
			}

			// And it runs out, leaving immunity behind.
			helper.runAfterDelay(150L, () -> Illnesses.register(real));
			helper.succeedWhen(() -> {
				helper.assertTrue(!Conditions.has(struck, CoreIllnesses.COMMON_COLD),
						"the strain has not run out yet");
				helper.assertTrue(Illnesses.immune(struck, CoreIllnesses.COMMON_COLD),
						"surviving a cast strain left no immunity");
				Illnesses.register(real);
			});
		});
	}

	private static void resistanceBlocksAtStrength(GameTestHelper helper) {
		floor(helper);
		Pig immune = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(1, 1, 1));
		Pig open = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 1));
		afterVisible(helper, List.of(immune, open), () -> {
			Illness influenza = current(CoreIllnesses.INFLUENZA);

			// Resistance 62 is above influenza's strength and 20 is below it; the exposure from
			// each other pig must go the opposite way for each.
			setResistance(helper, immune, 62.0D);
			setResistance(helper, open, 20.0D);

			Optional<Condition> blocked =
					Illnesses.start(immune, influenza, Origin.of(open, immune));
			helper.assertTrue(blocked.isEmpty() && !Conditions.has(immune, CoreIllnesses.INFLUENZA),
					"Influenza (Disease 60) took hold through Disease 62: " + blocked);

			helper.assertTrue(Illnesses.start(open, influenza, Origin.of(immune, open)).isPresent(),
					"Influenza did not take hold at Disease 20");
			helper.succeed();
		});
	}

	// -- helpers -------------------------------------------------------------------------------------

	/** The registered definition of {@code kind}. */
	private static Illness current(Identifier kind) {
		return Illnesses.get(kind).orElseThrow(() ->
				new IllegalStateException(kind + " is not a registered illness"));
	}

	private static Illness test(Identifier kind, int waitMin, int waitMax, int runTicks) {
		return Illness.of(kind).depth(1).incubation(waitMin, waitMax).runs(runTicks, 1)
				.air(4.0D, 4.0D).immunity(2_400).build();
	}

	/** Puts a test's own version in place of the live definition, returning what to put back. */
	private static Illness swap(Illness illness) {
		Illness real = current(illness.kind());
		Illnesses.register(illness);
		return real;
	}

	/**
	 * Sets a mob's Disease resistance to exactly {@code value} by shifting its base value.
	 */
	private static void setResistance(GameTestHelper helper, LivingEntity pig, double value) {
		AttributeInstance attribute = pig.getAttribute(ResistKind.DISEASE.attribute());
		helper.assertTrue(attribute != null, "the pig has no Disease resistance");
		// Shifts the base by the gap between the total and the target, so modifiers on top stay as
		// they are. For example, base 10 and total 15 with target 62 gives base 57.
		attribute.setBaseValue(attribute.getBaseValue() + value - attribute.getValue());
		helper.assertTrue(Math.abs(Resistances.value(pig, ResistKind.DISEASE) - value) < 1.0E-6D,
				"Disease is " + Resistances.value(pig, ResistKind.DISEASE) + ", not " + value);
	}

	/** Runs {@code body} once {@code entity} is in the level, checking every tick. */
	private static void afterVisible(GameTestHelper helper, Entity entity, Runnable body) {
		afterVisible(helper, List.of(entity), body);
	}

	/** Runs {@code body} once, as soon as every one of {@code entities} is in the level. */
	private static void afterVisible(GameTestHelper helper, List<? extends Entity> entities,
			Runnable body) {
		// A one-element array so the lambda can set it; onEachTick keeps calling, and this flag
		// makes body run only once.
		boolean[] started = {false};
		helper.onEachTick(() -> {
			if (started[0]) {
				return;
			}
			for (Entity e : entities) {
				// Any entity not yet in the level means waiting for another tick.
				if (helper.getLevel().getEntity(e.getUUID()) == null) {
					return;
				}
			}
			started[0] = true;
			body.run();
		});
	}

	/** Asserts that {@code entity} stands where the level ticks entities. */
	private static void ticking(GameTestHelper helper, Entity entity) {
		// Only in chunks ticked for entities do conditions advance, so a test pig elsewhere would
		// never change.
		helper.assertTrue(helper.getLevel().isPositionEntityTicking(entity.blockPosition()),
				"a test body stands in a chunk that is not ticked, at "
						+ entity.blockPosition() + ": keep every entity inside the room");
	}

	private static void floor(GameTestHelper helper) {
		for (int x = 0; x <= ROOM_EDGE; x++) {
			for (int z = 0; z <= ROOM_EDGE; z++) {
				helper.setBlock(x, 0, z, Blocks.STONE);
			}
		}
	}

	private static ServerPlayer player(GameTestHelper helper, String prefix) {
		ServerLevel level = helper.getLevel();
		MinecraftServer server = level.getServer();
		// A random suffix keeps each fake player's name distinct from any earlier one still held.
		String name = prefix + Integer.toHexString(
				ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name), false);
		ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
				cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Binds the connection to an in-memory channel so the player can join without a real
		// network.
		new EmbeddedChannel(new ChannelHandler[] {connection});
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		player.setPos(helper.absoluteVec(new Vec3(2.5D, 1.0D, 2.5D)));
		player.setGameMode(GameType.SURVIVAL);
		return player;
	}

	private static void leave(GameTestHelper helper, ServerPlayer... players) {
		MinecraftServer server = helper.getLevel().getServer();
		for (ServerPlayer p : players) {
			if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
				server.getPlayerList().remove(p);
			}
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}
}
