/*
 * Finds what cures a status effect or condition and how many of each remedy the player carries. On
 * first use it scans the item registry once for consumables that remove specific effects or clear
 * all effects. It keeps two lookups: items per removed effect, and catch-all clearers. cures
 * builds effect lines from those lookups, while remedies asks Cures.reaching instead. Both count
 * matching stacks in the player's inventory, so a carried count of zero still yields a line.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;

/**
 * What a player is carrying that cures a potion. Counts their own
 * inventory, so it is honest about vanilla milk and a custom antidote
 * alike — and honest when they carry none. Items enter the index when
 * they cure something.
 */
final class CureIndex {

    private CureIndex() {
    }

    /**
     * Keyed by effect holder, so a lookup only matches an item when the holder passed to cures
     * compares equal to the one in the item's consume effect.
     */
    private static Map<Holder<MobEffect>, List<Item>> specific;
    private static List<Item> all;

    private static synchronized void build() {
        // all being non-null marks the scan done, and the method is synchronized, so only one
        // caller performs the scan and no field here ever clears it.
        if (all != null)
            return;
        Map<Holder<MobEffect>, List<Item>> map = new HashMap<>();
        List<Item> clears = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Consumable consumable = item.components()
                    .get(DataComponents.CONSUMABLE);
            if (consumable == null)
                continue;
            for (ConsumeEffect effect : consumable.onConsumeEffects()) {
                // An item with both kinds of consume effect lands in both lookups, and cures then
                // lists it twice for one effect.
                if (effect instanceof ClearAllStatusEffectsConsumeEffect) {
                    clears.add(item);
                } else if (effect instanceof RemoveStatusEffectsConsumeEffect remove) {
                    for (Holder<MobEffect> e : remove.effects())
                        map.computeIfAbsent(e, k -> new ArrayList<>())
                                .add(item);
                }
            }
        }
        // specific is assigned before all because all becoming non-null is what tells later calls
        // the build finished.
        specific = map;
        all = clears;
    }

    /**
     * What cures {@code effect}. The specific names come first; the catch-alls
     * follow.
     */
    static List<ConditionView.Cure> cures(Holder<MobEffect> effect,
            LocalPlayer player) {
        build();
        List<ConditionView.Cure> out = new ArrayList<>();
        for (Item item : specific.getOrDefault(effect, List.of()))
            out.add(new ConditionView.Cure(
                    item.getDefaultInstance().getHoverName(), false,
                    carried(player, item)));
        // Catch-alls come after the specific items, flagged true and wrapped in the ends_all text,
        // whatever the effect.
        for (Item item : all)
            out.add(new ConditionView.Cure(Component.translatable(
                    "melnevex_core.condition.cure.ends_all",
                    item.getDefaultInstance().getHoverName()), true,
                    carried(player, item)));
        return out;
    }

    /** What cures {@code condition}, by the item's own declaration. */
    static List<ConditionView.Cure> remedies(Condition condition,
            LocalPlayer player) {
        List<ConditionView.Cure> out = new ArrayList<>();
        for (var cure : Cures.reaching(condition)) {
            // A stage-1 condition never shows as eased, even when the cure's action is EASES.
            boolean eases = cure.action() == Cure.Action.EASES
                    && condition.stage() > 1;
            out.add(new ConditionView.Cure(
                    cure.remedyName(), false, carried(player, cure::remedy), eases));
        }
        return out;
    }

    private static int carried(LocalPlayer player, Item item) {
        return carried(player, stack -> stack.is(item));
    }

    private static int carried(LocalPlayer player,
            Predicate<ItemStack> remedy) {
        Inventory inventory = player.getInventory();
        int n = 0;
        // Sums counts over every slot, so stacks of 3 and 1 of the same remedy give 4.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (remedy.test(stack))
                n += stack.getCount();
        }
        return n;
    }
}
