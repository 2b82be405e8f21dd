package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;

import net.minecraft.world.level.block.entity.BlockEntity;

/** A machine's block entity as the factory model sees it. A view carries its own link and nothing else of the
 * model's. */
public interface FactoryView {

    BlockEntity blockEntity();

    /** Whether this view can show the given node. */
    boolean shows(Node node);

    /** Build a fresh node from the block, against the given keys and catalog. */
    Node makeNode(long key, ItemKeys keys, Catalog catalog);

    /** Whether the machine takes part in a wire power net. Defaults to false. */
    default boolean wired() {
        return false;
    }

    /** The number of terminals on this machine. Defaults to none. */
    default int terminals() {
        return 0;
    }

    /** This view's link to the model. */
    FactoryLink factoryLink();

    /** Refresh the view from its node. */
    void sync();

    /** Present the view's current state. */
    void show();

    /** Called when the view's node is taken out of the model; does nothing by default. */
    default void unbound() {}
}
