/*
 * Defines five game tests for the Eldritch school and registers them with the mod. The static
 * block maps each test name to a MindsTestKit.Case built from one of the private test methods, and
 * install turns that map into registered test functions and a test listener under the "eldritch"
 * name. Two tests (listening, figments) are step sequences that wait for light to settle before
 * acting. The other three run once, a few ticks in, inside try/finally so the player always
 * leaves. The helpers at the end are shared: light probes, a settle-and-retry assertion, a
 * failure-safe step wrapper and a translation-key reader.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.light.SkyDarkness;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MelneVexMagic;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.mind.MindsTestKit;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.Spell;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Eldritch school.
 */
public final class EldritchGameTests {

    /**
     * Test functions under the melnevex_magic namespace; empty until install fills it from CASES.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * A LinkedHashMap, so the cases reach MindsTestKit in the order the static block puts them;
     * reusing a name would replace the earlier case.
     */
    private static final Map<String, MindsTestKit.Case> CASES = new LinkedHashMap<>();

    static {
        // The two sequence-driven tests, which wait on light and on figments, are given 400 and
        // 800 here; the three single-shot tests are given 30.
        CASES.put("eldritch_listening_stone_hears_in_the_dark",
                new MindsTestKit.Case(EldritchGameTests::listening, 400, false));
        CASES.put("eldritch_unfold_three_never_four",
                new MindsTestKit.Case(EldritchGameTests::unfold, 30, false));
        CASES.put("eldritch_glimpse_reads_never_writes",
                new MindsTestKit.Case(EldritchGameTests::glimpse, 30, false));
        CASES.put("eldritch_commune_turns_nerve_into_insight",
                new MindsTestKit.Case(EldritchGameTests::commune, 30, false));
        CASES.put("eldritch_figments_reach_and_dispel",
                new MindsTestKit.Case(EldritchGameTests::figments, 800, false));
    }

    /**
     * Call once with the mod event bus. The functions are added before the register is attached to
     * the bus, so they are in place when the registry event fires; the listener then registers the
     * tests from the same CASES.
     */
    static void install(IEventBus modBus) {
        MindsTestKit.functions(FUNCTIONS, CASES);
        FUNCTIONS.register(modBus);
        modBus.addListener((RegisterGameTestsEvent event) -> MindsTestKit.tests(event, "eldritch", CASES));
    }

