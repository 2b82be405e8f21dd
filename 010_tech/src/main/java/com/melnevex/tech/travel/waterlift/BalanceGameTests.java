package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.steam.FluidPipeBlock;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.travel.lift.LiftKind;
import com.mojang.logging.LogUtils;

import java.util.Locale;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/** Game tests for the balance lift. */

public final class BalanceGameTests {

    private static final Identifier SHAFTS = id("balance_shafts");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Maps each test name to its time limit in ticks; every entry needs a matching test function
     * registered below.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "balance_cycle_ledger", 1000,
            "balance_natural_head_only", 400);

    /**
     * These positions belong to the shared test structure; the pipe route in pipe() is laid out
     * around the head at this spot.
     */
    private static final BlockPos HEAD = new BlockPos(2, 24, 3);
    private static final BlockPos HIGH_PUMP = new BlockPos(5, 26, 5);
    private static final BlockPos LOW_PUMP = new BlockPos(5, 2, 5); // the natural-head test's bottom pool

    private static final Logger LOGGER;

    static {
        FUNCTIONS.register("balance_cycle_ledger", () -> BalanceGameTests::cycleLedger);
        FUNCTIONS.register("balance_natural_head_only", () -> BalanceGameTests::naturalHeadOnly);
        LOGGER = LogUtils.getLogger();
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(BalanceGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // Both tests share one environment with no extra setup.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("water_lifts"), new TestEnvironmentDefinition.AllOf());
        // Each test runs on the same structure, without rotation, and is marked as required.
        TESTS.forEach((name, ticks) -> event.registerTest(
                id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, SHAFTS, ticks, 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** Head on the shaft with both cars hung, ready to run. */
    private static BalanceHeadBlockEntity lift(GameTestHelper helper) {
        // Lays a stone floor under the 7 by 7 test area first.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        helper.setBlock(HEAD, BalanceContent.HEADS.block(Tier.T2).orElseThrow().get().defaultBlockState()
                .setValue(BalanceHeadBlock.FACING, Direction.EAST));
        BalanceHeadBlockEntity head = helper.getBlockEntity(HEAD, BalanceHeadBlockEntity.class);
        // Hang two default cars.
        for (int i = 0; i < 2; i++) {
            Component refused = head.hang(helper.getLevel(), LiftKind.BALANCE);
            helper.assertTrue(refused == null, "car " + (i == 0 ? "A" : "B") + " would not hang: "
                    + (refused == null ? "" : refused.getString()));
        }
        return head;
    }

    /** A walled pool of water with a pump on top of it. */
    private static void pool(GameTestHelper helper, BlockPos pump) {
        // The pool's water sits one block below the pump, with a stone floor one block under that.
        int y = pump.getY() - 1;
        // A two-block trough, walled in on every side.
        for (int z = 4; z <= 5; z++) {
            helper.setBlock(5, y - 1, z, Blocks.STONE);
            helper.setBlock(4, y, z, Blocks.STONE); // west wall
            helper.setBlock(6, y, z, Blocks.STONE); // east wall
            helper.setBlock(5, y, z, Blocks.WATER);
        }
        helper.setBlock(5, y, 3, Blocks.STONE); // north end
        helper.setBlock(5, y, 6, Blocks.STONE); // south end
        helper.setBlock(pump, SteamContent.WATER_PUMP_1.get());
    }

    private static void pipe(GameTestHelper helper, BlockPos pump) {
        FluidPipeBlock pipe = SteamContent.FLUID_PIPE_1.get();
        int y = pump.getY();
        // Out of the pump's west face, up to y 26, north over the head, then down onto it.
        helper.setBlock(4, y, 5, pipe);
        helper.setBlock(3, y, 5, pipe);
        // The riser climbs from the pump's height to y 26, one above the head, and the last pipe
        // drops onto the head from above.
        for (int up = y; up <= 26; up++) {
            helper.setBlock(2, up, 5, pipe);
        }
        helper.setBlock(2, 26, 4, pipe);
        helper.setBlock(2, 26, 3, pipe);
        helper.setBlock(2, 25, 3, pipe);
    }

    /**
     * The cycle's energy ledger: with a rider on car B at the bottom, send the lift and check that car B
     * rises to the top, car A empties at the bottom, and the head's ledger balances.
     */
    private static void cycleLedger(GameTestHelper helper) {
        BalanceHeadBlockEntity head = lift(helper);
        pool(helper, HIGH_PUMP);
        pipe(helper, HIGH_PUMP);
        BalanceCar a = head.carA();
        BalanceCar b = head.carB();
        helper.assertTrue(a != null && b != null, "the cars did not hang");
        // One rider on car B's deck.
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        // Puts the rider at deck height before boarding, which the per-tick check below expects
        // while riding.
        rider.snapTo(b.getX(), b.getY() + b.kind().floor(), b.getZ());
        helper.assertTrue(rider.startRiding(b), "the rider could not board car B");
        // The cars start at opposite ends, so car A's height marks the top and car B's the bottom
        // of the run.
        double topA = a.getY();
        // Car B starts at the bottom.
        double bottomB = b.getY();
        long armed = helper.getTick();
        // Arrays let the tick callbacks change these values, since lambdas can only capture
        // effectively final locals.
        boolean[] sent = {false};
        double[] peak = {0.0}; // car A's water, at its fullest
        helper.onEachTick(() -> {
            // Send once more than 5 ticks have passed and the head's water is natural.
            if (!sent[0] && helper.getTick() - armed > 5 && head.verdict().natural()) {
                sent[0] = head.send();
            }
            if (a.water() > peak[0]) {
                peak[0] = a.water();
            }
            // While riding, the rider must stand on car B's deck.
            if (rider.getVehicle() == b) {
                helper.assertTrue(Math.abs(rider.getY() - (b.getY() + b.kind().floor())) < 0.01,
                        "the rider is not standing on car B's deck");
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(sent[0], "the lift was never sent: " + head.describe());
            helper.assertTrue(head.status() == BalanceHeadBlockEntity.Status.READY,
                    "the lift is " + head.describe());
            // Energy figures below use this drop height: water energy is litres times 9.81 times
            // the run, so 100 L over 20 m gives 19620 J.
            double run = topA - bottomB;
            helper.assertTrue(Math.abs(b.getY() - topA) < 1.0e-3,
                    "car B is at y " + b.getY() + ", not at the top " + topA + " (" + head.describe() + ")");
            helper.assertTrue(Math.abs(a.getY() - bottomB) < 1.0e-3,
                    "car A is at y " + a.getY() + ", not at the bottom " + bottomB);
            // The rider was carried up, not flung off.
            helper.assertTrue(rider.getVehicle() == b, "the rider fell off");
            // Car A emptied at the bottom, and at its fullest held about the water needed to outweigh
            // car B with its rider.
            helper.assertTrue(a.water() == 0.0, "car A did not empty at the bottom: " + a.water() + " L");
            // The expected fill is what outweighs car B loaded with an 80 kg rider, compared
            // against an empty car of the same kind.
            double needed = BalancePhysics.waterNeeded(
                    LiftKind.BALANCE.kg, LiftKind.BALANCE.kg + 80.0);
            // The peak may be off by up to 2 L, since the water stops coming in over whole ticks.
            helper.assertTrue(Math.abs(peak[0] - needed) < 2.0,
                    "the top car took " + peak[0] + " L, not the " + needed + " L it needed");
            BalanceLedger l = head.ledger();
            double g = 9.81;
            helper.assertTrue(Math.abs(l.waterJ() - peak[0] * g * run) < 1.0,
                    "the water gave " + l.waterJ() + " J, not " + (peak[0] * g * run));
            helper.assertTrue(Math.abs(l.raisedJ() - 80.0 * g * run) < 1.0, // 80 kg standing in car B
                    "the rider rose " + l.raisedJ() + " J, not " + (80.0 * g * run));
            helper.assertTrue(Math.abs(l.imbalance()) < 1e-3,
                    "the ledger is off by " + l.imbalance() + " J");
            // Start and end at rest: no motion energy is left over.
            helper.assertTrue(Math.abs(l.motionJ()) < 1e-6,
                    "the cars' motion was not all taken back: " + l.motionJ() + " J");
            // Both the brake and friction took some energy.
            helper.assertTrue(l.brakeJ() > 0 && l.frictionJ() > 0,
                    "brake " + l.brakeJ() + " J, friction " + l.frictionJ() + " J");
            // Less was raised than the water gave.
            helper.assertTrue(l.raisedJ() < l.waterJ(),
                    "it raised " + l.raisedJ() + " J on " + l.waterJ() + " J of water");
            // One send must count as exactly one trip.
            helper.assertTrue(l.trips() == 1, "trips: " + l.trips());
            LOGGER.info("balance_cycle_ledger: {} L of water fell {} m: water {} J = raised {} J + friction {} "
                    + "J + brake {} J + motion {} J (off by {} J)",
                    Math.round(peak[0]), String.format(Locale.ROOT, "%.4f", run), fmt(l.waterJ()),
                    fmt(l.raisedJ()), fmt(l.frictionJ()), fmt(l.brakeJ()), fmt(l.motionJ()),
                    String.format(Locale.ROOT, "%.2e", l.imbalance()));
        });
    }

    /**
     * Only natural head counts: with a pumped pool at the bottom the head's water is not natural and it
     * takes none; once the low pump is gone, the high pool alone is natural and fills the head.
     */
    private static void naturalHeadOnly(GameTestHelper helper) {
        BalanceHeadBlockEntity head = lift(helper);
        pool(helper, HIGH_PUMP);
        pipe(helper, HIGH_PUMP);
        // A second pool and pump at the bottom feed the same pipe, so the head sees water pumped
        // uphill.
        pool(helper, LOW_PUMP);
        pipe(helper, LOW_PUMP);
        long start = helper.getTick();
        boolean[] removed = {false};
        helper.onEachTick(() -> {
            long t = helper.getTick() - start;
            // At tick 60 the head has had time to trace its pipes; the low pump must have kept it
            // from taking any water.
            if (t == 60) {
                helper.assertTrue(head.verdict().sources() >= 2,
                        "the head found " + head.verdict().sources() + " sources on its pipes");
                helper.assertTrue(!head.verdict().natural(),
                        "a pump on a pool at the bottom counted as natural head");
                helper.assertTrue(head.verdict().low() != null
                        && head.verdict().low().kind() == NaturalHead.Kind.PUMP,
                        "the low source was not named: " + head.verdict().low());
                helper.assertTrue(head.tank().amount() == 0,
                        "the head took " + head.tank().amount() + " mB of water pushed uphill");
                // Remove the low pump, leaving only the high pool.
                helper.setBlock(LOW_PUMP, Blocks.AIR);
                removed[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            // Holds success back until the low pump is gone, so the first check cannot pass too
            // early.
            helper.assertTrue(removed[0], "not yet");
            helper.assertTrue(head.verdict().natural(),
                    "with only the high pool the head's water is still not natural: " + head.describe());
            helper.assertTrue(head.tank().amount() > 0, "the head took no water from the high pool");
        });
    }

    private static String fmt(double joules) {
        return String.format(Locale.ROOT, "%.1f", joules);
    }

    private BalanceGameTests() {}
}
