// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns of a player, in ticks. */
public class ItemCooldowns {
    /** The cooldown group of a stack: its item's id. */
    public net.minecraft.resources.Identifier getCooldownGroup(ItemStack stack) {
        // Always the item's id here; the game uses the stack's use_cooldown group when it has one.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public void removeCooldown(net.minecraft.resources.Identifier group) {
        cooldowns.keySet().removeIf(item -> group != null && group.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
    }
    private final Map<Item, Integer> cooldowns = new HashMap<>();

    public void addCooldown(ItemStack stack, int ticks) {
        cooldowns.put(stack.getItem(), ticks);
    }

    /** One tick of the holder: every cooldown counts down, and one run out is dropped. */
    public void tick() {
        cooldowns.replaceAll((item, ticks) -> ticks - 1);
        cooldowns.values().removeIf(ticks -> ticks <= 0);
    }

    public boolean isOnCooldown(ItemStack stack) {
        return cooldowns.getOrDefault(stack.getItem(), 0) > 0;
    }
}
