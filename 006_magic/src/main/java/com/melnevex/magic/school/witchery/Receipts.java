package com.melnevex.magic.school.witchery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The kitchen: what goes into a kettle, and what comes out of it.
 *
 * <p>Herbs are matched against a receipt's needs by what they carry
 * ({@link Virtue}) or by being a particular herb, in any order, one herb per
 * need.
 */
public final class Receipts {

    /** Most herbs a kettle takes. */
    public static final int MOST_HERBS = 3;

    /**
     * The lowercase constant name is the id used by byId and in translation keys, so renaming a
     * constant changes the stored id.
     */
    public enum Base {
        WATER(0xFF3D6FD0),
        MILK(0xFFF2F0E8),
        HONEY(0xFFE8A83A);

        private final int color;

        Base(int color) {
            this.color = color;
        }

        public int color() {
            return color;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public Component word() {
            return Component.translatable("base.melnevex_magic." + this.id());
        }

        public static @Nullable Base byId(String id) {
            for (Base base : values()) {
                if (base.id().equals(id)) {
                    return base;
                }
            }
            return null;
        }

        /** What an ordinary item pours as, or {@code null} if it cannot. */
        public static @Nullable Base of(ItemStack stack) {
            // Both a water bucket and a water bottle pour as water.
            if (stack.is(Items.WATER_BUCKET) || Kettles.waterBottle(stack)) {
                return WATER;
            }
            if (stack.is(Items.MILK_BUCKET)) {
                return MILK;
            }
            if (stack.is(Items.HONEY_BOTTLE)) {
                return HONEY;
            }
            return null;
        }
    }

    /** What the decoction is decanted into. */
    public enum Vessel {
        BOTTLE, WAX;

        public Item item() {
            return this == BOTTLE ? Items.GLASS_BOTTLE : Items.HONEYCOMB;
        }
    }

    /** One required part: by carried virtue, or by particular herb. */
    public record Need(@Nullable Virtue virtue, @Nullable Supplier<? extends Item> herb) {

        public static Need of(Virtue virtue) {
            return new Need(virtue, null);
        }

        public static Need herb(Supplier<? extends Item> herb) {
            return new Need(null, herb);
        }

        /**
         * An empty slot never meets a need. If a virtue is set, it is checked and the herb is
         * ignored.
         */
        public boolean met(ItemStack carry) {
            if (carry.isEmpty()) {
                return false;
            }
            return this.virtue != null
                    ? this.virtue.carriedBy(carry)
                    : this.herb != null && carry.is(this.herb.get());
        }

        public Component word() {
            if (this.virtue != null) {
                return this.virtue.word();
            }
            if (this.herb != null) {
                return new ItemStack(this.herb.get()).getHoverName();
            }
            return Component.empty();
        }
    }

    /**
     * A recipe for a decoction.
     *
     * @param needs  what must go in; the herbs must match these one for one
     * @param result the item the receipt makes
     */
    public record Receipt(
            String id,
            Base base,
            List<Need> needs,
            Vessel vessel,
            int cups,
            int tuft,
            int bloom,
            int steep,
            boolean night,
            int color,
            Supplier<? extends Item> result) {

        public Receipt {
            // The needs are copied so the receipt cannot change afterwards. List.copyOf rejects a
            // null element.
            needs = List.copyOf(needs);
        }

        public Component name() {
            return new ItemStack(this.result.get()).getHoverName();
        }

        /** Whether these contents close this recipe. */
        public boolean matches(Base base, List<ItemStack> herbs) {
            // Equal sizes plus a full assignment means every herb is used exactly once.
            return this.base == base
                    && herbs.size() == this.needs.size()
                    && assign(this.needs, herbs, 0, new boolean[herbs.size()]);
        }

        /** Needs no herb here meets, each herb used at most once. */
        public List<Need> missing(List<ItemStack> herbs) {
            // Each need takes the first unused herb that meets it, without backtracking. The
            // result can therefore differ from the search in assign when one herb meets several
            // needs.
            List<Need> left = new ArrayList<>();
            boolean[] used = new boolean[herbs.size()];
            for (Need need : this.needs) {
                boolean filled = false;
                for (int i = 0; i < herbs.size() && !filled; i++) {
                    if (!used[i] && need.met(herbs.get(i))) {
                        used[i] = true;
                        filled = true;
                    }
                }
                if (!filled) {
                    left.add(need);
                }
            }
            return left;
        }

        /**
         * Whether the contents are a partial fill of this recipe: same base,
         * and every herb in so far meets one of its needs.
         */
        public boolean couldBecome(Base base, List<ItemStack> herbs) {
            if (this.base != base || herbs.size() > this.needs.size()) {
                return false;
            }
            // Every herb must be seated against a need of its own; the needs left over stay open.
            return seat(herbs, this.needs, 0, new boolean[this.needs.size()]);
        }
    }

