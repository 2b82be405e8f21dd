// Stand-in for Minecraft's net.minecraft.world.item.Rarity: only what this project calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC;
}
