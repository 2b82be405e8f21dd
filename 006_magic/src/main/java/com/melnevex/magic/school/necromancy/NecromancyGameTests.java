/*
 * Registers two Necromancy game tests and offers helpers that other test classes call: a floor,
 * practice blocks ticked by hand, attuning, aiming, casting an example, and a two-player team. add
 * records each test's tick limit in CASES and registers a function that runs the body inside open,
 * so every body runs with spell progress swapped to NONE. install attaches the function register
 * to the mod bus and listens for RegisterGameTestsEvent. register then makes one "necromancy"
 * environment and a test per CASES entry, all built on the PEN structure.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.SpellExamples;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for Necromancy, and the helpers the Necromancy and Xenomancy tests share: a floor,
 * practice blocks driven by hand, attuning, aiming and casting an example, and a team of two.
 */
public final class NecromancyGameTests {

    /**
     * The structure every test here is placed in, passed to each TestData.
     */
    private static final Identifier PEN = id("pen");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /** Test name → max ticks. */
    private static final Map<String, Integer> CASES = new LinkedHashMap<>();

    static {
        add("necro_ossuary_grinds_bone", NecromancyGameTests::ossuaryGrindsBone, 20);
        add("necro_ossuary_idle_without_bone", NecromancyGameTests::ossuaryIdle, 20);
    }

