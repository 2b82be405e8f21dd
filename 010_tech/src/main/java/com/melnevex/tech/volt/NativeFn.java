package com.melnevex.tech.volt;

/**
 * A host function callable from Volt, with a name and a kind that says how it
 * relates to the world.
 */
public final class NativeFn {
    /**
     * Says how the function relates to the world, from pure through reading and writing it to
     * other effects.
     */
    public enum Kind {
        PURE,
        WORLD_READ,
        WORLD_WRITE,
        EFFECT
    }

    final String name;
    final Kind kind;
    final Impl impl;

    @FunctionalInterface
    public interface Impl {
        /** Runs the native with the calling VM and its arguments. */
        Object call(Vm vm, Object[] args);
    }

    /** A native whose kind is not stated (the 009 kernel's syscalls): counted as an effect. */
    public NativeFn(String name, Impl impl) {
        this(name, Kind.EFFECT, impl);
    }

    public NativeFn(String name, Kind kind, Impl impl) {
        this.name = name;
        this.kind = kind;
        this.impl = impl;
    }

    public String name() {
        return name;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public String toString() {
        return "<fn " + name + ">";
    }
}
