package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * One wire operation: its name, argument names and documentation.
 */
public record OpSpec(String name, List<String> args, String doc) {
    /**
     * Takes doc before the varargs so the argument names can trail; List.of copies them into an
     * immutable list.
     */
    public static OpSpec of(String name, String doc, String... args) {
        return new OpSpec(name, List.of(args), doc);
    }
}
