// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what this project calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
