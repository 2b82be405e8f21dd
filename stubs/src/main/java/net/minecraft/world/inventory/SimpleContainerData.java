// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData: only what this project calls.
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
