// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: only what this project calls.
package net.neoforged.neoforge.capabilities;

/** A capability looked up on an item, with context {@code C}. */
public final class ItemCapability<T, C> {
    private final net.minecraft.resources.Identifier name;

    private ItemCapability(net.minecraft.resources.Identifier name) { this.name = name; }

    public static <T, C> ItemCapability<T, C> create(net.minecraft.resources.Identifier name, Class<T> type, Class<C> context) { return new ItemCapability<>(name); }

    public net.minecraft.resources.Identifier name() { return name; }
}
