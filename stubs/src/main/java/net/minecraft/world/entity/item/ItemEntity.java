// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