    private static void add(String name, Consumer<GameTestHelper> body, int ticks) {
        CASES.put(name, ticks);
        // The test function looks up the body by closure; open wraps it so progress is swapped
        // around the body alone.
        FUNCTIONS.register(name, () -> helper -> open(() -> body.accept(helper)).run());
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(NecromancyGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("necromancy"),
                new TestEnvironmentDefinition.AllOf());
        // Each test uses the shared environment, PEN, its own tick limit, zero setup ticks, is
        // marked required and is not rotated.
        CASES.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // ---- the tests ----------------------------------------------------------

    /** A fed ossuary grinds Grave Dust, and the first dust taken marks Necromancy practised. */
    private static void ossuaryGrindsBone(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, NecroContent.OSSUARY.get());
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            PracticeBlockEntity altar = practice(helper, at);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_BLOCK));
            BlockPos abs = helper.absolutePos(at);
            // Calls the block's item use directly, with a hit on the top face at the block's
            // centre, standing in for a player's right click with the bone block.
            helper.getLevel().getBlockState(abs).useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                    InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(abs),
                            net.minecraft.core.Direction.UP, abs, false));
            // A bone block counts as nine bones, so fuel must equal exactly 9 ×
            // OssuaryBlock.BONE_TICKS after one feed.
            helper.assertTrue(altar.fuel() == 9 * OssuaryBlock.BONE_TICKS, "a bone block fed " + altar.fuel());
            // 121 seconds is just over two minutes of ticks, matching the failure message below.
            run(helper, at, altar, 121);
            helper.assertTrue(altar.stored() >= 1, "two minutes of bone made no Grave Dust: " + altar.stored());
            // Taking the stored dust is what marks the player; the assert checks the grimoire
            // right after.
            altar.take(helper.getLevel(), player);
            helper.assertTrue(Grimoire.of(player).has(School.NECROMANCY, Mark.PRACTISED),
                    "the first Grave Dust did not give Practised");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Without bone the altar makes nothing and is not lit. */
    private static void ossuaryIdle(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, NecroContent.OSSUARY.get());
        PracticeBlockEntity altar = practice(helper, at);
        // 61 seconds of ticks with no fuel; the altar must have stored nothing and its LIT
        // property must still be false.
        run(helper, at, altar, 61);
        helper.assertTrue(altar.stored() == 0 && !helper.getBlockState(at).getValue(PracticeBlock.LIT),
                "an empty ossuary worked");
        helper.succeed();
    }

    // ---- shared helpers -----------------------------------------------------

    /** Wraps a step so it runs with spell progress swapped to NONE, restored after. */
    public static Runnable open(Runnable step) {
        return () -> {
            // swap returns the value it replaced; the finally restores it even when the step
            // throws, so a failing test leaves progress as it was.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                step.run();
            } finally {
                CasterProgress.swap(before);
            }
        };
    }

    /** A stone floor over the pen. */
    public static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 10 inclusive, an 11 × 11 floor of 121 stone blocks at y = 0.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** The practice block entity at a relative position; fails the test if there is none. */
    public static PracticeBlockEntity practice(GameTestHelper helper, BlockPos at) {
        // Throws instead of returning null so a missing entity fails the test at once.
        if (helper.getLevel().getBlockEntity(helper.absolutePos(at)) instanceof PracticeBlockEntity be) return be;
        throw new IllegalStateException("no practice block entity at " + at);
    }

    /** Drives a practice block's once-a-second tick by hand. */
    public static void run(GameTestHelper helper, BlockPos at, PracticeBlockEntity practice, int seconds) {
        BlockPos abs = helper.absolutePos(at);
        for (int s = 0; s < seconds; s++) {
            BlockState state = helper.getLevel().getBlockState(abs);
            // The state is read again each second because a tick can change it (for example LIT);
            // the block is cast to PracticeBlock, which throws for any other block.
            practice.tickSecond(helper.getLevel(), abs, state, (PracticeBlock) state.getBlock());
        }
    }

    /** Gives the player every mark of a school and the points of rank 7. */
    public static void attune(ServerPlayer player, School school) {
        // Starts from GrimoireState.EMPTY and adds MET, PRACTISED, ATTUNED and SoftLimit's point
        // threshold for rank 7, all for the one school.
        Grimoire.of(player).set(GrimoireState.EMPTY
                .withMark(school, Mark.MET)
                .withMark(school, Mark.PRACTISED)
                .withMark(school, Mark.ATTUNED)
                .withPoints(school, SoftLimit.threshold(7)));
    }

    /** Turns the player's eyes on a point in the world. */
    public static void aim(ServerPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /** Turns the player's eyes on a point relative to the test. */
    public static void look(GameTestHelper helper, ServerPlayer player, Vec3 relative) {
        aim(player, helper.absoluteVec(relative));
    }

    /** Casts an example spell with full tuft; returns whether it went off. */
    public static boolean cast(ServerPlayer player, String exampleId) {
        SpellExamples.Example e = SpellExamples.byId(exampleId);
        // An unknown example id stops the test rather than casting nothing.
        if (e == null) throw new IllegalStateException("No example " + exampleId);
        // Tuft is filled first so the cast is not refused for want of it; a null target means the
        // spell picks its own target.
        Tuft.fill(player);
        return SpellCaster.cast(player, e.spell(), null, true);
    }

    /**
     * Puts two players in one team; returns what disbands it, or null (the test failed) when the
     * team could not be made.
     */
    public static @Nullable Runnable team(GameTestHelper helper, ServerPlayer a, ServerPlayer b) {
        Teams teams = Teams.get(helper.getLevel().getServer());
        // The team name takes the low 16 bits of the UUID hash in hex: a hash of 0x1234ABCD gives
        // "Necro abcd".
        TeamResult made = teams.create(a.getUUID(), a.getGameProfile().name(),
                "Necro " + Integer.toHexString(a.getUUID().hashCode() & 0xffff), 0x7A5C9E);
        if (!made.ok()) {
            helper.fail("no team: " + made);
            return null;
        }
        int team = made.team();
        // The && short-circuits, so accept is tried only when the invite succeeded.
        boolean joined = teams.invite(a.getUUID(), team, b.getUUID(), b.getGameProfile().name(),
                TeamRole.MEMBER, System.currentTimeMillis()).ok()
                && teams.accept(b.getUUID(), b.getGameProfile().name(), team, System.currentTimeMillis()).ok();
        if (!joined) {
            // The team made above is disbanded before failing, so a failed join leaves no team
            // behind.
            teams.disband(a.getUUID(), team);
            helper.fail("the second player did not join");
            return null;
        }
        // The caller runs this to disband the team when the test ends.
        return () -> teams.disband(a.getUUID(), team);
    }

    static void leave(GameTestHelper helper, ServerPlayer player) {
        // Takes the mock player off the server's player list.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private NecromancyGameTests() {}
}
