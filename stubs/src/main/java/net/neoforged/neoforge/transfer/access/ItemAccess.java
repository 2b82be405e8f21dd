// Stand-in for NeoForge's net.neoforged.neoforge.transfer.access.ItemAccess: only what this project calls.
package net.neoforged.neoforge.transfer.access;

public class ItemAccess {
    private final net.minecraft.world.item.ItemStack stack;

    private ItemAccess(net.minecraft.world.item.ItemStack stack) { this.stack = stack; }

    /** Access to the stack in {@code player}'s {@code hand}. */
    public static ItemAccess forPlayerInteraction(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return new ItemAccess(player.getItemInHand(hand)); }

    public net.minecraft.world.item.ItemStack stack() { return stack; }

    /** No stand-in item carries a capability, so this is always null. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, ItemAccess> capability) { return null; }
}
