// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A int argument, optionally bounded; out-of-range values are syntax errors. */
public class IntegerArgumentType extends NumberArgumentType<Integer> {
    private IntegerArgumentType(int minimum, int maximum) {
        super(minimum, maximum, BuiltInExceptions.INTEGER_TOO_LOW, BuiltInExceptions.INTEGER_TOO_HIGH);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    @Override
    Integer read(StringReader reader) throws CommandSyntaxException {
        return reader.readInt();
    }
}
