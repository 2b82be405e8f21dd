// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A float argument, optionally bounded; out-of-range values are syntax errors. */
public class FloatArgumentType extends NumberArgumentType<Float> {
    private FloatArgumentType(float minimum, float maximum) {
        super(minimum, maximum, BuiltInExceptions.FLOAT_TOO_LOW, BuiltInExceptions.FLOAT_TOO_HIGH);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, float.class);
    }

    @Override
    Float read(StringReader reader) throws CommandSyntaxException {
        return reader.readFloat();
    }
}
