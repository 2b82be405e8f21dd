/*
 * Keeps the client's copy of the rune desk place and turns server moment payloads into toasts. The
 * DeskPlace handler and local callers overwrite the one shared field. Moments go through toast,
 * which picks a layout by kind and returns null for an unknown school or kind, so nothing is
 * shown. Rank-up toasts add a cost line built from the payload's weight and per-school shifts.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.ui.UiToast;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.ElementsContent;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The client half of the magic moments: the rune desk's place, and the toasts for marks, ranks,
 * rest and waking.
 */
public final class MagicMoments {

    /**
     * It is volatile so that a write from one thread is seen by readers on another.
     */
    private static volatile Place deskPlace = Place.STANDARD;

    /** The magic violet. */
    public static final int VIOLET = 0xFFB78CFF;

    public static Place deskPlace() {
        return deskPlace;
    }

    /** Sets the desk place locally. */
    public static void deskPlace(Place place) {
        deskPlace = place;
    }

    static void onDeskPlace(MagicNetwork.DeskPlace payload) {
        deskPlace = payload.place();
    }

    static void onMoment(MagicNetwork.Moment m) {
        UiToast toast = toast(m);
        if (toast != null) UiToast.show(toast);
    }

    // --- Toast builders. -------------------------------------------------------------------------

    /** Builds the toast for a moment; kinds are 0 mark, 1 rank, 2 rest, 3 wake. */
    public static UiToast toast(MagicNetwork.Moment m) {
        School school = School.byId(m.school());
        // An id that maps to no school gives null, and onMoment then shows no toast.
        if (school == null) return null;
        Component name = Component.translatable(school.langKey());
        int accent = school.accent();
        return switch (m.kind()) {
            case 0 -> {
                // Out-of-range values are clamped rather than rejected. A negative value shows the
                // first mark, and one past the end shows the last.
                Mark mark = Mark.values()[Math.clamp(m.value(), 0, Mark.values().length - 1)];
                yield new UiToast(tr("toast.mark.eyebrow", name),
                        tr("toast.mark." + mark.id(), name),
                        tr("toast.mark." + mark.id() + ".detail", mark.rank()), accent)
                        .icon(icon(school));
            }
            // The rank line shows the new rank out of a fixed 9.
            case 1 -> new UiToast(tr("toast.rank.eyebrow", name),
                    tr("toast.rank", name, m.value(), 9), cost(m), accent)
                    .icon(icon(school));
            case 2 -> new UiToast(tr("toast.rest.eyebrow", name),
                    tr("toast.rest", name), tr("toast.rest.detail"), accent);
            // Rest and wake share the rest eyebrow and differ only in title and detail.
            case 3 -> new UiToast(tr("toast.rest.eyebrow", name),
                    tr("toast.wake", name), tr("toast.wake.detail"), accent);
            default -> null;
        };
    }

    /** The rank-up cost line: the weight, then each school's shift from before to after. */
    public static Component cost(MagicNetwork.Moment m) {
        // A weight of zero or less shows the free line and ignores any shifts.
        if (m.weight() <= 0) return tr("toast.rank.free");
        MutableComponent out = tr("toast.rank.weight", fmt(m.weight()));
        boolean first = true;
        for (MagicNetwork.Shift s : m.shifts()) {
            School other = School.byId(s.school());
            // A shift whose school id is unknown is named with the rank.rest key.
            Component who = other == null ? tr("toast.rank.rest")
                    : Component.translatable(other.langKey());
            // The first shift follows the weight after a space, and each later one after a comma.
            // Weight 2 with two shifts reads "weight 2 A, B", each shift showing its before and
            // after values.
            out.append(Component.literal(first ? " " : ", "))
                    .append(tr("toast.rank.shift", who, s.before(), s.after()));
            first = false;
        }
        return out;
    }

    /** The school's reagent when it has one, the book otherwise. */
    private static ItemStack icon(School school) {
        Item reagent = ElementsContent.reagent(school);
        // Schools without a reagent show a plain book.
        return new ItemStack(reagent != null ? reagent : Items.BOOK);
    }

    private static String fmt(float v) {
        // Whole values print without a decimal, so 3.0 becomes "3" and 2.5 stays "2.5".
        // Locale.ROOT keeps the decimal point a dot.
        return v == Math.round(v) ? Integer.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }

    private static MutableComponent tr(String key, Object... args) {
        // Every key is prefixed with gui.melnevex_magic., so callers pass only the tail.
        return Component.translatable("gui.melnevex_magic." + key, args);
    }

    private MagicMoments() {}
}
