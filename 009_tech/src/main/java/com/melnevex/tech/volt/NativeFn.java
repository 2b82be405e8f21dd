package com.melnevex.tech.volt;

/** A built-in function: name plus a Java implementation. */
public final class NativeFn {

    /** Java side of a Volt function. */
    @FunctionalInterface
    public interface Impl {
        /**
         * args holds the call's arguments in order. The returned value is the Volt result.
         */
        Object call(Vm vm, Object[] args);
    }

    final String name;
    final Impl impl;

    public NativeFn(String name, Impl impl) {
        this.name = name;
        this.impl = impl;
    }

    public String name() { return name; }

    @Override public String toString() { return "<fn " + name + ">"; }
}
