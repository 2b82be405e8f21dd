package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.lift.CounterweightBlockEntity;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.melnevex.tech.travel.lift.LiftKind;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The diving bell, end to end: the bell is hung from a Lift Pulley in a water-filled well,
 * lowered by the lift, and filled by a bellows pump.
 */
public final class BellGameTests {
    private static final Identifier WELL = id("bell_well");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Each entry is a test name and its time limit in ticks; each name must match a function
     * registered below.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "bell_air_squeezes", 800,
            "bell_pump_tops_up", 1_200);

    /** The Pulley sits above the well's middle column; crank, brake, counterweight and pump ring it. */
    private static final BlockPos HEAD = new BlockPos(2, 39, 2);
    /**
     * Water fills y 1 to 34 in the middle column, so the well is 34 m deep from the floor's top
     * face.
     */
    private static final int WATER_TOP = 34;

    static {
        FUNCTIONS.register("bell_air_squeezes", () -> BellGameTests::airSqueezes);
        FUNCTIONS.register("bell_pump_tops_up", () -> BellGameTests::pumpTopsUp);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(BellGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                id("bells"),
                new TestEnvironmentDefinition.AllOf());
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData<>(env, WELL, ticks, 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    // ------------------------------------------------------------------ the rig

    /** A well to the bell's feet, a machine on the surface, and the pump the bell breathes from. */
    private static DivingBell build(GameTestHelper helper, int counterKg) {
        // Floor
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // 3×3 stone shaft with water in its middle column, where the bell hangs.
        for (int y = 1; y <= WATER_TOP; y++) {
            for (int x = 1; x <= 3; x++) {
                for (int z = 1; z <= 3; z++) {
                    helper.setBlock(x, y, z, (x == 2 && z == 2) ? Blocks.WATER : Blocks.STONE);
                }
            }
        }
        helper.setBlock(HEAD, LiftContent.PULLEY.get());
        helper.setBlock(HEAD.east(), LiftContent.CRANK.get());
        helper.setBlock(HEAD.south(), LiftContent.BRAKE.get());
        helper.setBlock(HEAD.west(), LiftContent.COUNTERWEIGHT.get());
        helper.setBlock(HEAD.north(), BellContent.PUMPS.block(Tier.T2).orElseThrow().get());

        // The counterweight goes in the real slots, the way a player would put it there.
        SimpleContainer items =
                helper.getBlockEntity(HEAD.west(), CounterweightBlockEntity.class).items();
        int slot = 0;
        // Each cobblestone counts as one kilogram here and a slot holds 64, so 120 kg fills 64 +
        // 56 in two slots.
        for (int lead = counterKg; lead > 0; lead -= 64) {
            items.setItem(slot, new ItemStack(Items.COBBLESTONE, Math.min(64, lead)));
            slot++;
        }

        LiftHeadBlockEntity head =
                helper.getBlockEntity(HEAD, LiftHeadBlockEntity.class);
        // hang returns null on success and a reason message when it refuses.
        Component refused = head.hang(helper.getLevel(), LiftKind.BELL);
        helper.assertTrue(refused == null, "the bell would not hang: "
                + (refused == null ? "" : refused.getString()));
        helper.assertTrue(head.car() instanceof DivingBell,
                "the Pulley hung a " + head.car() + ", not a Diving Bell");
        return (DivingBell) head.car();
    }

    private static Player board(GameTestHelper helper, LiftCar car) {
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        // The rider is placed on the car's floor first so startRiding finds them close enough to
        // board.
        rider.snapTo(car.getX(), car.getY() + car.kind().floor(), car.getZ());
        helper
                .assertTrue(rider.startRiding(car), "the rider could not board the bell");
        return rider;
    }

    private static double floorY(GameTestHelper helper) {
        // the floor is a stone layer at y 0, so its top face is y 1
        return helper.absolutePos(new BlockPos(2, 1, 2)).getY();
    }

    private static double surfaceY(GameTestHelper helper) {
        // The water's top is the top face of its highest block at y 34, so one above.
        return helper.absolutePos(new BlockPos(2, WATER_TOP + 1, 2)).getY();
    }

    // ------------------------------------------------------------------ tests

    /**
     * The bell goes the whole way down unpumped: its air follows Boyle's law every tick, the water
     * reaches the rider's eyes about 30 m down, and breathing uses up surface air.
     */
    private static void airSqueezes(GameTestHelper helper) {
        DivingBell bell = build(helper, 120);
        Player rider = board(helper, bell);

        // Release the brake so the bell goes down.
        helper.useBlock(HEAD.south(), helper.makeMockPlayer(GameType.SURVIVAL));

        double floor = floorY(helper);
        double surface = surfaceY(helper);
        double[] last = { Double.NaN, Double.NaN };
        double[] firstDry = { Double.NaN };
        boolean[] flooded = { false };
        double[] floodedAt = { Double.NaN };

        // Checks run only once the bell is in water; before that its pocket is not tracked.
        helper.onEachTick(() -> {
            if (!bell.wet()) {
                return;
            }
            BellAir.Pocket pocket = bell.pocket();
            double air = bell.air();

            // Boyle's law, checked against the bell's own books every tick.
            helper.assertTrue(Math.abs(pocket.airL() * pocket.atm() - air) < 1e-3 * air,
                    "Boyle's law broke: " + pocket.airL() + " L at " + pocket.atm()
                            + " atm holds " + air + " surface L");

            // Nobody is pumping, so neither the surface air nor the pocket may grow.
            if (!Double.isNaN(last[1])) {
                helper.assertTrue(air <= last[1] + 1e-6,
                        "the air grew from " + last[1] + " to " + air + " surface L with nobody pumping");
            }
            if (!Double.isNaN(last[0])) {
                helper.assertTrue(pocket.airL() <= last[0] + 1e-6,
                        "the air grew from " + last[0] + " to " + pocket.airL() + " L going down");
            }
            last[0] = pocket.airL();
            last[1] = air;

            if (Double.isNaN(firstDry[0])) {
                firstDry[0] = air;
            }
            // Only the first tick the eyes go under is recorded, as depth below the surface.
            if (!flooded[0] && !pocket.riderBreathes()) {
                flooded[0] = true;
                floodedAt[0] = surface - bell.getY();
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(bell.getY() - floor) < 1e-6,
                    "the bell is at y " + bell.getY() + ", not on the floor " + floor);

            BellAir.Pocket pocket = bell.pocket();
            helper.assertTrue(pocket.share() < 0.30,
                    "34 m down the bell is still " + Math.round(pocket.share() * 100) + "% air");
            helper.assertTrue(flooded[0],
                    "the rider could still breathe on the bell's own air 34 m down");
            // The rider's eyes, 1.8 m off the floor, should go under about 30 m down.
            helper.assertTrue(floodedAt[0] > 27.0 && floodedAt[0] < 33.0,
                    "the water reached the rider's eyes " + floodedAt[0] + " m down, not about 30");
            helper.assertTrue(rider.getVehicle() == bell, "the rider fell out of the bell");
            helper.assertTrue(bell.air() < firstDry[0], "breathing used no air");

            LOGGER.info("bell_air_squeezes: sealed {} surface L; the water reached the rider's eyes {} m down; on the floor {} atm, {}% air",
                    Math.round(firstDry[0]), String.format(Locale.ROOT, "%.2f", floodedAt[0]),
                    String.format(Locale.ROOT, "%.2f", pocket.atm()), Math.round(pocket.share() * 100));
        });
    }

    /**
     * The bell starts on the floor with its rider under water, and the bellows pump is worked
     * stroke by stroke until the hull is full, the rider breathes again, and the environment at
     * the rider's eyes reads the bell's air.
     */
    private static void pumpTopsUp(GameTestHelper helper) {
        // The heavier counterweight keeps the bell from sinking or rising while it sits on the
        // floor.
        DivingBell bell = build(helper, 240);
        double floor = floorY(helper);
        // Start the bell on the floor of the well.
        bell.setPos(bell.getX(), floor, bell.getZ());
        Player rider = board(helper, bell);
        Player pumper = helper.makeMockPlayer(GameType.SURVIVAL);

        long start = helper.getTick();
        int[] strokes = { 0 };
        int[] airAtStart = { -1 };
        boolean[] full = { false };
        helper.onEachTick(() -> {
            long t = helper.getTick() - start;
            // Air is set at tick 2, after the bell is placed, so the water starts 0.2 m above the
            // eyes.
            if (t == 2) {
                // Leave only enough air for the water to stand 0.2 m above the rider's eyes.
                bell.setAirForTest(BellAir.surfaceAtWaterRise(BellAir.EYE + 0.2, bell.rimAtm(), bell.metresPerAtm()));
            }
            if (t == 5) {
                airAtStart[0] = rider.getAirSupply();
            }
            if (t == 20) {
                helper.assertTrue(bell.wet() && !bell.pocket().riderBreathes(),
                        "34 m down on its own air the rider should be under water: "
                                + Math.round(bell.pocket().share() * 100) + "% air at " + bell.pocket().atm() + " atm");
                helper.assertTrue(rider.getAirSupply() < airAtStart[0],
                        "the rider held their breath for nothing: air " + rider.getAirSupply());
            }
            // A stroke every 4 ticks until the hull is full, starting after the drowning check at
            // tick 20.
            if (t > 20 && !full[0] && t % 4 == 0) {
                helper.useBlock(HEAD.north(), pumper);
                strokes[0]++;
            }
            if (!full[0] && bell.pocket().waterRise() <= 1e-9 && t > 20) {
                full[0] = true;
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(full[0],
                    "the pump has not filled the bell: " + Math.round(bell.pocket().share() * 100)
                            + "% after " + strokes[0] + " strokes");

            double rim = bell.rimAtm();
            // The last stroke may overshoot before venting, so the air may differ from full by up
            // to one stroke.
            helper.assertTrue(Math.abs(bell.air() - BellAir.fullAt(rim)) < BellAir.PUMP_STROKE_L,
                    "the bell holds " + bell.air() + " L, not the " + BellAir.fullAt(rim)
                            + " surface L that fill it at " + rim + " atm");
            helper.assertTrue(bell.pocket().riderBreathes(), "full, and the rider still cannot breathe");
            // Breathing again, the rider's breath comes back in full.
            helper.assertTrue(rider.getAirSupply() == rider.getMaxAirSupply(),
                    "the rider's breath is back to only " + rider.getAirSupply());

            // The rider's eyes are in air at the bell's own pressure.
            BlockPos eyes = BlockPos.containing(rider.getX(), rider.getEyeY(), rider.getZ());
            Reading reading = Environment.read(helper.getLevel(), eyes);
            helper.assertTrue(reading.medium() == Reading.Medium.AIR,
                    "the environment at the rider's eyes reads " + reading.medium());
            helper.assertTrue(Math.abs(reading.pressureAtm() - bell.pocket().atm()) < 0.01,
                    "it reads " + reading.pressureAtm() + " atm, the bell holds " + bell.pocket().atm());
            helper.assertTrue(reading.pressureAtm() > 4.0,
                    "34 m down the bell's air should be over 4 atm: " + reading.pressureAtm());

            // Higher up, the well is still water.
            Reading beside = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(2, 20, 2)));
            helper.assertTrue(beside.medium() == Reading.Medium.WATER,
                    "the well above the bell reads " + beside.medium());

            LOGGER.info("bell_pump_tops_up: {} strokes filled the bell to {} surface L at {} atm; the rider's eyes read {} at {} atm",
                    strokes[0], Math.round(bell.air()), String.format(Locale.ROOT, "%.2f", rim),
                    reading.medium(), String.format(Locale.ROOT, "%.2f", reading.pressureAtm()));
        });
    }

    private BellGameTests() {
    }
}