    // A Listening Stone in the dark hears Insight Shards; one under glowstone
    // does not. Taking the first shard gives Practised.
    private static void listening(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        BlockPos dark = new BlockPos(2, 1, 2);
        BlockPos lit = new BlockPos(8, 1, 8);
        // A sealed stone room keeps the first stone in the dark.
        for (int x = 1; x <= 3; x++) {
            for (int y = 0; y <= 2; y++) {
                for (int z = 1; z <= 3; z++) {
                    helper.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        // The cube loop above fills x, y, z 1..3, which includes (2, 1, 2); setting the stone
        // afterwards replaces the cube's centre. In the other order the loop would overwrite the
        // stone.
        helper.setBlock(dark, EldritchContent.LISTENING_STONE.get());
        helper.setBlock(lit, EldritchContent.LISTENING_STONE.get());
        // The glowstone sits directly on top of the lit stone, at (8, 2, 8).
        helper.setBlock(lit.above(), Blocks.GLOWSTONE);
        // The player stands between the two stones, outside the sealed cube.
        ServerPlayer p = MindsTestKit.player(helper, "listener", new Vec3(5.5, 1, 5.5));
        helper.runBeforeTestEnd(() -> MindsTestKit.leave(helper, p));
        ServerLevel level = helper.getLevel();
        // Level calls take world coordinates, while helper.setBlock takes test-relative ones; both
        // stones are converted once here.
        BlockPos a = helper.absolutePos(dark);
        BlockPos b = helper.absolutePos(lit);

        // After six idle ticks, the wait step retries until the sealed stone reads light 4 or less
        // and the lit one more than 4, the same threshold on both sides.
        helper.startSequence()
                .thenIdle(6)
                .thenWaitUntil(() -> settled(helper,
                        ListeningStoneBlock.light(level, a) <= 4 && ListeningStoneBlock.light(level, b) > 4,
                        "the sealed stone reads light " + ListeningStoneBlock.light(level, a)
                                + ", the one under glowstone " + ListeningStoneBlock.light(level, b)))
                .thenExecute(step(helper, p, () -> {
                    MelneVexMagic.LOGGER.info("eldritch_listening_stone_hears_in_the_dark: "
                            + "the stones read their light on tick {}", helper.getTick());
                    PracticeBlockEntity heard = (PracticeBlockEntity) level.getBlockEntity(a);
                    PracticeBlockEntity quiet = (PracticeBlockEntity) level.getBlockEntity(b);
                    helper.assertTrue(heard != null && quiet != null, "a Listening Stone has no practice store");
                    // two minutes of darkness, driven one second at a time
                    for (int s = 0; s < 125; s++) {
                        heard.tickSecond(level, a, level.getBlockState(a),
                                (PracticeBlock) level.getBlockState(a).getBlock());
                        quiet.tickSecond(level, b, level.getBlockState(b),
                                (PracticeBlock) level.getBlockState(b).getBlock());
                    }
                    helper.assertTrue(heard.stored() >= 1, "two minutes in the dark heard no Insight Shard: "
                            + heard.stored());
                    // The lit stone must hold exactly zero, not merely fewer shards.
                    helper.assertTrue(quiet.stored() == 0, "the stone in the light heard " + quiet.stored());
                    // take hands over the stored shards; listensBack then runs on the same stone
                    // and player. The asserts that follow check the carried shard, the Practised
                    // mark, heard() and the Watched condition.
                    heard.take(level, p);
                    ListeningStoneBlock.listensBack(level, a, p);
                    helper.assertTrue(RuneDeskMenu.carried(p, EldritchContent.INSIGHT_SHARD.get()) >= 1,
                            "taking gave no Insight Shard");
                    helper.assertTrue(Grimoire.of(p).has(School.ELDRITCH, Mark.PRACTISED),
                            "the first shard did not give Practised");
                    helper.assertTrue(Insight.of(p).heard() && EldritchConditions.has(p, EldritchConditions.WATCHED),
                            "nothing listened back");
                    // one shard is one Insight point
                    ItemStack shard = new ItemStack(EldritchContent.INSIGHT_SHARD.get());
                    // takeIn must succeed, leave Insight at exactly 1 and consume the one-item
                    // stack.
                    helper.assertTrue(InsightShardItem.takeIn(p, shard) && Insight.get(p) == 1 && shard.isEmpty(),
                            "the shard's Insight was not taken in");
                    // setting Insight down turns an amethyst shard into an Insight Shard
                    ItemStack amethyst = new ItemStack(Items.AMETHYST_SHARD);
                    // The shard count is read first, so the check below wants exactly one more
                    // than whatever take handed over.
                    int before = RuneDeskMenu.carried(p, EldritchContent.INSIGHT_SHARD.get());
                    // setDown must spend the single Insight point (1 → 0), empty the amethyst
                    // stack and add one Insight Shard.
                    helper.assertTrue(ListeningStoneBlock.setDown(level, a, p, amethyst),
                            "the Insight was not set down");
                    helper.assertTrue(Insight.get(p) == 0 && amethyst.isEmpty()
                                    && RuneDeskMenu.carried(p, EldritchContent.INSIGHT_SHARD.get()) == before + 1,
                            "setting down did not turn the amethyst into an Insight Shard");
                    MindsTestKit.leave(helper, p);
                }))
                .thenSucceed();
    }

    // Unfold steps through three blocks and lands on open ground; through four
    // it refuses cleanly — no movement, no cost.
    private static void unfold(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // a three-block wall in the first row, a four-block wall in the second
        for (int y = 1; y <= 2; y++) {
            for (int x = 4; x <= 6; x++) {
                helper.setBlock(x, y, 2, Blocks.STONE);
            }
            for (int x = 4; x <= 7; x++) {
                helper.setBlock(x, y, 8, Blocks.STONE);
            }
        }
        // MindsTestKit.master is applied right after spawning, before the delayed body runs three
        // ticks later.
        ServerPlayer p = MindsTestKit.player(helper, "unfolder", new Vec3(2.5, 1, 2.5));
        MindsTestKit.master(p);
        MindsTestKit.later(helper, 3L, () -> {
            try {
                // Stands the player at x 2.5 looking east at wall height, so the cast points
                // through the three-block wall.
                MindsTestKit.stand(helper, p, new Vec3(2.5, 1, 2.5), new Vec3(4, 1.6, 2.5));
                Nerve.fill(p);
                float nerve = Nerve.get(p);
                helper.assertTrue(SpellCaster.cast(p, MindsTestKit.example("unfold"), null, true),
                        "Unfold did not step through three blocks");
                Vec3 at = helper.relativeVec(p.position());
                // With the wall ending at x = 7, a landing x strictly between 7 and 8 is the first
                // open block beyond it; z must stay within 0.1 of 2.5.
                helper.assertTrue(at.x > 7 && at.x < 8 && Math.abs(at.z - 2.5) < 0.1,
                        "Unfold did not land past the wall: " + MindsTestKit.text(at));
                helper.assertTrue(helper.getLevel().noCollision(p),
                        "Unfold left the caster inside a block at " + MindsTestKit.text(at));
                // The first cast must cost 10 Nerve, within 0.3.
                helper.assertTrue(Math.abs((nerve - Nerve.get(p)) - 10) < 0.3F,
                        "Unfold cost " + (nerve - Nerve.get(p)) + " Nerve");

                MindsTestKit.stand(helper, p, new Vec3(2.5, 1, 8.5), new Vec3(4, 1.6, 8.5));
                // Tuft and Nerve are both snapshotted before the refused cast; neither may move
                // afterwards (tolerances 0.01 and 0.05).
                Tuft.fill(p);
                float tuft = Tuft.get(p);
                nerve = Nerve.get(p);
                helper.assertTrue(!SpellCaster.cast(p, MindsTestKit.example("unfold"), null, true),
                        "Unfold stepped through four blocks");
                Vec3 still = helper.relativeVec(p.position());
                helper.assertTrue(Math.abs(still.x - 2.5) < 0.1 && Math.abs(still.z - 8.5) < 0.1,
                        "a refused Unfold moved the caster: " + MindsTestKit.text(still));
                helper.assertTrue(Math.abs(Tuft.get(p) - tuft) < 0.01 && Math.abs(Nerve.get(p) - nerve) < 0.05,
                        "a refused Unfold was paid for");
            } finally {
                MindsTestKit.leave(helper, p);
            }
            helper.succeed();
        });
    }

    // Glimpse reads a barrel and changes nothing; Glimpse at yourself
    // Star-Touches you.
    private static void glimpse(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        BlockPos barrel = new BlockPos(5, 1, 5);
        helper.setBlock(barrel, Blocks.BARREL);
        // The caster stands three blocks west of the barrel, looking at its centre.
        ServerPlayer caster = MindsTestKit.caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(5.5, 1.5, 5.5));
        MindsTestKit.later(helper, 3L, () -> {
            try {
                ServerLevel level = helper.getLevel();
                BlockPos at = helper.absolutePos(barrel);
                BarrelBlockEntity store = (BarrelBlockEntity) level.getBlockEntity(at);
                helper.assertTrue(store != null, "no barrel");
                // Five dirt in slot 0 is the known content the read and the cast are checked
                // against.
                store.setItem(0, new ItemStack(Items.DIRT, 5));

                // Only the line whose translation key is the items key is examined; the other
                // lines Glimpse returns are ignored.
                List<Component> lines = Glimpse.readBlock(level, at);
                Component items = lines.stream()
                        .filter(c -> key(c).equals("gui.melnevex_magic.glimpse.items"))
                        .findFirst().orElse(null);
                helper.assertTrue(items != null, "Glimpse did not read the barrel's store: "
                        + lines.stream().map(EldritchGameTests::key).toList());
                Object[] args = ((TranslatableContents) items.getContents()).getArgs();
                // The expected arguments match the setup: one filled slot, 27 slots in a barrel,
                // five items. The last must be a Long, since equals compares the boxed types.
                helper.assertTrue(args[0].equals(1) && args[1].equals(27) && args[2].equals(5L),
                        "the barrel read wrong: " + Arrays.toString(args));

                // casting it changes nothing in the barrel
                Spell touch = Spell.of(Spell.Trigger.CAST, CommonGlyphs.TOUCH.get(), EldritchGlyphs.GLIMPSE.get());
                helper.assertTrue(SpellCaster.cast(caster, touch, null, true), "Glimpse at the barrel was not cast");
                ItemStack after = store.getItem(0);
                // Slot 0 must still hold exactly five dirt, and slot 1 must stay empty, so nothing
                // was moved or split.
                helper.assertTrue(after.is(Items.DIRT) && after.getCount() == 5 && store.getItem(1).isEmpty(),
                        "Glimpse changed the barrel: " + after);

                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("glimpse"), null, true),
                        "Glimpse at yourself was not cast");
                helper.assertTrue(EldritchConditions.has(caster, EldritchConditions.STAR_TOUCHED),
                        "Glimpse at yourself did not Star-Touch you");
            } finally {
                MindsTestKit.leave(helper, caster);
            }
            helper.succeed();
        });
    }

