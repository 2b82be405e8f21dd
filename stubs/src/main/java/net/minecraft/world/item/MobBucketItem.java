// Stand-in for Minecraft's net.minecraft.world.item.MobBucketItem: only what this project calls.
package net.minecraft.world.item;

public class MobBucketItem {
}
