package com.melnevex.tech.volt;

/**
 * Compiled function: opcodes with a source line per code entry,
 * constants, and the upvalue descriptors used when making closures.
 */
final class Proto {

    final String name;     // null if anonymous
    final String chunk;
    final int params;      // parameter count
    /**
     * Parameters take the first slots, so slots is always at least params.
     */
    final int slots;       // locals-table size (parameters count too)
    final int[] code;
    /**
     * Lines must stay the same length as code, so that every opcode and operand maps to a line for
     * error messages.
     */
    final int[] lines;     // source line for every code entry, parallel to code
    final Object[] constants;
    /**
     * Each closure captures from this table: entry i reads the enclosing function's local or
     * upvalue at upvalueIndex[i].
     */
    final boolean[] upvalueFromLocal; // true = from the enclosing function's local slot, false = via its own upvalue
    final int[] upvalueIndex;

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