    /**
     * Built lazily. Two threads may both build it, but each builds an equal immutable list.
     */
    private static volatile @Nullable List<Receipt> all;

    public static List<Receipt> all() {
        List<Receipt> result = all;
        if (result == null) {
            all = result = build();
        }
        return result;
    }

    /**
     * The order matters: match and toward return the first receipt that fits. Moonsight lists
     * BRIGHT twice, so it needs two bright herbs.
     */
    private static List<Receipt> build() {
        return List.of(
                new Receipt("settling_tea",
                        Base.WATER, List.of(Need.of(Virtue.SOOTHING), Need.of(Virtue.SWEET)),
                        Vessel.BOTTLE, 3, 2, 5, 20, false, 0xFFD8B04A, WitcheryContent.SETTLING_TEA),
                new Receipt("hearth_draught",
                        Base.MILK, List.of(Need.of(Virtue.WARMING), Need.of(Virtue.RESTFUL)),
                        Vessel.BOTTLE, 2, 4, 10, 30, false, 0xFFE8B8A0, WitcheryContent.HEARTH_DRAUGHT),
                new Receipt("wound_salve",
                        Base.HONEY, List.of(Need.of(Virtue.CLEAN), Need.of(Virtue.SOOTHING)),
                        Vessel.WAX, 2, 3, 8, 20, false, 0xFFC8D080, WitcheryContent.WOUND_SALVE),
                new Receipt("unhexing_draught",
                        Base.WATER, List.of(Need.of(Virtue.WARDING), Need.of(Virtue.BITTER)),
                        Vessel.BOTTLE, 1, 6, 15, 40, false, 0xFFB8C8D8, WitcheryContent.UNHEXING_DRAUGHT),
                new Receipt("bitterbark_tonic",
                        Base.WATER, List.of(Need.herb(WitcheryContent.BITTERBARK), Need.of(Virtue.SWEET)),
                        Vessel.BOTTLE, 2, 4, 10, 30, false, 0xFF8A6A3A, WitcheryContent.BITTERBARK_TONIC),
                new Receipt("moonsight",
                        Base.WATER, List.of(Need.of(Virtue.BRIGHT), Need.of(Virtue.BRIGHT)),
                        Vessel.BOTTLE, 2, 5, 12, 30, true, 0xFFA8C8F0, WitcheryContent.MOONSIGHT));
    }

    public static @Nullable Receipt byId(String id) {
        for (Receipt receipt : all()) {
            if (receipt.id().equals(id)) {
                return receipt;
            }
        }
        return null;
    }

    /** The recipe these contents close, if they close one at all. */
    public static @Nullable Receipt match(@Nullable Base base, List<ItemStack> herbs) {
        // With no base or no herbs, nothing matches.
        if (base == null || herbs.isEmpty()) {
            return null;
        }
        for (Receipt receipt : all()) {
            if (receipt.matches(base, herbs)) {
                return receipt;
            }
        }
        return null;
    }

    /** The first recipe these contents could still become. */
    public static @Nullable Receipt toward(@Nullable Base base, List<ItemStack> herbs) {
        // With no herbs, every receipt on this base could still be made, so the first listed one
        // is returned.
        if (base == null) {
            return null;
        }
        for (Receipt receipt : all()) {
            if (receipt.couldBecome(base, herbs)) {
                return receipt;
            }
        }
        return null;
    }

    /**
     * The virtues a set of herbs carry, each once, in the order first met.
     */
    public static List<Virtue> tasted(List<ItemStack> herbs) {
        List<Virtue> out = new ArrayList<>();
        for (ItemStack herb : herbs) {
            for (Virtue virtue : Virtue.of(herb)) {
                if (!out.contains(virtue)) {
                    out.add(virtue);
                }
            }
        }
        return out;
    }

    /** Whether each herb can be seated against a need, no need taken twice. */
    private static boolean seat(List<ItemStack> herbs, List<Need> needs, int herb, boolean[] used) {
        if (herb == herbs.size()) {
            return true;
        }
        for (int i = 0; i < needs.size(); i++) {
            if (!used[i] && needs.get(i).met(herbs.get(herb))) {
                used[i] = true;
                if (seat(herbs, needs, herb + 1, used)) {
                    return true;
                }
                used[i] = false;
            }
        }
        return false;
    }

    /** Whether each need can be seated against a herb, none seated twice. */
    private static boolean assign(List<Need> needs, List<ItemStack> herbs, int need, boolean[] used) {
        // Every need has been seated.
        if (need == needs.size()) {
            return true;
        }
        for (int i = 0; i < herbs.size(); i++) {
            if (!used[i] && needs.get(need).met(herbs.get(i))) {
                used[i] = true;
                if (assign(needs, herbs, need + 1, used)) {
                    return true;
                }
                // Backtrack: free the herb so a later need can try it.
                used[i] = false;
            }
        }
        return false;
    }

    private Receipts() {}
}
