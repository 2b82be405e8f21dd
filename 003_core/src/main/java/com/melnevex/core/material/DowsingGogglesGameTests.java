/*
 * Registers three game-test functions in a deferred test-function register, then, when the
 * game-tests event fires, registers one shared environment and one test per name in TESTS, each
 * built on the empty structure. scanRadius places lead ore at fixed distances and checks what each
 * pulse level's scan outlines, hazes and counts. tuftCost spawns a survival player and checks what
 * each pulse spends and returns, clearing the goggles' cooldown between pulses. lens checks which
 * sample items tune the lens. The tests that change the world or add a player undo it in finally
 * blocks. install must be given the mod bus so that both the functions and the tests get
 * registered.
 */
package com.melnevex.core.material;

import com.melnevex.core.magic.Tuft;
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
import net.minecraft.core.component.DataComponentType;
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
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the {@link DowsingGoggles}: three functions sharing the
 * {@code melnevex_core:dowsing_goggles} environment.
 */
final class DowsingGogglesGameTests {

    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Filled in the static block and attached to the mod bus by install, so the functions exist
     * before register looks them up by key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /**
     * Each name serves both as the test id and as the key of its function, so it must match one of
     * the names registered in the static block.
     */
    private static final String[] TESTS = {
            "goggles_scan_radius",
            "goggles_tuft_cost",
            "goggles_lens"
    };

    static {
        FUNCTIONS.register("goggles_scan_radius", () -> DowsingGogglesGameTests::scanRadius);
        FUNCTIONS.register("goggles_tuft_cost", () -> DowsingGogglesGameTests::tuftCost);
        FUNCTIONS.register("goggles_lens", () -> DowsingGogglesGameTests::lens);
    }

    private DowsingGogglesGameTests() {
    }