    // Commune beside a Listening Stone turns Nerve into Insight, growing 10%
    // steeper per point held.
    private static void commune(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // The stone is two blocks east of the player, which mayCommune must accept as beside you.
        helper.setBlock(6, 1, 5, EldritchContent.LISTENING_STONE.get());
        ServerPlayer p = MindsTestKit.player(helper, "communer", new Vec3(4.5, 1, 5.5));
        MindsTestKit.master(p);
        MindsTestKit.later(helper, 3L, () -> {
            try {
                // a clean board: no Insight carried from another test
                Insight.set(p, 0);
                // With Insight at 0 and Nerve full, the first Commune should cost the base 20.
                Nerve.fill(p);
                float full = Nerve.get(p);

                helper.assertTrue(EldritchGlyphs.mayCommune(p), "a Listening Stone beside you does not let you commune");
                helper.assertTrue(SpellCaster.cast(p, MindsTestKit.example("commune"), null, true), "Commune was not cast");
                helper.assertTrue(Insight.get(p) == 1, "Commune gave no Insight: " + Insight.get(p));
                helper.assertTrue(Math.abs((full - Nerve.get(p)) - 20) < 0.3F,
                        "Commune cost " + (full - Nerve.get(p)));
                helper.assertTrue(EldritchConditions.has(p, EldritchConditions.WATCHED),
                        "Commune did not leave you Watched");

                // 20 × 1.1 = 22 on the next one
                float before = Nerve.get(p);
                Tuft.fill(p);
                helper.assertTrue(SpellCaster.cast(p, MindsTestKit.example("commune"), null, true),
                        "the second Commune was not cast");
                helper.assertTrue(Insight.get(p) == 2 && Math.abs((before - Nerve.get(p)) - 22) < 0.3F,
                        "the second Commune was not 10% steeper: Insight " + Insight.get(p)
                                + ", cost " + (before - Nerve.get(p)));

                // short of Nerve, nothing is taken
                Nerve.set(p, 10);
                Tuft.fill(p);
                float tuft = Tuft.get(p);
                helper.assertTrue(!SpellCaster.cast(p, MindsTestKit.example("commune"), null, true),
                        "Commune was cast short of Nerve");
                helper.assertTrue(Insight.get(p) == 2 && Math.abs(Tuft.get(p) - tuft) < 0.01
                        && Math.abs(Nerve.get(p) - 10) < 0.1F, "a refused Commune took something");
            } finally {
                // Clears Insight on every exit path, including a failed assert.
                Insight.set(p, 0);
                MindsTestKit.leave(helper, p);
            }
            helper.succeed();
        });
    }

