// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: only what this project calls.
package net.minecraft.world.inventory;

public class ContainerInput {
    public static final ContainerInput SWAP = new ContainerInput();
}
