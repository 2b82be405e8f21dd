package com.melnevex.tech.grid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Grid discovery: a breadth-first walk over joined positions, capped and told of unloaded space. */
class GridGraphWalkTest {

    /** A line of nodes 0..9; 10 stands in unloaded space. */
    private static final GridGraph.Edges LINE = (from, walk, joined) -> {
        // Node 9 reports the walk incomplete where node 10 would lie.
        if (from > 0) joined.accept(from - 1);
        if (from < 9) joined.accept(from + 1);
        else walk.incomplete();
    };

    @Test
    void walkFindsTheWholeLineAndNotesUnloadedSpace() {
        // Starting mid-line at 4 still reaches all 10 nodes. The cap of 100 is not reached, and
        // node 9 marks the walk incomplete.
        GridGraph.Result r = GridGraph.explore(4, LINE, 100);
        assertEquals(10, r.nodes().size());
        assertFalse(r.capped());
        assertTrue(r.incomplete());
    }

    @Test
    void walkStopsAtItsCap() {
        // With a cap of 3, the walk stops at 3 nodes and reports that it was capped.
        GridGraph.Result r = GridGraph.explore(0, LINE, 3);
        assertEquals(3, r.nodes().size());
        assertTrue(r.capped());
    }
}
