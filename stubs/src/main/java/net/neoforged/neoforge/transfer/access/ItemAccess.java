// Stand-in for NeoForge's net.neoforged.neoforge.transfer.access.ItemAccess: only what this project calls.
package net.neoforged.neoforge.transfer.access;

public class ItemAccess {
}
