package com.melnevex.adventure.creature;

import com.melnevex.adventure.MelneVexAdventure;
import com.melnevex.adventure.creature.mob.Blobfish;
import com.melnevex.adventure.creature.mob.Gazelle;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.creature.mob.Seabunny;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.world.WorldMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/// In game tests for the creatures.
///
///
/// GameTest is Mojang's in game test framework. These build a small pen of real blocks and creatures in the
/// test world and check what the creatures do inside it.
///
/// - `melnevex_adventure:seabunny_bucket` scoops a Seabunny out of the water with a water bucket.
/// - `melnevex_adventure:seabunny_poisons_biters` poisons whatever strikes a Seabunny.
/// - `melnevex_adventure:blobfish_decompresses` checks a Blobfish decompresses at the surface, scoops into a
///   Bucket of Blobfish, and empties back out still decompressed.
/// - `melnevex_adventure:honey_badger_ignores_poison` leaves a honey badger unpoisoned.
/// - `melnevex_adventure:honey_badger_raids_hive` checks a badger empties a full beehive.
/// - `melnevex_adventure:leopard_seal_trusts_feeder` feeds a leopard seal a cod and counts it a friend.
/// - `melnevex_adventure:gazelle_herd_bolts` alarms a gazelle and drops its fawn to rest when a Creeper is near.
/// - `melnevex_adventure:meerkats_take_cover` sends a few meerkats down their burrows when a Creeper is near.
/// - `melnevex_adventure:meerkat_burrows_at_night` checks that a meerkat on bare stone at night searches for a
///   burrow only a few times, and that it and a newcomer go under soon after a burrow opens up.
/// - `melnevex_adventure:meerkats_land_and_burrow` drops a herd of meerkats beside a burrow at night and
///   expects every one underground.
/// - `melnevex_adventure:water_depth_bands` measures where a spawn band starts and stops in metres of water.
/// - `melnevex_adventure:creature_world_nearest` checks that the nearest block search, with and without
///   section skipping, finds the same block a full scan does.
///
/// And, only where Hard Hoof Portals is installed, against a freshly made planet with its own local time:
///
/// - `melnevex_adventure:creatures_keep_local_time` reads day, night and morning at each meerkat's own place,
///   and checks the meerkat at local midnight goes under while the one at local noon does not.
public final class CreatureBehaviourTests {
    private static final Identifier PEN = id("creature_pen");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /// How long the meerkat on bare stone is watched before its burrow is uncovered, in ticks.
    private static final int MEERKAT_WAIT = 100;

    /// The tests that run at noon, each with its time limit in ticks.
    private static final Map<String, Integer> TESTS = Map.of(
            "seabunny_bucket", 40,
            "seabunny_poisons_biters", 40,
            "honey_badger_ignores_poison", 40,
            "honey_badger_raids_hive", 1600,
            "leopard_seal_trusts_feeder", 40,
            "gazelle_herd_bolts", 200,
            "meerkats_take_cover", 200,
            "water_depth_bands", 20,
            "creature_world_nearest", 20,
            "blobfish_decompresses", 60);

    /// The tests that run at midnight, in an environment of their own, each with its time limit in ticks.
    private static final Map<String, Integer> NIGHT_TESTS = Map.of(
            "meerkat_burrows_at_night", 1000,
            "meerkats_land_and_burrow", 300);

    /// The tests that need Hard Hoof Portals to make a planet. They are registered only when it is loaded.
    private static final Map<String, Integer> PLANET_TESTS = Map.of(
            "creatures_keep_local_time", 12000);

    private static final String PORTALS = "melnevex_portals";

    /// Noon, in ticks of the day.
    private static final int NOON = 6000;

    /// The height of the burrow pads built on a planet.
    private static final int PAD_Y = 200;

    /// How many ticks the meerkat at local noon must have lived before the planet test can pass.
    private static final int NOON_WATCH = 200;