    // Unlit, a figment walks to its player and bites its Nerve; in light it
    // dispels into Figment Dust; leaving Fraying disperses what is left.
    private static void figments(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // a sealed stone tunnel, open along z = 4
        for (int x = 0; x <= 10; x++) {
            for (int y = 1; y <= 2; y++) {
                helper.setBlock(x, y, 3, Blocks.STONE);
                helper.setBlock(x, y, 5, Blocks.STONE);
                helper.setBlock(x, y, 4, x == 0 || x == 10 ? Blocks.STONE : Blocks.AIR);
            }
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(x, 3, z, Blocks.STONE);
            }
        }
        // The player stands at x 2.5, inside the sealed tunnel.
        ServerPlayer p = MindsTestKit.player(helper, "fraying", new Vec3(2.5, 1, 4.5));
        helper.runBeforeTestEnd(() -> MindsTestKit.leave(helper, p));
        // the glowstone that later lights the far end of the tunnel
        BlockPos lamp = new BlockPos(8, 2, 4);
        BlockPos underLamp = lamp.below();

        // One-element arrays let later step lambdas read values that an earlier step sets; the
        // lambdas can capture only effectively final locals.
        float[] start = new float[1];
        long[] dark = new long[1];
        long[] lampSet = new long[1];
        // Ten idle ticks, then retry until no open tunnel cell reads above light 3.
        helper.startSequence()
                .thenIdle(10)
                .thenWaitUntil(() -> settled(helper, tunnelLight(helper) <= 3,
                        "the sealed tunnel reads light " + tunnelLight(helper)))
                .thenExecute(step(helper, p, () -> {
                    dark[0] = helper.getTick();
                    // Nerve 10 is the level the last step later raises to 50 to leave Fraying.
                    Nerve.set(p, 10);
                    Figments.noneNew(p);
                    start[0] = Nerve.get(p);
                    // formed four blocks east of the player, in the dark
                    Figments.form(p, helper.absoluteVec(new Vec3(6.5, 1, 4.5)));
                    helper.assertTrue(Figments.of(p).size() == 1, "no figment formed");
                }))
                .thenWaitUntil(() -> helper.assertTrue(Figments.of(p).isEmpty(),
                        "the figment has not reached its player: " + where(helper, p)))
                .thenExecute(step(helper, p, () -> {
                    float lost = start[0] - Nerve.get(p);
                    // The bite must take at least 3.6 Nerve while health stays full, so the damage
                    // lands on Nerve and not on health.
                    helper.assertTrue(lost >= 3.6F && p.getHealth() >= p.getMaxHealth(),
                            "the figment did not reach its player: Nerve lost " + lost
                                    + ", health " + p.getHealth());
                    helper.setBlock(lamp, Blocks.GLOWSTONE);
                    lampSet[0] = helper.getTick();
                }))
                // wait for the glowstone's light to reach the block under it
                .thenWaitUntil(() -> settled(helper, light(helper, underLamp) >= 8,
                        "under the glowstone it reads light " + light(helper, underLamp)))
                .thenExecute(step(helper, p, () -> {
                    MelneVexMagic.LOGGER.info("eldritch_figments_reach_and_dispel: the tunnel read dark on tick {}; "
                            + "the glowstone's light reached the figment's place {} ticks after it was set",
                            dark[0], helper.getTick() - lampSet[0]);
                    // a figment formed under the lamp should be dispelled by its light
                    Nerve.set(p, 10);
                    Figments.noneNew(p);
                    Figments.form(p, helper.absoluteVec(new Vec3(8.5, 1, 4.5)));
                }))
                .thenWaitUntil(() -> helper.assertTrue(Figments.of(p).isEmpty(),
                        "light did not dispel the figment: " + where(helper, p)))
                .thenExecute(step(helper, p, () -> {
                    // a dispelled figment drops Figment Dust
                    AABB box = new AABB(helper.absolutePos(new BlockPos(7, 1, 4))).inflate(2);
                    boolean dust = !helper.getLevel().getEntitiesOfClass(ItemEntity.class, box,
                            e -> e.getItem().is(EldritchContent.FIGMENT_DUST.get())).isEmpty();
                    helper.assertTrue(dust, "the dispelled figment left no Figment Dust");

                    // leaving Fraying disperses what is left
                    Figments.form(p, helper.absoluteVec(new Vec3(5.5, 1, 4.5)));
                    Nerve.set(p, 50);
                    helper.assertTrue(Figments.of(p).isEmpty(), "leaving Fraying did not disperse the figments");
                    MindsTestKit.leave(helper, p);
                }))
                .thenSucceed();
    }

    // Fails the waiting step until the light has settled, parking briefly
    // between looks.
    private static void settled(GameTestHelper helper, boolean settled, String reads) {
        // The caller has already evaluated the condition and built the message. While it is false,
        // the thread parks 1 ms before the assert fails, and the waiting step then tries again.
        if (!settled) {
            LockSupport.parkNanos(1_000_000);
        }
        helper.assertTrue(settled, "the light never settled: " + reads);
    }

    // The raw brightness at a local position.
    private static int light(GameTestHelper helper, BlockPos at) {
        ServerLevel level = helper.getLevel();
        BlockPos abs = helper.absolutePos(at);
        // Raw brightness is the larger of block light and sky light minus the SkyDarkness amount
        // passed here.
        return level.getRawBrightness(abs, SkyDarkness.at(level, abs));
    }

    // The tunnel's brightest point.
    private static int tunnelLight(GameTestHelper helper) {
        // Starts at 0 and takes the maximum over the 18 open cells (x 1..9, y 1..2 at z = 4).
        int most = 0;
        for (int x = 1; x <= 9; x++) {
            for (int y = 1; y <= 2; y++) {
                most = Math.max(most, light(helper, new BlockPos(x, y, 4)));
            }
        }
        return most;
    }

    // What a waiting step reports: positions and the light they stand in.
    private static String where(GameTestHelper helper, ServerPlayer p) {
        // For each figment, this reports its test-relative position and the light 0.9 above it,
        // followed by the player's Nerve and band.
        return Figments.of(p).stream()
                .map(f -> MindsTestKit.text(helper.relativeVec(f.pos()))
                        + " light " + light(helper, BlockPos.containing(helper.relativeVec(f.pos()).add(0, 0.9, 0))))
                .toList() + ", Nerve " + Nerve.get(p) + " (" + Nerve.band(p) + ")";
    }

    // A sequence step whose broken assertion must not strand a filled player
    // for the rest of the run.
    private static Runnable step(GameTestHelper helper, ServerPlayer p, Runnable body) {
        return MindsTestKit.open(() -> {
            try {
                body.run();
            } catch (RuntimeException | Error e) {
                MindsTestKit.leave(helper, p);
                throw e;
            }
        });
    }

    private static String key(Component c) {
        // Non-translatable lines give an empty key, so the filter in glimpse can compare every
        // line with equals.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    /**
     * Not instantiable; the class holds only static members.
     */
    private EldritchGameTests() {
    }
}
