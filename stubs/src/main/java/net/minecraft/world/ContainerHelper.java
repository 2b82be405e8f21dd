// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: only what this project calls.
package net.minecraft.world;

public class ContainerHelper {
    /** Splits up to {@code amount} off the stack in {@code slot}. */
    public static net.minecraft.world.item.ItemStack removeItem(java.util.List<net.minecraft.world.item.ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : net.minecraft.world.item.ItemStack.EMPTY;
    }
    /** Takes the whole stack out of {@code slot}, leaving it empty. */
    public static net.minecraft.world.item.ItemStack takeItem(java.util.List<net.minecraft.world.item.ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack out = items.get(slot);
        items.set(slot, net.minecraft.world.item.ItemStack.EMPTY);
        return out;
    }
    /** Writes the stacks under "Items", as copies. */
    public static void saveAllItems(net.minecraft.world.level.storage.ValueOutput out, java.util.List<net.minecraft.world.item.ItemStack> items) {
        // Minecraft saves only non-empty stacks, each tagged with its slot; this stub keeps every
        // stack in slot order.
        java.util.List<net.minecraft.world.item.ItemStack> copy = new java.util.ArrayList<>(items.size());
        for (net.minecraft.world.item.ItemStack s : items) copy.add(s.copy());
        out.values().put("Items", copy);
    }
    /** Reads back what {@link #saveAllItems} wrote, slot by slot. */
    public static void loadAllItems(net.minecraft.world.level.storage.ValueInput in, java.util.List<net.minecraft.world.item.ItemStack> items) {
        if (!(in.values().get("Items") instanceof java.util.List<?> saved)) return;
        for (int i = 0; i < saved.size() && i < items.size(); i++) {
            if (saved.get(i) instanceof net.minecraft.world.item.ItemStack s) items.set(i, s.copy());
        }
    }
}
