/*
 * Registers named dev screen captures, each a function from the player to the screen to capture.
 * Every grimoire and rune desk shot first calls sample, which rewrites the player's tuft, desk
 * place and grimoire attachment, so those screens show the same ranks each time they are taken.
 * The desk shots then build a RuneDeskMenu over the player's inventory and wrap it with desk. The
 * glimpse shot skips sample and hands fixed translated rows to ReadoutPreview, a screen that
 * paints a flat background and draws the rows through GlimpseOverlay.draw.
 */
package com.melnevex.magic.school.mind.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.client.MagicMoments;
import com.melnevex.magic.client.desk.RuneDeskScreen;
import com.melnevex.magic.client.grimoire.GrimoireScreen;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.eldritch.EldritchGlyphs;
import com.melnevex.magic.school.eldritch.client.GlimpseOverlay;
import com.melnevex.magic.school.mind.MindContent;
import com.melnevex.magic.school.mind.MindGlyphs;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Dev screen captures for the mind and eldritch schools: the grimoire pages, the rune desk with
 * a drafted cast for each school, and the glimpse readout drawn without a level underneath it.
 */
public final class MindsCaptureShots {

    /** Registers every capture shot of this class. */
    public static void registerAll() {
        // The grimoire, opened on each school's page.
        ScreenCapture.register("magic_4a_grimoire_mind", p -> {
            // The sample state must be in place before the screen is built, since the page reads
            // the player's grimoire marks and points.
            sample(p);
            return new GrimoireScreen(null).page(School.MIND);
        });
        ScreenCapture.register("magic_4b_grimoire_eldritch", p -> {
            sample(p);
            return new GrimoireScreen(null).page(School.ELDRITCH);
        });
        // The rune desk with a common glyph and a school glyph drafted: Beguile and Dread for
        // mind, Unfold for eldritch.
        ScreenCapture.register("magic_4c_rune_desk_mind", p -> {
            sample(p);
            var menu = new RuneDeskMenu(9401, p.getInventory());
            // Only this shot fills the desk: slot 0 gets the wand and slot 1 a stack of five tuft
            // shards, while the dread and eldritch shots show an empty desk.
            menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            menu.slots.get(1).set(new ItemStack((ItemLike)
                    CoreMagic.TUFT_SHARD.get(), 5));
            // The two heartstrings go into the player's own inventory, not the desk, so they
            // appear among the carried items that the desk screen shows.
            p.getInventory().add(new ItemStack(MindContent.HEARTSTRING.get(), 2));
            // showing opens the school's tab and draft lays out the two glyphs, so the screen
            // opens with a cast already composed.
            return desk(menu, p).showing(School.MIND)
                    .draft(CommonGlyphs.BOLT.get(), MindGlyphs.BEGUILE.get());
        });
        ScreenCapture.register("magic_4d_rune_desk_dread", p -> {
            sample(p);
            // The same mind tab with Dread in place of Beguile, over a desk with no wand or shards
            // in it.
            return desk(new RuneDeskMenu(9402, p.getInventory()), p)
                    .showing(School.MIND)
                    .draft(CommonGlyphs.BOLT.get(), MindGlyphs.DREAD.get());
        });
        ScreenCapture.register("magic_4e_rune_desk_eldritch", p -> {
            sample(p);
            // The eldritch tab, pairing Touch with Unfold instead of Bolt.
            return desk(new RuneDeskMenu(9403, p.getInventory()), p)
                    .showing(School.ELDRITCH)
                    .draft(CommonGlyphs.TOUCH.get(), EldritchGlyphs.UNFOLD.get());
        });

        // The glimpse readout, built without a level from sample rows, so every kind of
        // line shows at once.
        ScreenCapture.register("magic_4f_glimpse_readout", p -> new ReadoutPreview(List.of(
                Component.translatable("gui.melnevex_magic.glimpse.block",
                        Component.literal("Furnace"), 12, 64, -30),
                Component.translatable("gui.melnevex_magic.glimpse.light", 13, 0),
                Component.translatable("gui.melnevex_magic.glimpse.spawn.lit", 13),
                Component.translatable("gui.melnevex_magic.glimpse.brings",
                        Component.literal("Zombie, Skeleton, Spider")),
                Component.translatable("gui.melnevex_magic.glimpse.chunk", 0, -2, 3,
                        Component.translatable("gui.melnevex_magic.glimpse.dir.east")),
                Component.translatable("gui.melnevex_magic.glimpse.items", 2, 3, 17),
                Component.translatable("gui.melnevex_magic.glimpse.unseen", 2, 22),
                Component.translatable("gui.melnevex_magic.glimpse.unseen.one",
                        Component.literal("Zombie"), 9,
                        Component.translatable("gui.melnevex_magic.glimpse.compass.ne"), -3)
        )));
    }

    /**
     * Builds the desk screen over the given menu and the player's inventory, titled with the rune
     * desk block's translated name.
     */
    private static RuneDeskScreen desk(
            RuneDeskMenu menu, Player p) {
        return new RuneDeskScreen(
                menu, p.getInventory(), Component.translatable(
                "block.melnevex_magic.rune_desk"));
    }

    /** Sample caster state: a tuft pool of at most 34, a desk place and grimoire ranks. */
    private static void sample(Player p) {
        // The pool is set to the smaller of 34 and the player's max, so it never exceeds the max:
        // a max of 20 gives 20, and a max of 50 gives 34.
        Tuft.set(p,
                Math.min(34, Tuft.max(p)));
        MagicMoments.deskPlace(
                Place.STANDARD);
        // Building from EMPTY discards whatever the player had, so the shot shows exactly earth 3,
        // fire 5, mind 4 and the two met schools.
        var s = GrimoireState.EMPTY;
        s = ranked(s, School.EARTH, 3);
        s = ranked(s, School.FIRE, 5);
        s = ranked(s, School.MIND, 4);
        // Two more schools met, without ranks.
        s = s.withMark(School.ELDRITCH, Mark.MET)
                .withMark(School.ONEIROMANCY, Mark.MET);
        p.setData(Grimoire.ATTACHMENT.get(), s);
    }

    /**
     * Grants every mark whose rank is at most the given rank, then sets the school's points to
     * SoftLimit.threshold of that rank.
     */
    private static GrimoireState ranked(
            GrimoireState state, School school, int rank) {
        for (var m : Mark.values()) {
            // Marks are tested one by one with no early stop at the first miss, so the result does
            // not depend on the order in which Mark declares them.
            if (rank >= m.rank()) state = state.withMark(school, m);
        }
        return state.withPoints(school,
                SoftLimit.threshold(rank));
    }

    private MindsCaptureShots() {}

    /** The readout panel over a plain background, drawn the way the overlay draws it. */
    private static final class ReadoutPreview extends Screen {

        private final List<Component> rows;

        ReadoutPreview(List<Component> rows) {
            super(Component.literal("Glimpse"));
            this.rows = rows;
        }

        /**
         * Fills the whole screen with one fixed colour, so the readout shows over a flat backdrop
         * rather than a level.
         */
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                      float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF141A18);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       float partialTick) {
            // The super call runs first, so the overlay is drawn on top of what the screen itself
            // draws.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            GlimpseOverlay.draw(
                    graphics, font, rows, 1f);
        }

        /**
         * Returning false keeps a single-player game running while the preview is open.
         */
        public boolean isPauseScreen() {
            return false;
        }
    }
}
