// Stand-in for NeoForge's net.neoforged.neoforge.transfer.access.ItemAccess: only what this project calls.
package net.neoforged.neoforge.transfer.access;

public class ItemAccess {
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.InteractionHand hand;

    private ItemAccess(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { this.player = player; this.hand = hand; }

    /** Access to the stack in {@code player}'s {@code hand}. */
    public static ItemAccess forPlayerInteraction(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return new ItemAccess(player, hand); }

    public net.minecraft.world.item.ItemStack stack() { return player.getItemInHand(hand); }

    /** The game's buckets carry a fluid handler (an empty bucket takes 1000 mB of a fluid it has a bucket for, a full one gives its 1000 mB); no other stand-in item carries a capability. */
    @SuppressWarnings("unchecked")
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, ItemAccess> capability) { return capability == net.neoforged.neoforge.capabilities.Capabilities.Fluid.ITEM && BUCKETS.containsKey(stack().getItem()) ? (T) new Bucket() : null; }

    /**
     * Only the empty and water buckets are known here, so a lava bucket gives no fluid handler,
     * unlike in NeoForge.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, net.minecraft.world.level.material.Fluid> BUCKETS = java.util.Map.of(
            net.minecraft.world.item.Items.BUCKET, net.minecraft.world.level.material.Fluids.EMPTY, net.minecraft.world.item.Items.WATER_BUCKET, net.minecraft.world.level.material.Fluids.WATER);

    /** The bucket in hand as a one-slot handler of exactly 1000 mB: filling or emptying it swaps it for the other bucket, taken back if the transaction is rolled back. */
    private final class Bucket implements net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.fluid.FluidResource> {
        @Override public int size() { return 1; }
        @Override public net.neoforged.neoforge.transfer.fluid.FluidResource getResource(int index) { return net.neoforged.neoforge.transfer.fluid.FluidResource.of(BUCKETS.getOrDefault(stack().getItem(), net.minecraft.world.level.material.Fluids.EMPTY)); }
        @Override public long getAmountAsLong(int index) { return getResource(index).isEmpty() ? 0 : 1000; }
        @Override public long getCapacityAsLong(int index, net.neoforged.neoforge.transfer.fluid.FluidResource resource) { return 1000; }
        @Override public int insert(int index, net.neoforged.neoforge.transfer.fluid.FluidResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            var full = BUCKETS.entrySet().stream().filter(e -> e.getValue() == resource.getFluid()).map(java.util.Map.Entry::getKey).findFirst();
            return amount >= 1000 && !resource.isEmpty() && getResource(index).isEmpty() && full.isPresent() ? exchange(full.get(), transaction) : 0;
        }
        @Override public int extract(int index, net.neoforged.neoforge.transfer.fluid.FluidResource resource, int amount, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            return amount >= 1000 && !resource.isEmpty() && resource.equals(getResource(index)) ? exchange(net.minecraft.world.item.Items.BUCKET, transaction) : 0;
        }
        /** One bucket in hand becomes {@code to}; of several, one goes and {@code to} goes to the inventory. */
        private int exchange(net.minecraft.world.item.Item to, net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
            net.minecraft.world.item.ItemStack was = stack();
            if (was.getCount() == 1) {
                player.setItemInHand(hand, new net.minecraft.world.item.ItemStack(to));
                transaction.onRollback(() -> player.setItemInHand(hand, was));
            } else {
                was.shrink(1);
                player.getInventory().add(new net.minecraft.world.item.ItemStack(to));
                transaction.onRollback(() -> {
                    was.grow(1);
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(to)) { player.getInventory().removeItem(i, 1); break; }
                });
            }
            return 1000;
        }
    }
}
