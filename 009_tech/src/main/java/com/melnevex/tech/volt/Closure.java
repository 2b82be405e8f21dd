package com.melnevex.tech.volt;

/**
 * A runtime function: its prototype plus the cells it captured.
 */
public final class Closure {
    final Proto proto;
    /**
     * One cell per captured variable, in the order of the prototype's upvalue tables.
     */
    final Cell[] upvalues;

    Closure(Proto proto, Cell[] upvalues) {
        this.proto = proto;
        this.upvalues = upvalues;
    }

    public String name() {
        return proto.name;
    }

    /**
     * The declared parameter count; the slot count may be larger.
     */
    public int arity() {
        return proto.params;
    }

    @Override
    public String toString() {
        return "<fn " + proto.name + ">";
    }
}