    static {
        FUNCTIONS.register("seabunny_bucket", () -> CreatureBehaviourTests::seabunnyBucket);
        FUNCTIONS.register("seabunny_poisons_biters", () -> CreatureBehaviourTests::seabunnyPoisons);
        FUNCTIONS.register("honey_badger_ignores_poison", () -> CreatureBehaviourTests::badgerIgnoresPoison);
        FUNCTIONS.register("honey_badger_raids_hive", () -> CreatureBehaviourTests::badgerRaidsHive);
        FUNCTIONS.register("leopard_seal_trusts_feeder", () -> CreatureBehaviourTests::sealTrustsFeeder);
        FUNCTIONS.register("gazelle_herd_bolts", () -> CreatureBehaviourTests::gazelleHerdBolts);
        FUNCTIONS.register("meerkats_take_cover", () -> CreatureBehaviourTests::meerkatsTakeCover);
        FUNCTIONS.register("water_depth_bands", () -> CreatureBehaviourTests::waterDepthBands);
        FUNCTIONS.register("creature_world_nearest", () -> CreatureBehaviourTests::nearestMatchesFullScan);
        FUNCTIONS.register("meerkat_burrows_at_night", () -> CreatureBehaviourTests::meerkatBurrowsAtNight);
        FUNCTIONS.register("blobfish_decompresses", () -> CreatureBehaviourTests::blobfishDecompresses);
        FUNCTIONS.register("meerkats_land_and_burrow", () -> CreatureBehaviourTests::meerkatsLandAndBurrow);
        FUNCTIONS.register("creatures_keep_local_time", () -> CreatureBehaviourTests::creaturesKeepLocalTime);
    }

    /// Wire the game tests in to the mod event bus.
    ///
    /// @param modBus the mod event bus
    public static void install(final IEventBus modBus) {
        // The deferred register must be attached to the mod bus before registration runs, or the
        // test functions would not exist when the tests look them up.
        FUNCTIONS.register(modBus);
        modBus.addListener(CreatureBehaviourTests::register);
    }

