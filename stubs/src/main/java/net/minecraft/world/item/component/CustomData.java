// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: only what this project calls.
package net.minecraft.world.item.component;

public class CustomData {
    public static final CustomData EMPTY = new CustomData(new net.minecraft.nbt.CompoundTag());
    private final net.minecraft.nbt.CompoundTag tag;
    private CustomData(net.minecraft.nbt.CompoundTag tag) { this.tag = tag; }
    public static CustomData of(net.minecraft.nbt.CompoundTag tag) { return new CustomData(tag.copy()); }
    public net.minecraft.nbt.CompoundTag copyTag() { return tag.copy(); }
    /**
     * An empty updated tag is still set here, where the game removes the component instead.
     */
    public static void update(net.minecraft.core.component.DataComponentType<CustomData> type, net.minecraft.world.item.ItemStack stack, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> updater) { net.minecraft.nbt.CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag(); updater.accept(tag); stack.set(type, of(tag)); }
}
