// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer.item;

public class ItemStacksResourceHandler {
}
