// Stand-in for Minecraft's swing animation of an item (what ItemStack's attack and interact animations return): only what this project calls.
package net.minecraft.world.item;

/** How long a hand swing with the item lasts, in ticks. */
public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
