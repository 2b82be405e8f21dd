// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ResourceHandlerSlot: only what this project calls.
package net.neoforged.neoforge.transfer.item;

/** A menu slot over one index of an item resource handler. */
public class ResourceHandlerSlot extends net.minecraft.world.inventory.Slot {
    private final net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> handler;

    public ResourceHandlerSlot(net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> handler,
            net.neoforged.neoforge.transfer.IndexModifier<ItemResource> modifier, int index, int x, int y) {
        // The view keeps Container's default maximum stack size, and this class doesn't override
        // it, so the slot's limit does not follow the handler's capacity as it does in NeoForge's
        // slot.
        super(new View(handler, modifier), index, x, y);
        this.handler = handler;
    }

    @Override
    public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
        return !stack.isEmpty() && handler.isValid(getContainerSlot(), ItemResource.of(stack));
    }

    /** The handler seen as a container, so the plain slot code works on it. */
    private record View(net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> handler,
            net.neoforged.neoforge.transfer.IndexModifier<ItemResource> modifier) implements net.minecraft.world.Container {
        @Override public int getContainerSize() { return handler.size(); }
        @Override public boolean isEmpty() { for (int i = 0; i < handler.size(); i++) if (handler.getAmountAsLong(i) > 0) return false; return true; }
        @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return handler.getResource(slot).toStack(handler.getAmountAsInt(slot)); }
        @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) {
            net.minecraft.world.item.ItemStack held = getItem(slot);
            int taken = Math.min(count, held.getCount());
            if (taken <= 0) return net.minecraft.world.item.ItemStack.EMPTY;
            modifier.set(slot, handler.getResource(slot), held.getCount() - taken);
            return held.copyWithCount(taken);
        }
        @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { net.minecraft.world.item.ItemStack held = getItem(slot); modifier.set(slot, ItemResource.EMPTY, 0); return held; }
        @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { modifier.set(slot, ItemResource.of(stack), stack.getCount()); }
        @Override public void setChanged() { }
        @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
        @Override public void clearContent() { for (int i = 0; i < handler.size(); i++) modifier.set(i, ItemResource.EMPTY, 0); }
    }
}
