package com.melnevex.tech.volt;

/**
 * A compiled function body, instantiated into a Closure when the expression
 * that creates it executes.
 */
final class Proto {
    final String name;
    final String chunk;
    final int params;
    final int slots;
    /**
     * Opcodes and operands in one flat array; Heap charges two bytes per entry.
     */
    final int[] code;
    /**
     * Holds source line numbers for the code.
     */
    final int[] lines;
    final Object[] constants;
    /** For each upvalue: capture from parent stack local (true) or parent upvalue (false). */
    final boolean[] upvalueFromLocal;
    /**
     * Indexes into the parent's locals or upvalues, depending on upvalueFromLocal at the same
     * position.
     */
    final int[] upvalueIndex;

    /** The unit this proto belongs to, and its index there. */
    Unit unit;
    /**
     * Position of this proto within unit; set after construction.
     */
    int index;

    Proto(String name, String chunk, int params, int slots, int[] code, int[] lines,
          Object[] constants, boolean[] upvalueFromLocal, int[] upvalueIndex) {
        this.name = name;
        this.chunk = chunk;
        this.params = params;
        this.slots = slots;
        this.code = code;
        this.lines = lines;
        this.constants = constants;
        this.upvalueFromLocal = upvalueFromLocal;
        this.upvalueIndex = upvalueIndex;
    }
}
