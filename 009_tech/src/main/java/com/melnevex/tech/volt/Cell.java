package com.melnevex.tech.volt;

/**
 * A box for a captured local, shared between a frame and the closures that capture it.
 */
final class Cell {
    /**
     * Mutable, since a store through any sharer must be seen by all the others.
     */
    Object value;

    Cell(Object value) {
        this.value = value;
    }
}
