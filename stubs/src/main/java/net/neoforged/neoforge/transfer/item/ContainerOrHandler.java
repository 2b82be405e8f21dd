// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ContainerOrHandler: only what this project calls.
package net.neoforged.neoforge.transfer.item;

/** What a hopper finds at a face: a vanilla container, an item handler, or nothing. */
public class ContainerOrHandler {
    /** Nothing to move items to or from. */
    public static final ContainerOrHandler EMPTY = new ContainerOrHandler();
}
