// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what this project calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(java.util.List.of());
    private final java.util.List<net.minecraft.world.item.ItemStack> items;
    private ItemContainerContents(java.util.List<net.minecraft.world.item.ItemStack> items) { this.items = items; }
    public static final com.mojang.serialization.Codec<ItemContainerContents> CODEC = net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);
    /**
     * Writes nothing and always decodes EMPTY, so items are lost over the network, unlike the
     * game's codec, which sends them.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.unit(EMPTY);
    public static ItemContainerContents fromItems(java.util.List<net.minecraft.world.item.ItemStack> items) { java.util.List<net.minecraft.world.item.ItemStack> copy = new java.util.ArrayList<>(); for (net.minecraft.world.item.ItemStack s : items) copy.add(s.copy()); return new ItemContainerContents(java.util.List.copyOf(copy)); }
    public void copyInto(net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> out) { for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : net.minecraft.world.item.ItemStack.EMPTY); }
}
