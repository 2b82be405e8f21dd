// Stand-in for Minecraft's net.minecraft.world.item.ItemUseAnimation: only what this project calls.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    /**
     * Only two of the game's animations.
     */
    NONE, BRUSH
}
