package com.melnevex.tech.travel.rope;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Rope counted in metres: one rope item is one metre and a coil {@value #COIL} metres. Lines and
 * lifts take their length from what the player carries and give it back the same way.
 */
public final class RopeRules {

    /** Metres of rope in one coil. */
    public static final int COIL = RopeCoilItem.METRES;

    private RopeRules() {}

    /** {@code metres} split into stacks of at most {@code max}, largest first; none for 0. */
    public static int[] stacks(int metres, int max) {
        if (max <= 0) throw new IllegalArgumentException("stack size " + max);
        int n = Math.max(0, metres);
        // Ceiling division: 70 metres at 64 gives two stacks, 64 and 6. Negative metres give none.
        int[] out = new int[(n + max - 1) / max];
        for (int i = 0; i < out.length; i++) {
            out[i] = Math.min(max, n);
            n -= out[i];
        }
        return out;
    }

    /** Metres of rope one stack holds: 1 per rope, {@link #COIL} per coil, 0 for anything else. */
    public static int metres(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // A coil stack counts COIL metres per item, so 3 coils are 96 metres.
        if (stack.getItem() instanceof RopeCoilItem) return COIL * stack.getCount();
        return stack.is(RopeContent.ROPE_ITEM.get()) ? stack.getCount() : 0;
    }

    /** Metres of rope the player carries; a creative player carries without end. */
    public static int carried(Player player) {
        if (player.isCreative()) return Integer.MAX_VALUE;
        Inventory inv = player.getInventory();
        // Summed as a long so many full coil stacks cannot overflow, then capped at
        // Integer.MAX_VALUE.
        long total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) total += metres(inv.getItem(i));
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Take {@code metres} of rope from the player: loose rope first, then whole coils, the
     * remainder of a broken coil handed back as loose rope. False, and nothing taken, when the
     * player carries too little.
     */
    public static boolean take(Player player, int metres) {
        // Creative players and requests of zero or less always succeed and take nothing.
        if (metres <= 0 || player.isCreative()) return true;
        // This check comes first, so a refusal leaves the inventory untouched.
        if (carried(player) < metres) return false;
        Inventory inv = player.getInventory();
        int left = metres;
        List<Integer> coils = new ArrayList<>();
        // Loose rope is taken in this pass; coils are only noted, so they break only after loose
        // rope runs out.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() instanceof RopeCoilItem) {
                coils.add(i);
            } else if (metres(stack) > 0) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
        for (int i : coils) {
            ItemStack stack = inv.getItem(i);
            while (left > 0 && !stack.isEmpty()) {
                stack.shrink(1);
                // Each coil covers up to COIL metres. Needing 40 with no loose rope: the first
                // coil covers 32, the second covers 8 and hands back 24.
                int spare = COIL - Math.min(COIL, left);
                left -= Math.min(COIL, left);
                for (int n : stacks(spare, 64)) {
                    ItemStack back = new ItemStack(RopeContent.ROPE_ITEM.get(), n);
                    // If the inventory is full, the spare rope is dropped at the player.
                    if (!inv.add(back)) player.drop(back, false);
                }
            }
        }
        return left <= 0;
    }
}
