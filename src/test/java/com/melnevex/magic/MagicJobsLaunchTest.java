/*
 * Exercises the magic mod end to end through a started server and its one logged-in player.
 * Commands are run as text, spells are cast through SpellCaster, blocks are placed and used, and
 * named game tests are run by GameTestRun. Several tests undo what they change in the player, its
 * inventory, the time or the world, many of them in a finally block. Game tests and hand-placed
 * blocks are given origins far apart from each other. The last two tests only check that game test
 * functions and network payloads are registered.
 */
package com.melnevex.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;
import com.melnevex.PlayerUse;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.mind.MindContent;
import com.melnevex.magic.school.necromancy.Command;
import com.melnevex.magic.school.oneiromancy.DreamerState;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.witchery.WitcheryConditions;
import com.melnevex.magic.school.xenomancy.Seals;
import com.melnevex.magic.school.xenomancy.XenoContent;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The magic mod's jobs, from the launcher's start, as its one logged-in player. */
class MagicJobsLaunchTest {

    /**
     * Every test reaches the server through this call and takes its player from the launcher it
     * returns.
     */
    private static Launcher launcher() {
        return Launcher.start(false);
    }

    /** A rune desk placed at {@code at} and opened as the player opens it, by an empty-handed use. */
    private static RuneDeskMenu openedDesk(ServerPlayer player, BlockPos at) {
        // setBlockAndUpdate places the desk and tells its neighbours. PlayerUse then uses it
        // empty-handed on its top face.
        player.level().setBlockAndUpdate(at, MagicContent.RUNE_DESK.get().defaultBlockState());
        PlayerUse.onTop(player, at);
        // The cast assumes the use opened a rune desk screen; any other open menu fails the test
        // with a ClassCastException.
        return (RuneDeskMenu) player.containerMenu;
    }

    @Test
    void mindClosesAndOpensToWhispers() {
        Launcher launcher = launcher();
        // The command is run as typed text and the closed mind is read back from DreamerState. A
        // second command opens it again, leaving the mind open.
        launcher.run("melnevex mind closed");
        assertTrue(DreamerState.of(launcher.player()).closedMind(), "the mind did not close");
        launcher.run("melnevex mind open");
        assertFalse(DreamerState.of(launcher.player()).closedMind(), "the mind did not open");
    }

    @Test
    void whisperNeedsAThreadInHandAndAnotherMind() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // Whispering to oneself is enough here, because the check is about the held item, not the
        // target.
        String self = player.getGameProfile().name();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, the command's output contains the "hold" message key.
        assertTrue(launcher.run("melnevex whisper " + self + " hello").contains("message.melnevex_magic.whisper.hold"));

        ItemStack wand = new ItemStack(MagicContent.TUFT_WAND.get());
        // The wand carries a cast-triggered spell of THREAD then SEND. With it in hand, the hold
        // refusal must no longer appear.
        wand.set(MagicContent.SPELL.get(), Spell.of(Spell.Trigger.CAST, OneiroGlyphs.THREAD.get(), OneiroGlyphs.SEND.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        String said = launcher.run("melnevex whisper " + self + " hello");
        assertFalse(said.contains("whisper.hold"), "a wand with a whisper was not taken up: " + said);
        // The hand is emptied again so the wand does not stay with the player.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theGlyphRegistryHoldsEverySchool() {
        launcher();
        // A parse miss gives null, so null here means the common glyph ids were not registered.
        assertNotNull(Glyphs.parse("melnevex_magic:bolt"), "common glyphs are not registered");
        for (School school : School.SCHOOLS) {
            // Only non-common schools must each bring their own glyphs; common schools are
            // skipped.
            if (!school.common()) assertFalse(Glyphs.ofSchool(school).isEmpty(), school + " has no glyphs");
        }
    }

    @Test
    void aSpellIsEncodedDecodedPricedAndCast() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        Spell mend = SpellExamples.byId("mend").spell();
        // problem() goes into the message, so a failure says why mend is invalid.
        assertTrue(mend.valid(), "mend is not a valid spell: " + mend.problem());

        // An encode-then-parse round trip through JSON must give back an equal spell.
        var json = Spell.CODEC.encodeStart(JsonOps.INSTANCE, mend).getOrThrow();
        assertEquals(mend, Spell.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(), "the spell did not survive its codec");

        // Tuft is filled first, so the price can be measured from a known full amount.
        Tuft.fill(player);
        float before = Tuft.get(player);
        float cost = SpellCaster.cost(player, mend);
        assertTrue(cost > 0, "mend costs nothing");
        // Halved health leaves room for mend to show its healing.
        player.setHealth(player.getMaxHealth() / 2);
        // The cast must succeed and take exactly cost, within 0.01: the full amount minus cost is
        // what remains.
        assertTrue(SpellCaster.cast(player, mend, null, true), "mend was not cast");
        assertEquals(before - cost, Tuft.get(player), 0.01, "the cast did not take its price");
        assertTrue(player.getHealth() > player.getMaxHealth() / 2, "mend did not heal");

        // With no tuft left, the same spell must be refused.
        Tuft.set(player, 0);
        assertFalse(SpellCaster.cast(player, mend, null, true), "a cast went off with no tuft");
    }