    /**
     * Both steps are needed: the first puts the functions into the registry, the second adds the
     * tests that point at them.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DowsingGogglesGameTests::register);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void register(RegisterGameTestsEvent event) {
        // A single AllOf environment with no parts, shared by all three tests.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("dowsing_goggles"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE);
            // The instance refers to its function by a registry key made from the same id, not by
            // the function object.
            event.registerTest(id(name),
                    new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    // ---- pulse radius ----

    // Ore at 10, 16, 20, 30 and 33 blocks: every pulse must outline the 10 and the 16, and show
    // the rest only as haze while its radius reaches them.
    private static void scanRadius(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        TagKey<Block> leadOres = CoreMaterials.LEAD.ores();
        BlockState ore = CoreMaterials.LEAD.block(Metal.Form.ORE).get().defaultBlockState();

        // Every ore position is an offset from this absolute origin; the offsets use 6-8-10 and
        // 12-16-20 right triangles, so at10 and at20 lie exactly 10 and 20 blocks away.
        BlockPos origin = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos at10 = origin.offset(6, 8, 0);
        BlockPos at16 = origin.offset(0, 16, 0);
        BlockPos at20 = origin.offset(12, 16, 0);
        BlockPos at30 = origin.offset(0, 30, 0);
        BlockPos at33 = origin.offset(0, 33, 0);
        List<BlockPos> placed = List.of(at10, at16, at20, at30, at33);

        try {
            for (BlockPos pos : placed) {
                level.setBlockAndUpdate(pos, ore);
            }
            // A chest beside the origin, which is not lead ore.
            level.setBlockAndUpdate(origin.offset(2, 0, 0), Blocks.CHEST.defaultBlockState());

            // Named level0 because level already holds the ServerLevel; the pulse levels 1 to 3
            // give radii 16, 24 and 32.
            for (int level0 = 1; level0 <= 3; level0++) {
                int radius = DowsingGoggles.radius(level0);
                DowsingGogglesScan.Result result =
                        DowsingGoggles.scan(level, origin, leadOres, radius);
                String at = "pulse " + level0 + " (radius " + radius + "): ";

                helper.assertTrue(result.outlines().contains(at10) && result.outlines().contains(at16),
                        at + "the ore at 10 and 16 blocks is not outlined: " + result.outlines());
                // The ore at 16 sits on the edge of the smallest radius, so anything farther must
                // never be outlined, at any level.
                for (BlockPos far : List.of(at20, at30, at33)) {
                    helper.assertTrue(!result.outlines().contains(far),
                            at + "ore " + far + " past 16 blocks is outlined");
                }
                // Haze over an ore past 16 blocks shows exactly while the pulse radius reaches it.
                helper.assertTrue(result.haze().contains(cell(at20)) == (radius >= 20),
                        at + "haze over the ore at 20 blocks: " + result.haze());
                helper.assertTrue(result.haze().contains(cell(at30)) == (radius >= 30),
                        at + "haze over the ore at 30 blocks: " + result.haze());
                // 33 blocks lies past the largest radius of 32, so no pulse may haze it.
                helper.assertTrue(!result.haze().contains(cell(at33)),
                        at + "the ore at 33 blocks shows");
                // Counts the far ores inside the radius: radius 16 gives 0, 24 gives 1 (only
                // at20), 32 gives 2; the check is a lower bound, so extra veins pass.
                int veinsHere = radius >= 30 ? 2 : radius >= 20 ? 1 : 0;
                helper.assertTrue(result.veins() >= veinsHere,
                        at + result.veins() + " veins");
                // Re-reads the world at every outlined position, so an outline on the chest or on
                // air fails.
                helper.assertTrue(result.outlines().stream()
                                .allMatch(pos -> level.getBlockState(pos).is(leadOres)),
                        at + "an outline that is not lead ore");
                helper.assertTrue(result.read() <= 64, at + "read " + result.read() + " sections");
            }
            // The expectations inside the loop depend on exactly these radii, so they are pinned
            // here.
            helper.assertTrue(DowsingGoggles.radius(1) == 16 && DowsingGoggles.radius(2) == 24
                            && DowsingGoggles.radius(3) == 32,
                    "the pulse radii are not 16, 24 and 32");
        } finally {
            // Runs even when an assertion throws, so a failed run leaves no ore or chest behind.
            for (BlockPos pos : placed) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
            level.setBlockAndUpdate(origin.offset(2, 0, 0), Blocks.AIR.defaultBlockState());
        }
        helper.succeed();
    }

    // ---- the charge ----

    private static void tuftCost(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        // Three blocks east of the eye's block, well inside the 16-block radius of every pulse
        // level.
        BlockPos ore = BlockPos.containing(player.getEyePosition()).offset(3, 0, 0);

        try {
            level.setBlockAndUpdate(ore,
                    CoreMaterials.LEAD.block(Metal.Form.ORE).get().defaultBlockState());
            // Raw lead as the lens, so the tuned target should read the lead ore tag.
            ItemStack goggles = tuned(new ItemStack(CoreMaterials.LEAD.item(Metal.Form.RAW).get()));
            player.setItemSlot(EquipmentSlot.HEAD, goggles);
            // The stack read back from the head slot is the one whose cooldown group settle
            // clears.
            ItemStack worn = player.getItemBySlot(EquipmentSlot.HEAD);

            for (int level0 = 1; level0 <= 3; level0++) {
                // Resetting to 50 before each level makes 50 minus what is left equal that level's
                // cost alone.
                Tuft.set(player, 50.0F);
                DowsingGoggles.PulseResult shown = DowsingGoggles.pulse(player, level0);
                float spent = 50.0F - Tuft.get(player);

                helper.assertTrue(shown.outcome() == DowsingGoggles.Outcome.SHOWN,
                        "pulse " + level0 + " was " + shown.outcome());
                // Float tolerance, since the tuft is a float while the costs compare as whole
                // numbers.
                helper.assertTrue(Math.abs(spent - DowsingGoggles.cost(level0)) < 0.001
                                && shown.cost() == DowsingGoggles.cost(level0),
                        "pulse " + level0 + " took " + spent + " tuft, not "
                                + DowsingGoggles.cost(level0));
                helper.assertTrue(shown.found() != null && shown.found().outlines().contains(ore),
                        "pulse " + level0 + " did not outline the ore beside the player");
                helper.assertTrue(shown.target() != null
                                && shown.target().ores().equals(CoreMaterials.LEAD.ores()),
                        "raw lead tuned the lens to " + shown.target());
                // A second pulse while the lenses settle spends nothing.
                DowsingGoggles.PulseResult early = DowsingGoggles.pulse(player, level0);
                // The tuft must be exactly where the first pulse left it, so the early pulse spent
                // nothing.
                helper.assertTrue(early.outcome() == DowsingGoggles.Outcome.SETTLING
                                && Math.abs(50.0F - Tuft.get(player) - spent) < 0.001,
                        "a pulse while the lenses settle was " + early.outcome()
                                + " and left " + Tuft.get(player));
                // Clears the cooldown, otherwise the next level's first pulse would come back
                // SETTLING.
                settle(player, worn);
            }
            helper.assertTrue(DowsingGoggles.cost(1) == 4 && DowsingGoggles.cost(2) == 8
                            && DowsingGoggles.cost(3) == 12,
                    "the pulse costs are not 4, 8 and 12");

            // Not enough tuft: the pulse fails and nothing is spent.
            Tuft.set(player, 7.0F);
            // 7 is below the level 2 cost of 8, so the pulse fails and the 7 stays.
            DowsingGoggles.PulseResult starved = DowsingGoggles.pulse(player, 2);
            helper.assertTrue(starved.outcome() == DowsingGoggles.Outcome.NO_TUFT
                            && Math.abs(Tuft.get(player) - 7.0F) < 0.001,
                    "an 8-tuft pulse with 7 was " + starved.outcome()
                            + " and left " + Tuft.get(player));

            // 7 covers the level 1 cost of 4 and leaves 3.
            DowsingGoggles.PulseResult lone = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(lone.outcome() == DowsingGoggles.Outcome.SHOWN
                            && Math.abs(Tuft.get(player) - 3.0F) < 0.001,
                    "a 4-tuft pulse with 7 was " + lone.outcome()
                            + " and left " + Tuft.get(player));
            // Clearing the cooldown here makes the next failure come from the 3 remaining tuft,
            // which is below 4, not from settling.
            settle(player, worn);
            DowsingGoggles.PulseResult dry = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(dry.outcome() == DowsingGoggles.Outcome.NO_TUFT
                            && Math.abs(Tuft.get(player) - 3.0F) < 0.001,
                    "a 4-tuft pulse with 3 was " + dry.outcome());

            // No goggles: nothing is spent.
            Tuft.set(player, 50.0F);
            // An empty head slot with nothing in hand gives NO_GOGGLES, and the tuft stays at 50.
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            DowsingGoggles.PulseResult bare = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(bare.outcome() == DowsingGoggles.Outcome.NO_GOGGLES
                            && Math.abs(Tuft.get(player) - 50.0F) < 0.001,
                    "a pulse with no goggles was " + bare.outcome()
                            + " and left " + Tuft.get(player));

            // Goggles in the main hand with no lens still pulse: 50 minus the level 1 cost of 4
            // leaves 46.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(DowsingGoggles.GOGGLES.get()));
            DowsingGoggles.PulseResult blind = DowsingGoggles.pulse(player, 1);
            helper.assertTrue(blind.outcome() == DowsingGoggles.Outcome.SHOWN
                            && Math.abs(Tuft.get(player) - 46.0F) < 0.001,
                    "held goggles with an empty lens: " + blind.outcome()
                            + ", tuft " + Tuft.get(player));
            // With no target, the check is only that the nearest find is the placed ore.
            helper.assertTrue(blind.target() == null && blind.found() != null
                            && ore.equals(blind.found().nearest()),
                    "an empty lens found "
                            + (blind.found() == null ? null : blind.found().nearest())
                            + ", not the ore beside the player");
        } finally {
            // Removes the ore and the fake player even when an assertion has thrown.
            level.setBlockAndUpdate(ore, Blocks.AIR.defaultBlockState());
            leave(helper, player);
        }
        helper.succeed();
    }

    // ---- the taught lens ----

    private static void lens(GameTestHelper helper) {
        // The family a sample names is the family it is a sample of.
        check(helper, new ItemStack(CoreMaterials.LEAD.item(Metal.Form.RAW).get()),
                CoreMaterials.LEAD.ores());
        // Ingot, nugget and ore-block forms must all map back to their own metal's ore tag, like
        // the raw form.
        check(helper, new ItemStack(CoreMaterials.LEAD.ingot().get()),
                CoreMaterials.LEAD.ores());
        check(helper, new ItemStack(CoreMaterials.TIN.item(Metal.Form.NUGGET).get()),
                CoreMaterials.TIN.ores());
        check(helper, new ItemStack(CoreMaterials.TIN.item(Metal.Form.ORE).get()),
                CoreMaterials.TIN.ores());

        // Vanilla samples are expected to map to the common c:ores/<name> block tags.
        check(helper, new ItemStack(Items.COPPER_INGOT), ores("copper"));
        check(helper, new ItemStack(Items.RAW_IRON), ores("iron"));
        check(helper, new ItemStack(Items.DIAMOND), ores("diamond"));
        check(helper, new ItemStack(Items.REDSTONE), ores("redstone"));
        check(helper, new ItemStack(Items.COAL), ores("coal"));

        // And every item that does NOT name a family tunes nothing.
        for (ItemStack stranger : List.of(new ItemStack(Items.STICK),
                new ItemStack(Items.CHEST),
                new ItemStack(Items.STONE),
                new ItemStack(DowsingGoggles.GOGGLES.get()))) {
            helper.assertTrue(DowsingGoggles.sampleTarget(stranger).isEmpty(),
                    stranger + " tunes the lens to " + DowsingGoggles.sampleTarget(stranger));
        }

        // Tuned goggles keep their sample and read its family.
        ItemStack goggles = tuned(new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get()));
        // lens must give back the stored item, and tuning must read that item's family.
        helper.assertTrue(DowsingGogglesItem.lens(goggles)
                        .is(CoreMaterials.TIN.item(Metal.Form.RAW).get())
                        && DowsingGogglesItem.tuning(goggles)
                        .map(target -> target.ores().equals(CoreMaterials.TIN.ores()))
                        .orElse(false),
                "the lens does not keep its sample");
        helper.assertTrue(DowsingGogglesItem.tuning(new ItemStack(DowsingGoggles.GOGGLES.get()))
                        .isEmpty(), "an empty lens is tuned");
        helper.succeed();
    }

    private static void check(GameTestHelper helper, ItemStack sample, TagKey<Block> want) {
        Optional<DowsingTarget> got = DowsingGoggles.sampleTarget(sample);
        // An empty Optional maps to false, so a sample that tunes nothing fails the check.
        helper.assertTrue(got.map(target -> target.ores().equals(want)).orElse(false),
                sample + " tunes the lens to " + got + ", not " + want.location());
    }

    private static TagKey<Block> ores(String name) {
        return TagKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath("c", "ores/" + name));
    }

    /**
     * Stores a one-item template of the sample as the LENS component, whatever the sample's count.
     */
    private static ItemStack tuned(ItemStack sample) {
        ItemStack goggles = new ItemStack(DowsingGoggles.GOGGLES.get());
        goggles.set(DowsingGoggles.LENS.get(), ItemStackTemplate.fromNonEmptyStack(sample, 1));
        return goggles;
    }

    // The corner of the 4-block haze cell holding the position.
    private static BlockPos cell(BlockPos pos) {
        // floorDiv rounds toward negative infinity, so x = -1 maps to -4, where plain division
        // would give 0; x = 22 maps to 20.
        int size = 4;
        return new BlockPos(Math.floorDiv(pos.getX(), size) * size,
                Math.floorDiv(pos.getY(), size) * size,
                Math.floorDiv(pos.getZ(), size) * size);
    }

    private static void settle(ServerPlayer player, ItemStack goggles) {
        // Clears the cooldown on the group of the given goggles stack, so the next pulse is not
        // refused as settling.
        player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(goggles));
    }

    private static ServerPlayer player(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The bound is exclusive, so the suffix is always four hex digits.
        String name = "goggles" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wraps the connection in an in-memory netty channel, so packets sent from placeNewPlayer
        // onward go nowhere real.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // The middle of a block at relative (2, 1, 2).
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // Removes the player only while the list still maps its UUID to this same object, so a
        // player already gone or replaced is left alone.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
