// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: only what this project calls.
package net.minecraft.world.item.alchemy;

public class Potions {
    public static final net.minecraft.core.Holder<Potion> WATER = net.minecraft.core.Holder.direct(new Potion("water"));
}
