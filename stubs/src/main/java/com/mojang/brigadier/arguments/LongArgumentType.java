// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long argument, optionally bounded; out-of-range values are syntax errors. */
public class LongArgumentType extends NumberArgumentType<Long> {
    private LongArgumentType(long minimum, long maximum) {
        super(minimum, maximum, BuiltInExceptions.LONG_TOO_LOW, BuiltInExceptions.LONG_TOO_HIGH);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, long.class);
    }

    @Override
    Long read(StringReader reader) throws CommandSyntaxException {
        return reader.readLong();
    }
}
