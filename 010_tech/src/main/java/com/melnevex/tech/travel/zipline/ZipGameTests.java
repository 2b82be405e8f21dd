/*
 * Registers and defines one zip-line game test. install must put both the function register and
 * the RegisterGameTestsEvent listener on the mod bus. The test sets two tier-1 anchors, strings
 * rope between them as a creative mock player, checks that the upper end keeps 9 m of rope, then
 * hooks the player onto a trolley at the top and passes once the trolley arrives or is removed.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** A zip line strung between two anchors with rope, then ridden to the lower end. */
public final class ZipGameTests {

    /**
     * Test functions in the melnevex_tech namespace; the static block below adds the single entry
     * before install attaches the register to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    private static final BlockPos UPPER = new BlockPos(1, 8, 1);
    /**
     * Four blocks below UPPER and eight along z. The line's length is sqrt(4² + 8²), about 8.94,
     * which ceil takes to 9 m, and its grade is 4/8 = 0.5.
     */
    private static final BlockPos LOWER = new BlockPos(1, 4, 9);

    static {
        FUNCTIONS.register("zip_string_and_ride", () -> ZipGameTests::stringAndRide);
    }

    private ZipGameTests() {}

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(ZipGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // An AllOf environment with no members.
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(id("zip_lines"),
                new TestEnvironmentDefinition.AllOf());
        Identifier name = id("zip_string_and_ride");
        // The test uses the default "empty" structure, a limit of 400 ticks, no setup ticks, is
        // required, and is not rotated.
        event.registerTest(name, new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, name),
                new TestData<>(env, Identifier.withDefaultNamespace("empty"), 400, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    private static void stringAndRide(GameTestHelper helper) {
        // orElseThrow fails the test outright if no T1 anchor block is registered.
        helper.setBlock(UPPER, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        helper.setBlock(LOWER, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        ZipAnchorBlockEntity upper = helper.getBlockEntity(UPPER, ZipAnchorBlockEntity.class);
        ZipAnchorBlockEntity lower = helper.getBlockEntity(LOWER, ZipAnchorBlockEntity.class);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // The same player clicks both anchors, so the first click's pending end is matched by the
        // second and the line is strung.
        ZipLines.useRope(helper.getLevel(), helper.absolutePos(UPPER), upper, player);
        ZipLines.useRope(helper.getLevel(), helper.absolutePos(LOWER), lower, player);
        helper.assertTrue(ZipLines.stillStrung(helper.getLevel(), helper.absolutePos(UPPER), helper.absolutePos(LOWER)),
                "the line was not strung");
        helper.assertTrue(upper.rope() == 9, "the upper end keeps " + upper.rope() + " m of rope, not 9");
        // Puts the player 2.2 blocks below the upper tie point, the depth riderBox uses for a
        // hanging rider.
        player.snapTo(upper.tie().x, upper.tie().y - 2.2, upper.tie().z);
        ZipLines.ride(helper.getLevel(), helper.absolutePos(UPPER), upper, player);
        helper.assertTrue(player.getVehicle() instanceof ZipTrolley, "the player is not on a trolley");
        ZipTrolley trolley = (ZipTrolley) player.getVehicle();
        // succeedWhen checks again each tick until the trolley has arrived or been removed, or the
        // time limit fails the test with its position along the line.
        helper.succeedWhen(() -> helper.assertTrue(trolley.arrived() || trolley.isRemoved(),
                "the trolley is " + trolley.along() + " blocks along"));
    }
}