    @Test
    void aCowAndASheepAreSummonedUnderCommandAndASheepsRemainsRise() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // The player's RPG data is kept here and put back in the finally block, so whatever the
        // summons change there is undone.
        var rpg = player.getData(com.melnevex.adventure.rpg.RpgData.RPG);
        try {
            // Both summons must count against Command: the used total equals the cow's weight plus
            // the sheep's.
            launcher.run("melnevex summon minecraft:cow 30");
            launcher.run("melnevex summon minecraft:sheep 30");
            assertEquals(Command.weight(EntityTypes.COW) + Command.weight(EntityTypes.SHEEP), Command.used(player.getUUID()),
                    "the cow and the sheep are not both summoned under Command");
            // Dismissing clears the cow and the sheep, so the later count sees only what Raise
            // brings.
            launcher.run("melnevex summons dismiss");
            // A sheep killed within the caster's touch leaves remains, and Raise (arcana 2) lifts them.
            Mob sheep = EntityTypes.SHEEP.create(player.level());
            // Level pitch makes the view vector horizontal, so the sheep is placed 4 blocks
            // straight ahead of the eyes.
            player.setXRot(0.0F);
            sheep.setPos(player.getEyePosition().add(player.getViewVector(1.0F).scale(4.0)));
            player.level().addFreshEntity(sheep);
            // 100 damage is far above a sheep's health, so it dies where it stands and leaves
            // remains.
            sheep.hurtServer(player.level(), player.damageSources().playerAttack(player), 100);
            while (CasterProgress.get().level(player) < 2) CasterProgress.get().spent(player, 50);
            Tuft.fill(player);
            // Raise is cast after the loop above spends 50 at a time until caster level 2, with
            // tuft refilled.
            assertTrue(SpellCaster.cast(player, SpellExamples.byId("raise").spell(), null, true), "raise was not cast");
            // Exactly one summon, the risen sheep, must exist after the cast.
            assertEquals(1, Summons.count(player.getUUID()), "the sheep did not rise");
        } finally {
            launcher.run("melnevex summons dismiss");
            player.setData(com.melnevex.adventure.rpg.RpgData.RPG, rpg);
        }
    }

    @Test
    void callBringsTheBeingOfTheSealCarried() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        Vec3 before = player.position();
        BlockPos feet = new BlockPos(-210, 80, 210);
        // A 7 by 7 stone floor, from -3 to +3 on x and z, is laid one block below the feet so the
        // player stands on solid ground.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-3, -1, -3), feet.offset(3, -1, 3))) {
            player.level().setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        // The old position was saved in before and is restored in finally.
        player.setPos(Vec3.atBottomCenterOf(feet));
        player.getInventory().add(new ItemStack(XenoContent.TALLYMITE_SEAL.get()));
        try {
            // The test requires a survival player, who must really carry the seal.
            assertFalse(player.isCreative());
            while (CasterProgress.get().level(player) < 2) CasterProgress.get().spent(player, 50);
            Tuft.fill(player);
            // Call is cast after the same level-2 loop and tuft refill as Raise.
            assertTrue(SpellCaster.cast(player, SpellExamples.byId("call_servitor").spell(), null, true),
                    "Call was refused with the Tallymite's seal carried");
            // The summons must be exactly one Tallymite: the whole list of their types is
            // compared.
            assertEquals(List.of(Seals.TALLYMITE.type().orElseThrow()),
                    Summons.summonsOf(player.getUUID()).stream().map(Mob::getType).toList(), "Call did not bring the Tallymite");
        } finally {
            // Cleanup dismisses summons, empties the inventory and moves the player back, even
            // when a check failed.
            launcher.run("melnevex summons dismiss");
            player.getInventory().clearContent();
            player.setPos(before);
        }
    }

    @Test
    void namingABeastGivesTheNamerItsHeartstring() {
        ServerPlayer player = launcher().player();
        Mob pig = EntityTypes.PIG.create(player.level());
        pig.setPos(player.position());
        player.level().addFreshEntity(pig);
        // A name tag carrying a custom name, used on the pig, is the naming.
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Rosie"));
        player.setItemInHand(InteractionHand.MAIN_HAND, tag);
        // The count is taken before the naming, so the check asks for exactly one more, whatever
        // the player already carried.
        int before = player.getInventory().countItem(MindContent.HEARTSTRING.get());
        player.interactOn(pig, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertEquals(before + 1, player.getInventory().countItem(MindContent.HEARTSTRING.get()), "naming the pig gave no heartstring");
        // The inventory is emptied and the pig removed, so neither outlasts the test.
        player.getInventory().clearContent();
        pig.discard();
    }

    @Test
    void theRuneDeskInscribesAWandFromGlyphs() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        RuneDeskMenu desk = openedDesk(player, new BlockPos(-190, 80, 194));
        // Slot 0 holds the item to inscribe and slot 1 the shards that pay for it.
        desk.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
        desk.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 2));
        // BOLT then HARM is a spell with a form, which the desk accepts.
        Spell bolt = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), CommonGlyphs.HARM.get());

        // One accepted inscription writes the spell to the wand and takes one shard: 2 shards
        // become 1.
        desk.inscribe(player, bolt);
        assertEquals(bolt, desk.target().get(MagicContent.SPELL.get()), "the wand was not inscribed");
        assertEquals(1, desk.shards().getCount(), "the inscription took no shard");

        // A spell with no form is refused, and costs nothing.
        desk.inscribe(player, Spell.of(Spell.Trigger.CAST, CommonGlyphs.HARM.get()));
        // After the refused HARM-only spell, the count must still be 1.
        assertEquals(1, desk.shards().getCount(), "a refused inscription took a shard");
        player.closeContainer();
    }

    @Test
    void theRuneDeskNoticeNamesTheScrollWrittenFromAStack() {
        ServerPlayer player = launcher().player();
        RuneDeskMenu desk = openedDesk(player, new BlockPos(-190, 80, 198));
        // Two sheets of paper make a stack, and one scroll is written from it.
        desk.slots.get(0).set(new ItemStack(Items.PAPER, 2));
        desk.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get()));
        // Messages already queued are drained first, so only the inscription's notice is counted.
        player.drainMessages();
        try {
            desk.inscribe(player, Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), CommonGlyphs.HARM.get()));
            List<Component> said = player.drainMessages();
            // Exactly one message is expected; the list itself is the failure text.
            assertEquals(1, said.size(), said.toString());
            // The notice must be translatable. Its key must be the inscribed message, and its
            // first argument the scroll's display name rather than the paper's.
            TranslatableContents notice = (TranslatableContents) said.getFirst().getContents();
            assertEquals("message.melnevex_magic.spell.inscribed", notice.getKey());
            assertEquals(new ItemStack(MagicContent.SPELL_SCROLL.get()).getHoverName().getString(),
                    ((Component) notice.getArgs()[0]).getString());
        } finally {
            player.closeContainer();
            // Every scroll the inscription put in the inventory is removed slot by slot, even when
            // a check failed.
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                if (inventory.getItem(i).is(MagicContent.SPELL_SCROLL.get())) inventory.removeItemNoUpdate(i);
            }
        }
    }

    @Test
    void theDryingRackTakesTheShippedHerbs() {
        // The drying rack is checked as a registered game test at its own distant origin.
        GameTestRun.run(launcher(), "melnevex_magic:witchery_drying_rack_dries_herbs", new BlockPos(5400, 100, 5000));
    }

    @Test
    void theCultureJarAndCultureFeedOnFood() {
        Launcher launcher = launcher();
        // Two pestilence game tests run one after another on the same launcher, 320 blocks apart
        // on x.
        GameTestRun.run(launcher, "melnevex_magic:pestilence_jar_inoculates_and_ripens", new BlockPos(31840, 101, 31200));
        GameTestRun.run(launcher, "melnevex_magic:pestilence_culture_keeps_foul_food_down", new BlockPos(32160, 101, 31200));
    }

    @Test
    void theFabricSchoolsSpellsCastAndLand() {
        int x = -34000;
        for (String test : List.of("fabric_float_leaves_weight_debt", "fabric_trade_places", "fabric_recall_goes_back",
                "fabric_stasis_stops_and_banks", "fabric_silence_refuses_spells_and_blinks", "fabric_pull_iron",
                "fabric_doorway_comes_back", "fabric_the_hold_reserves_tuft")) {
            // x is raised by 300 before each run, so the eight fabric tests sit at x -33700,
            // -33400 and onward up to -31600, all at z -34000.
            GameTestRun.run(launcher(), "melnevex_magic:" + test, new BlockPos(x += 300, 100, -34000));
        }
    }

    @Test
    void eldritchGlimpseReadsABarrelAndUnfoldStepsThroughAWall() {
        // Two eldritch game tests, 300 blocks apart on x.
        GameTestRun.run(launcher(), "melnevex_magic:eldritch_glimpse_reads_never_writes", new BlockPos(-34000, 100, -34300));
        GameTestRun.run(launcher(), "melnevex_magic:eldritch_unfold_three_never_four", new BlockPos(-33700, 100, -34300));
    }

    @Test
    void aLulledPigSleepsUntilItIsHit() {
        GameTestRun.run(launcher(), "melnevex_magic:dream_lull_sleeps_until_hit", new BlockPos(-26000, 100, 26000));
    }

    @Test
    void aNightsSleepLiftsTheHexButAHitWakesTheSleeperStillHexed() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        ServerLevel level = player.level();
        // The helper is made only to set the time of day. The game time saved in before is put
        // back in finally.
        GameTestHelper helper = new GameTestHelper(level, BlockPos.ZERO);
        long before = level.getGameTime();
        BlockPos head = new BlockPos(-26000, 100, 26040);
        try {
            // 18000 is midnight in the day cycle, when a bed can be slept in.
            helper.setTime(18_000);
            level.setBlockAndUpdate(head, Blocks.BED.pick(DyeColor.RED).defaultBlockState());
            AbstractBedBlock bed = (AbstractBedBlock) level.getBlockState(head).getBlock();
            // Two passes: first the sleeper gets up undisturbed, then a hit wakes the sleeper.
            for (boolean hit : new boolean[] {false, true}) {
                // The hex is put on at the start of each pass, so the second pass does not inherit
                // the first pass's outcome.
                Conditions.apply(player, WitcheryConditions.HEXED.get(), 1, 24_000, Origin.of(player, player));
                // startSleepInBed returns an Either whose right side is present only when lying
                // down succeeded.
                assertTrue(player.startSleepInBed(bed, level.getBlockState(head), bed.getBedRule(level, head), head).right().isPresent(), "could not lie down at midnight");
                // 100 ticks pass in bed before the sleep is ended.
                launcher.tick(100);
                // The hit pass wakes the sleeper through damage; the other pass gets up normally.
                if (hit) player.hurtServer(level, level.damageSources().generic(), 1.0F);
                else player.stopSleepInBed(false, true);
                assertFalse(player.isSleeping(), hit ? "the hit did not wake the sleeper" : "the sleeper could not get up");
                // The hex must remain exactly when the sleep was broken: gone after the
                // undisturbed pass, still there after the hit.
                assertEquals(hit, Conditions.has(player, WitcheryConditions.HEXED.getId()), hit ? "a broken sleep lifted the hex" : "a night's sleep did not lift the hex");
            }
        } finally {
            // Cleanup wakes the player, heals the hit, ends any hex, removes the bed and restores
            // the time.
            player.stopSleeping();
            player.setHealth(player.getMaxHealth());
            Conditions.end(player, WitcheryConditions.HEXED.getId(), EndReason.REMOVED);
            level.setBlockAndUpdate(head, Blocks.AIR.defaultBlockState());
            helper.setTime(before);
        }
    }

    @Test
    void aPracticeBlockMakesItsReagentAndMarksTheSchool() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(20, 70, 20);
        // Flag 3 notifies neighbours and sends to clients. The void well must come with a practice
        // block entity.
        level.setBlock(at, VoidContent.VOID_WELL.get().defaultBlockState(), 3);
        assertTrue(level.getBlockEntity(at) instanceof PracticeBlockEntity, "the well has no practice entity");
        PracticeBlockEntity well = (PracticeBlockEntity) level.getBlockEntity(at);
        // 241 × 20 = 4820 ticks: at 20 ticks a second, just past four minutes, the span the check
        // below allows for one Null Ash.
        launcher.tick(241 * 20);
        assertTrue(well.stored() >= 1, "four minutes made no Null Ash: " + well.stored());
        // Taking must hand over at least one, and the next line checks that the taking also marked
        // the school.
        assertTrue(well.take(level, player) >= 1);
        assertTrue(Grimoire.of(player).has(School.VOID, Mark.PRACTISED), "taking the ash did not mark Void practised");
    }

    @Test
    void everySchoolsGameTestsAreRegistered() {
        launcher();
        // Looks up the test function registry. Each of the nine names below, with differing school
        // prefixes, must resolve under melnevex_magic.
        var functions = BuiltInRegistries.lookup(Registries.TEST_FUNCTION);
        for (String name : new String[] {"fabric_trade_places", "divine_mend_answers_then_waits",
                "eldritch_listening_stone_hears_in_the_dark", "dream_lull_sleeps_until_hit",
                "pestilence_jar_inoculates_and_ripens", "witchery_unhexing_draught_lifts_a_hex", "xeno_circle_tiers",
                "mind_beguile_binds_then_resents", "necro_ossuary_grinds_bone"}) {
            assertNotNull(functions.getValue(Identifier.fromNamespaceAndPath("melnevex_magic", name)), name + " is not registered");
        }
    }

    @Test
    void thePayloadsAreRegistered() {
        launcher();
        // Six payload types, each of which must have a registration entry.
        for (var type : new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>[] {
                com.melnevex.magic.net.MagicNetwork.Inscribe.TYPE, com.melnevex.magic.net.MagicNetwork.Moment.TYPE,
                com.melnevex.magic.net.MagicNetwork.DeskPlace.TYPE, com.melnevex.magic.net.MagicNetwork.Rules.TYPE,
                com.melnevex.magic.school.eldritch.EldritchNetwork.Readout.TYPE,
                com.melnevex.magic.school.oneiromancy.OneiroNetwork.HoldThread.TYPE}) {
            assertNotNull(PayloadRegistrar.registration(type), type + " is not registered");
        }
    }
}