    private static void register(final RegisterGameTestsEvent event) {
        // Both environments stop the clock. The named function sets the time once, so the tests
        // see a fixed noon or midnight.
        final Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("creature_behaviour"), clockStopped(), atTime("test/noon"));
        final Holder<TestEnvironmentDefinition<?>> night = event.registerEnvironment(
                id("creature_night"), clockStopped(), atTime("test/midnight"));
        TESTS.forEach((name, ticks) -> registerTest(event, environment, name, ticks));
        NIGHT_TESTS.forEach((name, ticks) -> registerTest(event, night, name, ticks));
        // The planet tests only when Hard Hoof Portals is there to make the planet.
        if (ModList.get().isLoaded(PORTALS)) {
            // This has no time function, because the planet test sets the time itself and reads
            // local time from the planet.
            final Holder<TestEnvironmentDefinition<?>> planet = event.registerEnvironment(
                    id("creature_planet"), clockStopped());
            PLANET_TESTS.forEach((name, ticks) -> registerTest(event, planet, name, ticks));
        }
    }

    private static TestEnvironmentDefinition<?> clockStopped() {
        return new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                .set(GameRules.ADVANCE_TIME, false)
                .build());
    }

    private static TestEnvironmentDefinition<?> atTime(final String function) {
        return new TestEnvironmentDefinition.Functions(Optional.of(id(function)), Optional.empty());
    }

    private static void registerTest(final RegisterGameTestsEvent event,
            final Holder<TestEnvironmentDefinition<?>> environment, final String name, final int ticks) {
        // The test function's key must match the name it was registered under in the static block.
        // A map entry with no matching registration would point at nothing.
        event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, PEN, ticks, 0, true, Rotation.NONE)));
    }

    /// Build a square pen on a floor. Its two-high rim is stone holding water when `water` is set, or an oak
    /// fence around an empty pen otherwise.
    ///
    /// @param size  the side of the pen, rim included
    /// @param floor the block under the pen
    /// @param water whether to fill the pen with water
    private static void pen(final GameTestHelper helper, final int size, final Block floor, final boolean water) {
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                helper.setBlock(x, 0, z, floor);
                // The rim is the outermost ring, so a size of 5 leaves a 3 by 3 inside at x and z
                // from 1 to 3. That is why creatures are spawned at 2, 1, 2.
                final boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
                for (int y = 1; y <= 2; y++) {
                    if (edge) {
                        helper.setBlock(x, y, z, water ? Blocks.STONE : Blocks.OAK_FENCE);
                    } else if (water) {
                        helper.setBlock(x, y, z, Blocks.WATER);
                    }
                }
            }
        }
    }

    private static Player holding(final GameTestHelper helper, final ItemStack stack) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    private static void seabunnyBucket(final GameTestHelper helper) {
        // A small pen of water
        pen(helper, 5, Blocks.STONE, true);
        BlockPos spot = new BlockPos(2, 1, 2);
        final Seabunny bunny = helper.spawn(Creatures.SEABUNNY.type(), spot);
        final Player player = holding(helper, new ItemStack(Items.WATER_BUCKET));
        bunny.mobInteract(player, InteractionHand.MAIN_HAND);

        helper.assertTrue(player.getMainHandItem().is(CreatureItems.SEABUNNY_BUCKET.get()), "the water bucket did not become a Bucket of Seabunny");
        helper.assertTrue(bunny.isRemoved(),"the Seabunny stayed in the water after it was scooped up");
        helper.succeed();
    }

    private static void seabunnyPoisons(final GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        final Seabunny bunny = helper.spawn(Creatures.SEABUNNY.type(), new BlockPos(2, 1, 2));
        final Player player = holding(helper, ItemStack.EMPTY);
        bunny.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 1.0F);
        helper.assertTrue(player.hasEffect(MobEffects.POISON),"striking a Seabunny did not poison the attacker");
        helper.succeed();
    }

    private static void blobfishDecompresses(final GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        final Blobfish fish = helper.spawn(Creatures.BLOBFISH.type(), new BlockPos(2, 1, 2));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fish.decompressed(), "the Blobfish did not decompress at the surface"))
                .thenExecute(() -> {
                    Player player = holding(helper, new ItemStack(Items.WATER_BUCKET));
                    fish.mobInteract(player, InteractionHand.MAIN_HAND);
                    ItemStack bucket = player.getMainHandItem();
                    helper.assertTrue(bucket.is(CreatureItems.BLOBFISH_BUCKET.get()), "the water bucket did not become a Bucket of Blobfish");
                    Blobfish again =
                            Creatures.BLOBFISH.type().create(helper.getLevel(), EntitySpawnReason.BUCKET);
                    helper.assertTrue(again != null, "no Blobfish to empty the bucket into");
                    // The bucket's data is read with `CustomData.EMPTY` as the fallback, so a
                    // bucket with no data loads an empty tag instead of failing. The decompression
                    // check below then fails with a clear message.
                    again.loadFromBucketTag(bucket.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag());
                    helper.assertTrue(again.decompressed(), "a blob emptied from its bucket came out a fish again");
                })
                .thenSucceed();
    }

    private static void badgerIgnoresPoison(final GameTestHelper helper) {
        pen(helper, 5, Blocks.GRASS_BLOCK, false);
        final HoneyBadger badger = helper.spawn(Creatures.HONEY_BADGER.type(), new BlockPos(2, 1, 2));
        badger.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        helper.assertTrue(!badger.hasEffect(MobEffects.POISON), "poison took on a honey badger");
        helper.succeed();
    }

    private static void badgerRaidsHive(final GameTestHelper helper) {
        pen(helper, 7, Blocks.GRASS_BLOCK, false);
        final BlockPos hive = new BlockPos(5, 1, 3);
        // A honey level of 5 is the beehive's full level, and emptying it means the level goes
        // back to 0.
        helper.setBlock(hive, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        final HoneyBadger badger = helper.spawn(Creatures.HONEY_BADGER.type(), new BlockPos(2, 1, 3));
        helper.succeedWhen(() -> helper.assertTrue(helper.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL) == 0, "the hive is still full (badger at " + badger.blockPosition() + ", hive at " + helper.absolutePos(hive) + ", action " + badger.action() + ", alive " + badger.isAlive() + ")"));
    }

    private static void sealTrustsFeeder(final GameTestHelper helper) {
        pen(helper, 5, Blocks.STONE, true);
        final LeopardSeal seal = helper.spawn(Creatures.LEOPARD_SEAL.type(), new BlockPos(2, 1, 2));
        final Player player = holding(helper, new ItemStack(Items.COD));
        helper.assertTrue(!seal.trusts(player), "a stranger was trusted before feeding it");
        seal.mobInteract(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(seal.trusts(player), "feeding it a cod did not make it trust the feeder");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "the cod was not eaten");
        helper.succeed();
    }

    private static void gazelleHerdBolts(final GameTestHelper helper) {
        pen(helper, 9, Blocks.GRASS_BLOCK, false);
        final Gazelle adult = helper.spawn(Creatures.GAZELLE.type(), new BlockPos(2, 1, 2));
        final Gazelle fawn = helper.spawn(Creatures.GAZELLE.type(), new BlockPos(3, 1, 2));
        // This is set after spawning, so the fawn starts as an adult for one moment. The check
        // only looks at its later action.
        fawn.setBaby(true);
        final Creeper creeper = helper.spawn(EntityTypes.CREEPER, new BlockPos(6, 1, 6));
        helper.succeedWhen(() -> {
            helper.assertTrue(adult.isAlarmed(), "the gazelle did not notice the creeper (creeper alive " + creeper.isAlive() + ", " + String.format("%.1f", adult.distanceTo(creeper)) + " blocks, in sight " + adult.hasLineOfSight(creeper) + ", a threat " + CreatureWorld.threatens(adult, creeper) + ", day " + helper.getLevel().isBrightOutside() + ")");
            helper.assertTrue(fawn.action() == CreatureAction.REST, "the fawn did not drop down to hide");
        });
    }

    private static void meerkatsTakeCover(final GameTestHelper helper) {
        pen(helper, 9, Blocks.SAND, false);
        final List<Meerkat> mob = List.of(
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(2, 1, 2)),
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(3, 1, 2)),
                helper.spawn(Creatures.MEERKAT.type(), new BlockPos(2, 1, 3)));
        final Creeper creeper = helper.spawn(EntityTypes.CREEPER, new BlockPos(6, 1, 6));
        helper.succeedWhen(() -> {
            helper.assertTrue(mob.stream().anyMatch(Meerkat::isAlarmed), "no meerkat raised the alarm" + " (creeper alive " + creeper.isAlive() + ", actions " + mob.stream().map(PassiveCreature::action).toList() + ", day " + helper.getLevel().isBrightOutside() + ")");
            helper.assertTrue(mob.stream().allMatch(m -> m.action() == CreatureAction.HIDE),
                    "not every meerkat went down its burrow: " + mob.stream().map(m -> m.action() + (m.isAlarmed() ? " alarmed" : " calm") + (m.onGround() ? " on " : " off ") + m.level().getBlockState(m.blockPosition().below()).getBlock()).toList());
        });
    }

    /// A meerkat on bare stone at night must search for a burrow only now and then, and once a burrow opens up
    /// it and a newcomer must both get under within their budgets.
    private static void meerkatBurrowsAtNight(final GameTestHelper helper) {
        pen(helper, 9, Blocks.STONE, false);
        // A strip of sand roofed over with stone, so there is nowhere to dig yet.
        for (int z = 1; z <= 7; z++) {
            for (int x = 6; x <= 7; x++) {
                helper.setBlock(x, 1, z, Blocks.SAND);
                // The stone roof covers the sand, so no sand has open space above it until the
                // roof is removed.
                helper.setBlock(x, 2, z, Blocks.STONE);
            }
        }

        final Meerkat waiting = helper.spawn(Creatures.MEERKAT.type(), new BlockPos(4, 1, 4));
        // These are one-element arrays, so the lambdas can change them. A value of -1 means the
        // event has not happened yet.
        final Meerkat[] newcomer = new Meerkat[1];
        final long[] uncovered = {-1};
        final long[] newcomerDown = {-1};
        final long[] waitingDown = {-1};

        // After the wait, check the meerkat searched sparingly and stayed up, then uncover the sand and drop a
        // second meerkat in.
        helper.runAfterDelay(MEERKAT_WAIT, () -> {
            final int searches = waiting.burrowSearches();
            MelneVexAdventure.LOGGER.info("meerkat_burrows_at_night: {} burrow searches in {} ticks on bare stone at night (one every pass: {})",
                    searches, MEERKAT_WAIT, 50);
            // 10 searches in 100 ticks is at most one every 10 ticks. The logged 50 is the count
            // if it searched on every pass.
            helper.assertTrue(searches <= 10, "a meerkat on bare stone searched " + searches
                    + " times in " + MEERKAT_WAIT + " ticks; it should rest between misses");
            helper.assertTrue(waiting.action() != CreatureAction.HIDE, "a meerkat went down on bare stone");
            for (int z = 1; z <= 7; z++) {
                for (int x = 6; x <= 7; x++) {
                    helper.setBlock(x, 2, z, Blocks.AIR);
                }
            }
            newcomer[0] = helper.spawn(Creatures.MEERKAT.type(), new BlockPos(3, 1, 4));
            uncovered[0] = helper.getTick();
        });
        helper.onEachTick(() -> {
            // Nothing is timed until the burrow is uncovered. Until then, `newcomer[0]` is null,
            // so this guard also prevents a null dereference.
            if (uncovered[0] < 0) return;
            if (newcomerDown[0] < 0 && newcomer[0].action() == CreatureAction.HIDE) newcomerDown[0] = helper.getTick();
            if (waitingDown[0] < 0 && waiting.action() == CreatureAction.HIDE) waitingDown[0] = helper.getTick();
        });

        helper.succeedWhen(() -> {
            // The latching timestamps are needed for success. `action()` on its own could read
            // HIDE and then later flip back.
            helper.assertTrue(uncovered[0] >= 0 && newcomerDown[0] >= 0 && waitingDown[0] >= 0, "not every meerkat is under yet " + "(night " + helper.getLevel().isDarkOutside() + ", waiting " + waiting.action() + " at " + helper.relativePos(waiting.blockPosition()) + (newcomer[0] == null ? "" : ", newcomer " + newcomer[0].action() + " at " + helper.relativePos(newcomer[0].blockPosition())) + ")");
            MelneVexAdventure.LOGGER.info("meerkat_burrows_at_night: newcomer under after {} ticks ({} searches), the waiting one after {} ({} searches in all)",
                    newcomerDown[0] - uncovered[0], newcomer[0].burrowSearches(),
                    waitingDown[0] - uncovered[0], waiting.burrowSearches());
            // Both budgets are counted from the uncovering, not from the spawn. 400 and 600 must
            // stay within the test's 1000-tick limit, minus the `MEERKAT_WAIT` of 100.
            helper.assertTrue(newcomerDown[0] - uncovered[0] <= 400, "the newcomer took " + (newcomerDown[0] - uncovered[0]) + " ticks to get under (budget 400)");
            helper.assertTrue(waitingDown[0] - uncovered[0] <= 600, "the waiting meerkat took " + (waitingDown[0] - uncovered[0]) + " ticks to get under (budget 600)");
        });
    }

    /// Meerkats dropped onto stone at night, beside a strip of sand, must all end up under.
    private static void meerkatsLandAndBurrow(final GameTestHelper helper) {
        pen(helper, 9, Blocks.STONE, false);
        // A strip of sand along the east side to burrow into.
        for (int z = 1; z <= 7; z++) {
            for (int x = 6; x <= 7; x++) {
                helper.setBlock(x, 1, z, Blocks.SAND);
            }
        }

        final List<Meerkat> dropped = new ArrayList<>();
        for (int z = 2; z <= 6; z += 2) {
            for (int x = 2; x <= 3; x++) {
                // Six meerkats, spaced apart and dropped from a little above the floor.
                dropped.add(helper.spawn(Creatures.MEERKAT.type(), new Vec3(x + 0.5, 3.5, z + 0.5)));
            }
        }

        helper.succeedWhen(() -> helper.assertTrue(dropped.stream().allMatch(m -> m.action() == CreatureAction.HIDE),
                "not every dropped meerkat is under (night " + helper.getLevel().isDarkOutside() + "): "
                        + dropped.stream().map(m -> m.action() + " at " + helper.relativePos(m.blockPosition())
                        + (m.onGround() ? "" : " in the air") + ", " + m.burrowSearches() + " searches").toList()));
    }

    /// On a planet with local time, each meerkat reads day, night and morning where it stands: the one at local
    /// midnight goes under and the one at local noon does not.
    private static void creaturesKeepLocalTime(final GameTestHelper helper) {
        // Noon on the spawn's clock.
        helper.setTime(NOON);
        final MinecraftServer server = helper.getLevel().getServer();
        final WorldMaker maker = WorldMaker.get().orElse(null);
        if (maker == null) {
            helper.fail("no world maker is installed (Hard Hoof Portals makes the planets)");
            return;
        }
        final WorldMaker.Result<WorldMaker.World> made = maker.create(server,
                new WorldMaker.Request("creature_time", 128, "flat", "temperate", 0, 20260925L));
        if (!made.ok()) {
            helper.fail("the planet was not made: " + made.problem());
            return;
        }
        final Identifier id = made.value().orElseThrow().id();
        final ServerLevel planet = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        final boolean[] removed = {false};
        // This deletes the planet from a guard, a failed setup check, the catch, the test's end,
        // or success. The `removed` flag makes every call after the first do nothing, so the
        // delete command runs at most once.
        final Runnable remove = () -> {
            if (removed[0]) {
                return;
            }
            // Delete the planet only once, whichever path gets here first.
            removed[0] = true;
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                    "hardhoofportals delete " + id);
        };
        if (planet == null) {
            remove.run();
            helper.fail("not a local-time planet: " + id + " reads null");
            return;
        }
        // Clear the planet's weather before reading day and night on it.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withLevel(planet).withSuppressedOutput(),
                "melnevex weather clear all");
        final Planet p = LocalTime.planet(planet);
        if (p == null || !p.localTime()) {
            remove.run();
            helper.fail("not a local-time planet: " + id + " reads " + p);
            return;
        }
        // Noon on the reference meridian, midnight half a planet east, morning five twenty-fourths west.
        final int noonX = p.referenceX();
        // Half a planet's width east of the reference meridian is twelve hours on. Noon at 6000
        // ticks becomes 18000, which is midnight, so the check below allows 20 ticks either side
        // of 18000.
        final int nightX = p.referenceX() + p.width() / 2;
        // Five twenty-fourths of the width west is five hours earlier. Noon at 6000 minus 5 × 1000
        // gives 1000 ticks, which is early morning. For example, a width of 4800 puts this spot
        // 1000 blocks west.
        final int morningX = p.referenceX() - p.width() * 5 / 24;
        // All three spots share the middle z, so they differ only in x and only longitude sets
        // their local time.
        final int z = p.depth() / 2;
        // A fenced pad under each meerkat.
        final Meerkat noon = meerkat(planet, burrowPad(planet, noonX, z));
        final Meerkat night = meerkat(planet, burrowPad(planet, nightX, z));
        // A spot where it is local morning, just above pad height.
        final BlockPos morning = new BlockPos(morningX, PAD_Y + 1, z);

        // The clock under each meerkat; the planet is deleted if any check fails
        try {
            final int here = LocalTime.timeOfDay(planet, night.getX());
            helper.assertTrue(Math.abs(here - 18000) < 20,
                    "half a planet east of the spawn it is " + DayClock.hhmm(here) + ", not midnight");
            helper.assertTrue(CreatureWorld.isNight(night) && !CreatureWorld.isDay(night),
                    "no night at the meerkat half a planet east");
            helper.assertTrue(CreatureWorld.isDay(noon) && !CreatureWorld.isNight(noon),
                    "no day at the meerkat on the spawn's meridian");
            helper.assertTrue(CreatureWorld.isMorning(planet, morning),
                    "no morning where it is " + DayClock.hhmm(LocalTime.timeOfDay(planet, morningX + 0.5)));
            helper.assertTrue(!CreatureWorld.isMorning(planet, noon.blockPosition())
                            && !CreatureWorld.isMorning(planet, night.blockPosition()),
                    "morning at local noon or midnight");
            helper.assertTrue(CreatureWorld.day(night) == LocalTime.day(planet, night.getX()),
                    "the meerkat's day is not the local day");
        } catch (final RuntimeException e) {
            remove.run();
            throw e;
        }

        // Whether each meerkat has been seen underground: the night one first, the noon one second.
        final boolean[] hid = new boolean[2];
        helper.onEachTick(() -> {
            if (night.action() == CreatureAction.HIDE) {
                hid[0] = true;
            }
            if (noon.action() == CreatureAction.HIDE) {
                hid[1] = true;
            }
        });

        helper.runBeforeTestEnd(remove);
        helper.succeedWhen(() -> {
            // Once the planet is deleted, the meerkats' level is gone and their state means
            // nothing. Returning here without an assertion lets the test pass.
            if (removed[0]) {
                return;
            }
            // The noon meerkat is checked first and on every attempt, so going under at any point
            // fails the test, even after the midnight one has hidden.
            helper.assertTrue(!hid[1],
                    "the meerkat at local noon went down its burrow (" + noon.action() + ", alarmed " + noon.isAlarmed() + ")");
            if (!hid[0]) {
                final BlockPos below = night.blockPosition().below();
                helper.assertTrue(false, "the meerkat at local midnight is not under after "
                        + night.tickCount + " of its ticks: " + night.action()
                        + (night.onGround() ? " on " : " off ")
                        // The block under it may be in an unloaded chunk.
                        + (planet.isLoaded(below) ? planet.getBlockState(below).getBlock() : "an unloaded block"));
            }
            // This keeps a quick success from passing before the noon meerkat has had `NOON_WATCH`
            // ticks to go wrong. Only after it has lived that long does the run count as proof.
            helper.assertTrue(noon.tickCount >= NOON_WATCH, "the meerkat at local noon has ticked " + noon.tickCount + " times");
            // This deletes the planet on success. The `runBeforeTestEnd` hook covers timeouts and
            // failures.
            remove.run();
        });
    }

    /// Build a 5x5 pad at [#PAD_Y]: dirt in the middle and a stone rim fenced one block high. The chunks around
    /// it are loaded first and its own chunk is kept forced.
    ///
    /// @return the middle of the pad
    private static BlockPos burrowPad(final ServerLevel planet, final int x, final int z) {
        final BlockPos middle = new BlockPos(x, PAD_Y, z);
        // Load the chunks around the pad.
        final int cx = x >> 4;
        final int cz = z >> 4;
        // This loads a 5 by 5 square of chunks around the pad, so the blocks and the meerkat's
        // surroundings are in place before anything is built.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                planet.getChunk(cx + dx, cz + dz);
            }
        }
        // Keep the pad's chunk loaded.
        planet.setChunkForced(cx, cz, true);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                final boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                planet.setBlockAndUpdate(middle.offset(dx, 0, dz),
                        (edge ? Blocks.STONE : Blocks.DIRT).defaultBlockState());
                if (edge) {
                    planet.setBlockAndUpdate(middle.offset(dx, 1, dz), Blocks.OAK_FENCE.defaultBlockState());
                }
            }
        }
        return middle;
    }

    private static Meerkat meerkat(final ServerLevel level, final BlockPos floor) {
        final Meerkat meerkat = Creatures.MEERKAT.type().create(level, EntitySpawnReason.COMMAND);
        if (meerkat == null) {
            throw new IllegalStateException("no meerkat");
        }
        // Centred on the block above the floor, standing on it.
        meerkat.snapTo(Vec3.atBottomCenterOf(floor.above()));
        // Keep it from despawning.
        meerkat.setPersistenceRequired();
        level.addFreshEntity(meerkat);
        return meerkat;
    }

    /// [CreatureWorld#nearest], plain and with section skipping, has to find exactly the block a scan of every
    /// block in the box finds. Checked over a seeded random jumble of blocks, from random centres, for several
    /// kinds of block and box sizes.
    private static void nearestMatchesFullScan(final GameTestHelper helper) {
        // A seeded random jumble of blocks, mostly air.
        final RandomSource random = RandomSource.create(20260924L);
        final Block[] jumble = {Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.AIR,
                Blocks.STONE, Blocks.DIRT, Blocks.CLAY, Blocks.OAK_LEAVES, Blocks.OAK_LOG};
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 11; z++) {
                    helper.setBlock(x, y, z, jumble[random.nextInt(jumble.length)]);
                }
            }
        }
        final ServerLevel level = helper.getLevel();
        final List<Predicate<BlockState>> kinds = List.of(CreatureWorld::diggable,
                state -> state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS),
                state -> state.is(BlockTags.BEEHIVES));
        final BiPredicate<Level, BlockPos> roomAbove = (l, p) -> l.isEmptyBlock(p.above());
        // Box half-sizes: horizontal, then vertical.
        final int[][] boxes = {{8, 3}, {8, 6}, {12, 4}, {2, 1}};
        int found = 0;
        for (int i = 0; i < 20; i++) {
            final BlockPos center = helper.absolutePos(
                    new BlockPos(random.nextInt(11), random.nextInt(4), random.nextInt(11)));
            for (final Predicate<BlockState> kind : kinds) {
                // `whole` asks both tests together for each position. The full scan and the plain
                // search use it, so they serve as the reference for the split form.
                final BiPredicate<Level, BlockPos> whole = (l, p) -> kind.test(l.getBlockState(p)) && roomAbove.test(l, p);
                for (final int[] box : boxes) {
                    final BlockPos expected = fullScan(level, center, box[0], box[1], whole);
                    final BlockPos plain = CreatureWorld.nearest(level, center, box[0], box[1], whole);
                    // One test on the block state, the other on the position.
                    final BlockPos skipping = CreatureWorld.nearest(level, center, box[0], box[1], kind, roomAbove);
                    helper.assertTrue(Objects.equals(expected, plain)
                                    && Objects.equals(expected, skipping),
                            "from " + helper.relativePos(center) + " in " + box[0] + "x" + box[1]
                                    + ": a full scan finds " + expected + ", nearest " + plain
                                    + ", with section skipping " + skipping);
                    if (expected != null) {
                        found++;
                    }
                }
            }
        }
        // Most of a pen is air, so if nothing had ever been found the agreement above would say nothing.
        helper.assertTrue(found > 0, "the jumble held nothing to find, so the test proves nothing");
        helper.succeed();
    }

    /// The nearest block in the box that passes the test, asking every block; the earlier scanned one wins
    /// where two are equally near.
    private static @Nullable BlockPos fullScan(final Level level, final BlockPos center, final int h, final int v,
                                               final BiPredicate<Level, BlockPos> test) {
        BlockPos best = null;
        // This starts at `Double.MAX_VALUE` so the first match is always taken. When nothing
        // matches, `best` stays null, and the comparison expects `nearest` to return null as well.
        double bestDistance = Double.MAX_VALUE;
        for (final BlockPos pos : BlockPos.betweenClosed(center.offset(-h, -v, -h), center.offset(h, v, h))) {
            final double distance = pos.distSqr(center);
            // The comparison is a strict less-than, so the first scanned block wins a tie.
            // `nearest` must break ties the same way, or `Objects.equals` fails on blocks that are
            // equally near.
            if (distance < bestDistance && test.test(level, pos)) {
                // `betweenClosed` may hand back one mutable position that is reused on each step.
                // Without `immutable()`, `best` would move on to the last block scanned.
                best = pos.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    private static void waterDepthBands(final GameTestHelper helper) {
        // A 5x5 pen of water two blocks deep: the top block is 1 m down and the one under it 2 m.
        pen(helper, 5, Blocks.STONE, true);
        final BlockPos top = helper.absolutePos(new BlockPos(2, 2, 2));
        final BlockPos bottom = helper.absolutePos(new BlockPos(2, 1, 2));
        final ServerLevel level = helper.getLevel();
        helper.assertTrue(WaterDepth.at(level, top, 64) == 1,
                "the top water block should be 1 m down, not " + WaterDepth.at(level, top, 64));
        helper.assertTrue(WaterDepth.at(level, bottom, 64) == 2,
                "the block under it should be 2 m down, not " + WaterDepth.at(level, bottom, 64));
        helper.assertTrue(WaterDepth.at(level, bottom.below(), 64) == 0, "the stone floor is not in water");
        // A reading past its limit comes back as the limit plus one.
        helper.assertTrue(WaterDepth.at(level, bottom, 1) == 2, "a reading past its limit is the limit plus one");

        // A band from 2 to 40 m should refuse the 1 m block and accept the 2 m block. This checks
        // both edges of the band's lower bound.
        final SpawnConditions deep = new SpawnConditions(Optional.of(new DepthBand(2, 40)), 0, 15);
        helper.assertTrue(!deep.allows(level, top, EntitySpawnReason.NATURAL),
                "a 2-40 m band let a spawn through 1 m down");
        helper.assertTrue(deep.allows(level, bottom, EntitySpawnReason.NATURAL),
                "a 2-40 m band refused a spawn 2 m down");
        helper.succeed();
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private CreatureBehaviourTests() {
    }
}
