// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A double argument, optionally bounded; out-of-range values are syntax errors. */
public class DoubleArgumentType extends NumberArgumentType<Double> {
    private DoubleArgumentType(double minimum, double maximum) {
        super(minimum, maximum, BuiltInExceptions.DOUBLE_TOO_LOW, BuiltInExceptions.DOUBLE_TOO_HIGH);
    }

    @Override
    Double read(StringReader reader) throws CommandSyntaxException {
        return reader.readDouble();
    }
}
