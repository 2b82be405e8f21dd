/*
 * Registers ten named screenshot requests with ScreenCapture, each a lambda that takes the player
 * and returns a screen to capture. Every lambda first calls sample, which caps the player's tuft,
 * sets the desk place to HOME and replaces the grimoire attachment with fixed progress in five
 * schools. It then builds either a rune desk screen opened on a school with a drafted glyph
 * sequence, or a grimoire screen on one school's page or the overview. The ranked helper produces
 * each school's progress by adding the marks its rank reaches and then setting points to the
 * SoftLimit threshold for that rank.
 */
package com.melnevex.magic.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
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
import com.melnevex.magic.school.electric.ElectricGlyphs;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.time.TimeGlyphs;
import com.melnevex.magic.school.voids.VoidGlyphs;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Dev screenshot requests for the electric, time, space and void rune desk
 * and grimoire surfaces.
 */
public final class FabricCaptureShots {

    /**
     * Passed to MagicMoments.deskPlace in every request here; it differs from the HOME in
     * MagicCaptureShots in several positional arguments, for example 15.0 in place of 700.0 as the
     * ninth.
     */
    private static final Place HOME = new Place(Reading.Medium.AIR, 1.0, 15.0,
            0.21, 0, 4, false, false, 15.0, -1, 15.0, -1, -1, 0);

    /**
     * Called by MagicCaptureShots.registerAll, so these ten requests are registered together with
     * that class's own.
     */
    public static void registerAll() {
        ScreenCapture.register("magic_3a_rune_desk_electric", player -> {
            sample(player);
            // Menu ids 9301 to 9305 are distinct across the desk requests in this class, and 9101
            // to 9107 are used in MagicCaptureShots.
            RuneDeskMenu menu = new RuneDeskMenu(9301, player.getInventory());
            // Only this request fills the desk slots: a wand in slot 0 and five shards in slot 1;
            // the other desk requests start with empty slots.
            menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            menu.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 5));
            // The school is chosen with showing before draft receives the glyphs, in the order
            // they are to appear.
            return desk(menu, player).showing(School.ELECTRIC).draft(
                    CommonGlyphs.TOUCH.get(),
                    ElectricGlyphs.CHARGE.get());
        });

        ScreenCapture.register("magic_3b_rune_desk_time", player -> {
            sample(player);
            return desk(new RuneDeskMenu(9302, player.getInventory()), player)
                    .showing(School.TIME).draft(
                            CommonGlyphs.SELF.get(),
                            TimeGlyphs.QUICKEN.get(),
                            CommonGlyphs.EXTEND.get());
        });

        ScreenCapture.register("magic_3c_rune_desk_space", player -> {
            sample(player);
            return desk(new RuneDeskMenu(9303, player.getInventory()), player)
                    .showing(School.SPACE).draft(
                            CommonGlyphs.BOLT.get(),
                            SpaceGlyphs.BLINK.get());
        });

        ScreenCapture.register("magic_3d_rune_desk_void", player -> {
            sample(player);
            return desk(new RuneDeskMenu(9304, player.getInventory()), player)
                    .showing(School.VOID).draft(
                            CommonGlyphs.SELF.get(),
                            CommonGlyphs.LIGHT.get());
        });

        ScreenCapture.register("magic_3e_grimoire_space", player -> {
            sample(player);
            // Grimoire requests pass null to the constructor and choose only the page; the
            // progress they can show is whatever sample attached just before.
            return new GrimoireScreen(null).page(School.SPACE);
        });

        ScreenCapture.register("magic_3f_grimoire_time", player -> {
            sample(player);
            return new GrimoireScreen(null).page(School.TIME);
        });

        ScreenCapture.register("magic_3g_grimoire_void", player -> {
            sample(player);
            return new GrimoireScreen(null).page(School.VOID);
        });

        ScreenCapture.register("magic_3h_grimoire_electric", player -> {
            sample(player);
            return new GrimoireScreen(null).page(School.ELECTRIC);
        });

        ScreenCapture.register("magic_3i_grimoire_overview_fabric", player -> {
            sample(player);
            return new GrimoireScreen(null).overview();
        });

        ScreenCapture.register("magic_3j_rune_desk_hold", player -> {
            sample(player);
            // Same void school as magic_3d_rune_desk_void, but with HOLD drafted after SELF
            // instead of LIGHT.
            return desk(new RuneDeskMenu(9305, player.getInventory()), player)
                    .showing(School.VOID).draft(
                            CommonGlyphs.SELF.get(),
                            VoidGlyphs.HOLD.get());
        });
    }

    /**
     * Gives the screen the same inventory the menu was built from, and a translatable title so the
     * shown text follows the client language.
     */
    private static RuneDeskScreen desk(RuneDeskMenu menu, Player player) {
        return new RuneDeskScreen(menu, player.getInventory(),
                Component.translatable("block.melnevex_magic.rune_desk"));
    }

    private static void sample(Player player) {
        // Caps the tuft at 34 without raising it: a maximum of 20 leaves 20, a maximum of 50 gives
        // 34.
        Tuft.set(player, Math.min(34f, Tuft.max(player)));
        MagicMoments.deskPlace(HOME);
        // Progress starts from EMPTY, so schools not ranked below keep the empty state.
        GrimoireState state = GrimoireState.EMPTY;
        state = ranked(state, School.SPACE, 4);
        state = ranked(state, School.TIME, 6);
        state = ranked(state, School.VOID, 2);
        state = ranked(state, School.ELECTRIC, 7);
        state = ranked(state, School.FIRE, 3);
        // setData replaces the whole attachment, so any progress the player had before is not kept
        // in the captured screen.
        player.setData(Grimoire.ATTACHMENT.get(), state);
    }

    private static GrimoireState ranked(GrimoireState state, School school,
            int rank) {
        // Walks every Mark in declaration order and adds each one whose rank() is at most the
        // given rank; a mark with rank() 5 is added for rank 6 but not for rank 4.
        for (Mark m : Mark.values()) {
            if (rank >= m.rank()) {
                state = state.withMark(school, m);
            }
        }
        // Points are set after the marks, to the SoftLimit threshold for the same rank, e.g.
        // threshold(7) for electric.
        return state.withPoints(school, SoftLimit.threshold(rank));
    }

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private FabricCaptureShots() {}
}
