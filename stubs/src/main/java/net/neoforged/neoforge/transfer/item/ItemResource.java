// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemResource: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public interface ItemResource {
    default boolean isEmpty() { return false; }
}
