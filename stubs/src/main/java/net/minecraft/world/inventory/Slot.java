// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: only what this project calls.
package net.minecraft.world.inventory;

public class Slot<T> {
}
