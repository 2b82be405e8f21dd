// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The errors the reader, the number argument types and the dispatcher raise. */
public final class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    private static Dynamic2CommandExceptionType dynamic2(String format) {
        return new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format(format, a, b)));
    }

    /**
     * Brigadier reaches these errors through instance methods of
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS, such as integerTooLow(); this stub offers them
     * as static fields instead.
     */
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = dynamic2("Double must not be less than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = dynamic2("Double must not be more than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_LOW = dynamic2("Float must not be less than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType FLOAT_TOO_HIGH = dynamic2("Float must not be more than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = dynamic2("Integer must not be less than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = dynamic2("Integer must not be more than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType LONG_TOO_LOW = dynamic2("Long must not be less than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType LONG_TOO_HIGH = dynamic2("Long must not be more than %2$s, found %1$s");
    public static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal %s");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE = dynamic("Invalid escape sequence '%s' in quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_BOOL = dynamic("Invalid bool, expected true or false but found '%s'");
    public static final DynamicCommandExceptionType READER_INVALID_INT = dynamic("Invalid integer '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType READER_INVALID_LONG = dynamic("Invalid long '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    public static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dynamic("Invalid double '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType READER_INVALID_FLOAT = dynamic("Invalid float '%s'");
    public static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = simple("Expected float");
    public static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown or incomplete command, see below for error");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
}
