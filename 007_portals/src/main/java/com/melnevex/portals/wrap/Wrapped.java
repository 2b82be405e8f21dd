package com.melnevex.portals.wrap;

import org.jspecify.annotations.Nullable;

/**
 * The wrap tile attached to a level; {@code null} when the level does not wrap.
 */
public interface Wrapped {

    @Nullable WrapTile melnevex$wrap();

    void melnevex$setWrap(@Nullable WrapTile tile);

    /** Null-safe: {@code null} wherever the owner does not carry a tile. */
    static @Nullable WrapTile of(@Nullable Object owner) {
        // Any object that does not implement Wrapped, including null, gives null.
        return owner instanceof Wrapped wrapped ? wrapped.melnevex$wrap() : null;
    }
}
