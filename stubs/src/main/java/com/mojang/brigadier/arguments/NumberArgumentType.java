// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

/** The shared shape of the number arguments: a value read, then held to its bounds. */
abstract class NumberArgumentType<T extends Comparable<T>> implements ArgumentType<T> {
    private final T minimum;
    private final T maximum;
    private final Dynamic2CommandExceptionType tooLow;
    private final Dynamic2CommandExceptionType tooHigh;

    NumberArgumentType(T minimum, T maximum, Dynamic2CommandExceptionType tooLow, Dynamic2CommandExceptionType tooHigh) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.tooLow = tooLow;
        this.tooHigh = tooHigh;
    }

    abstract T read(StringReader reader) throws CommandSyntaxException;

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        T result = read(reader);
        if (result.compareTo(minimum) < 0) {
            reader.setCursor(start);
            throw tooLow.createWithContext(reader, result, minimum);
        }
        if (result.compareTo(maximum) > 0) {
            reader.setCursor(start);
            throw tooHigh.createWithContext(reader, result, maximum);
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the class name and both bounds, e.g. IntegerArgumentType(0, 10); Brigadier prints
        // forms such as integer(0, 10) and leaves out default bounds.
        return getClass().getSimpleName() + "(" + minimum + ", " + maximum + ")";
    }
}
