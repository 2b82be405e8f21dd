/*
 * Registers the rune desk and grimoire screenshot requests, first delegating to
 * FabricCaptureShots.registerAll so one call registers both sets. Each request calls sample with a
 * place, HOME for all but the peak request, which sets the tuft, the desk place and a fixed
 * grimoire progress, then returns a rune desk or grimoire screen. The progress here ranks six
 * schools, raises fire's points above its rank, and marks four more schools only as met, leaving
 * water untouched so the unmet requests have a school with no progress to show. Place, progress
 * and tuft are all set before the screen is built.
 */
package com.melnevex.magic.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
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
import com.melnevex.magic.school.air.AirGlyphs;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Dev screenshot requests for the rune desk and grimoire surfaces. Also
 * registers the requests from {@link FabricCaptureShots}.
 */
public final class MagicCaptureShots {

    /** Air at sea-level pressure. */
    private static final Place HOME = new Place(Reading.Medium.AIR,
            1.0, 15.0, 0.21, 0, 4, false,
            false, 700.0, 4, 15.0, -1, 3, 0);

    /** Thin, cold air at a height of 1900. */
    private static final Place PEAK = new Place(Reading.Medium.AIR,
            Physics.airPressureAtm(1900.0), -34.0,
            0.2095 * Physics.airPressureAtm(1900.0),
            0, 1900.0, false, false,
            -34.0, -1, -34.0, -1, -1, 0);

