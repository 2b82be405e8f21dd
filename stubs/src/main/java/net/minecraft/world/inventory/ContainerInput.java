// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: only what this project calls.
package net.minecraft.world.inventory;

public class ContainerInput {
    public static final ContainerInput PICKUP = new ContainerInput();
    public static final ContainerInput QUICK_MOVE = new ContainerInput();
    public static final ContainerInput SWAP = new ContainerInput();
    public static final ContainerInput CLONE = new ContainerInput();
    public static final ContainerInput THROW = new ContainerInput();
    public static final ContainerInput QUICK_CRAFT = new ContainerInput();
    public static final ContainerInput PICKUP_ALL = new ContainerInput();
}
