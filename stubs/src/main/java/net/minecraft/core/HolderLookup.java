// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what this project calls.
package net.minecraft.core;

/** A {@link HolderGetter} over one registry, or over all of them. */
public interface HolderLookup<T> extends HolderGetter<T> {

    /** Lookups of every registry. */
    interface Provider {
    }

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