    public static void registerAll() {
        // Delegation comes first, so the ten requests of FabricCaptureShots are registered before
        // the eleven below.
        FabricCaptureShots.registerAll();

        ScreenCapture.register("magic_1_rune_desk", player -> {
            sample(player, HOME);
            // Ids 9101 to 9107 keep each desk menu here distinct from the others and from the 9301
            // to 9305 range in FabricCaptureShots.
            RuneDeskMenu menu = new RuneDeskMenu(9101, player.getInventory());
            menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            menu.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 7));
            // No draft call here, unlike the request below that calls draft with no glyphs.
            return desk(menu, player).showing(School.FIRE);
        });

        ScreenCapture.register("magic_1b_rune_desk_long", player -> {
            sample(player, HOME);
            RuneDeskMenu menu = new RuneDeskMenu(9102,
                    player.getInventory());
            menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            // Eight glyphs, with AMPLIFY given twice, so the drafted sequence runs long and
            // repeats a glyph.
            return desk(menu, player).showing(School.FIRE).draft(
                    CommonGlyphs.BURST.get(),
                    CommonGlyphs.WIDEN.get(),
                    CommonGlyphs.HARM.get(),
                    CommonGlyphs.AMPLIFY.get(),
                    CommonGlyphs.AMPLIFY.get(),
                    FireGlyphs.FREEZE.get(),
                    CommonGlyphs.EXTEND.get(),
                    AirGlyphs.GUST.get());
        });

        ScreenCapture.register("magic_1c_rune_desk_empty", player -> {
            sample(player, HOME);
            // draft is called with no glyphs at all.
            return desk(new RuneDeskMenu(9103, player.getInventory()), player)
                    .showing(School.EARTH).draft();
        });

        ScreenCapture.register("magic_1d_rune_desk_undoes", player -> {
            sample(player, HOME);
            return desk(new RuneDeskMenu(9104, player.getInventory()), player)
                    .showing(School.FIRE).draft(
                            CommonGlyphs.BOLT.get(),
                            CommonGlyphs.HARM.get(),
                            FireGlyphs.KINDLE.get());
        });

        ScreenCapture.register("magic_1e_rune_desk_peak", player -> {
            // The only request that uses PEAK; its pressure and the fourth argument, 0.2095 times
            // that pressure, are both derived from the height 1900.
            sample(player, PEAK);
            RuneDeskMenu menu = new RuneDeskMenu(9105, player.getInventory());
            menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            // Three shards here against seven in magic_1_rune_desk.
            menu.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 3));
            return desk(menu, player).showing(School.AIR).draft(
                    CommonGlyphs.BOLT.get(),
                    FireGlyphs.KINDLE.get(),
                    CommonGlyphs.AMPLIFY.get(),
                    AirGlyphs.GUST.get());
        });

        ScreenCapture.register("magic_1f_rune_desk_heave", player -> {
            sample(player, HOME);
            return desk(new RuneDeskMenu(9106, player.getInventory()), player)
                    .showing(School.EARTH).draft(
                            CommonGlyphs.TOUCH.get(),
                            EarthGlyphs.HEAVE.get(),
                            CommonGlyphs.EXTEND.get());
        });

        ScreenCapture.register("magic_1g_rune_desk_unmet", player -> {
            sample(player, HOME);
            // Water is neither ranked nor marked in sample, so this desk is opened on a school
            // with no progress.
            return desk(new RuneDeskMenu(9107, player.getInventory()), player)
                    .showing(School.WATER).draft(
                            CommonGlyphs.BOLT.get());
        });

        ScreenCapture.register("magic_2_grimoire_overview", player -> {
            sample(player, HOME);
            // The overview shows the progress sample just attached: six ranked schools and four
            // marked only as met.
            return new GrimoireScreen(null).overview();
        });

        ScreenCapture.register("magic_2b_grimoire_fire", player -> {
            sample(player, HOME);
            return new GrimoireScreen(null).page(School.FIRE);
        });

        ScreenCapture.register("magic_2c_grimoire_earth", player -> {
            sample(player, HOME);
            return new GrimoireScreen(null).page(School.EARTH);
        });

        ScreenCapture.register("magic_2d_grimoire_unmet", player -> {
            sample(player, HOME);
            // Water again, here on the grimoire page.
            return new GrimoireScreen(null).page(School.WATER);
        });
    }

    /**
     * Same construction as in FabricCaptureShots: the menu's own inventory and the rune desk title
     * key.
     */
    private static RuneDeskScreen desk(RuneDeskMenu menu, Player player) {
        return new RuneDeskScreen(menu, player.getInventory(),
                Component.translatable("block.melnevex_magic.rune_desk"));
    }

    /** Sets the tuft, the desk's place and the grimoire progress shown. */
    private static void sample(Player player, Place place) {
        // Caps the tuft at 34 without raising it: a maximum of 20 leaves 20, a maximum of 50 gives
        // 34.
        Tuft.set(player, Math.min(34f, Tuft.max(player)));
        MagicMoments.deskPlace(place);
        GrimoireState state = GrimoireState.EMPTY;
        state = ranked(state, School.EARTH, 6);
        // Fire gets the marks for rank 6 but points overwritten to threshold(7), so its points run
        // ahead of its marks.
        state = ranked(state, School.FIRE, 6)
                .withPoints(School.FIRE, SoftLimit.threshold(7));
        state = ranked(state, School.WITCHERY, 4);
        state = ranked(state, School.AIR, 3);
        state = ranked(state, School.TIME, 2);
        state = ranked(state, School.MIND, 2);
        // These four schools get only Mark.MET; ranked is not called for them, so no other marks
        // or points are added.
        for (School met : new School[] {School.SPACE, School.DIVINE,
                School.PESTILENCE, School.ONEIROMANCY}) {
            state = state.withMark(met, Mark.MET);
        }
        // Replaces the whole attachment, so earlier progress does not show in the capture.
        player.setData(Grimoire.ATTACHMENT.get(), state);
    }

    private static GrimoireState ranked(GrimoireState state, School school,
            int rank) {
        // Adds each Mark, in declaration order, whose rank() is at most the given rank; with rank
        // 2, a mark with rank() 3 is skipped.
        for (Mark m : Mark.values()) {
            if (rank >= m.rank()) state = state.withMark(school, m);
        }
        // Points follow the marks and are set to the threshold for the same rank.
        return state.withPoints(school, SoftLimit.threshold(rank));
    }

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private MagicCaptureShots() {}
}
