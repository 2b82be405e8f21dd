package com.melnevex.magic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.eldritch.Glimpse;
import com.melnevex.magic.spell.Spell;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** With --client: a glimpse cast on the server draws its panel on the client's HUD, meeting Eldritch shows one toast, and the server's magic rules reach the client. */
class MagicHudLaunchTest {

    @Test
    void aGlimpseDrawsItsPanelAndToastAndChangedRulesReachTheClient() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        Minecraft mc = Minecraft.getInstance();
        GameRules rules = launcher.server().overworld().getGameRules();
        // Saved and put back in the finally block, since the test empties the grimoire.
        GrimoireState before = Grimoire.of(player).state();
        Pig pig = EntityTypes.PIG.create(player.level());
        // One block east of the player, so the touch glimpse reaches the pig.
        pig.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.level().addFreshEntity(pig);
        Tuft.fill(player);
        Nerve.fill(player); // the glimpse's price is paid in nerve
        mc.setScreen(null); // the panel is drawn only with no screen open
        launcher.tick(1); // the client's clock has caught up with the server's
        Grimoire.of(player).set(GrimoireState.EMPTY); // Eldritch not met yet
        // Cleared so only the toast of this test is counted.
        mc.gui.toastManager().clear();
        try {
            Spell glimpse = Spell.of(Spell.Trigger.CAST, CommonGlyphs.TOUCH.get(), EldritchGlyphs.GLIMPSE.get());
            // The first cast meets Eldritch and raises its one toast.
            assertTrue(SpellCaster.cast(player, glimpse, pig, true));
            Nerve.fill(player);
            assertTrue(SpellCaster.cast(player, glimpse, pig, true)); // meeting Eldritch again shows no toast
            // Three ticks for the server's readout to reach the client before the HUD is drawn.
            launcher.tick(3);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
            mc.gui.extractRenderState(g, mc.getDeltaTracker());
            List<String> shown = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            // The panel's title, then a row for each line of the creature's readout.
            assertTrue(String.join("", shown).contains("GUI.MELNEVEX_MAGIC.GLIMPSE.TITLE"), shown.toString());
            assertEquals(Glimpse.readCreature(pig).size(), shown.stream().filter(t -> t.startsWith("gui.melnevex_magic.glimps")).count(), shown.toString());
            // Over the HUD, the one toast of meeting a school (Eldritch, the glimpse's only one): its title and detail lines.
            assertEquals(2, shown.stream().filter(t -> t.startsWith("gui.melnevex_magic.toast.mark.me")).count(), shown.toString());

            // The owner changes a rule on the server; within the next check the client reads it.
            rules.set(MagicRules.BREADTH_BASE, 25, launcher.server());
            rules.set(MagicRules.RANK_WEIGHT, false, launcher.server());
            launcher.tick(40);
            assertEquals(new SoftLimit.Rules(25, false), MagicRules.of(mc.player));
        } finally {
            // Puts the rules back and ticks so the client reads them again before the next test.
            rules.set(MagicRules.BREADTH_BASE, 10, launcher.server());
            rules.set(MagicRules.RANK_WEIGHT, true, launcher.server());
            launcher.tick(40);
            Grimoire.of(player).set(before);
            pig.discard();
        }
    }
}
