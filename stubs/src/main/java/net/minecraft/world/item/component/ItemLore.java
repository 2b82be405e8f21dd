// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: only what this project calls.
package net.minecraft.world.item.component;

public class ItemLore {
    public static final ItemLore EMPTY = new ItemLore(java.util.List.of());
    private final java.util.List<net.minecraft.network.chat.Component> lines;
    public ItemLore(java.util.List<net.minecraft.network.chat.Component> lines) { this.lines = java.util.List.copyOf(lines); }
    public java.util.List<net.minecraft.network.chat.Component> lines() { return lines; }
}
