// Stand-in for Brigadier's BuiltInExceptions: the standard syntax errors and their messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static Dynamic2CommandExceptionType bound(String kind, String relation) {
        return new Dynamic2CommandExceptionType((found, bound) ->
                new LiteralMessage(kind + " must not be " + relation + " than " + bound + ", found " + found));
    }

    private static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = bound("Double", "less");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = bound("Double", "more");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = bound("Integer", "less");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = bound("Integer", "more");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT =
            new DynamicCommandExceptionType(expected -> new LiteralMessage("Expected literal " + expected));
    private static final DynamicCommandExceptionType INVALID_INT =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid integer '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    private static final DynamicCommandExceptionType INVALID_DOUBLE =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid double '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
    /**
     * Brigadier's own text for this error is "Unknown command"; this wording follows Minecraft's
     * translated message, without its pointer to the error shown below.
     */
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");

    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_LOW; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_HIGH; }
    public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_LOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_HIGH; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public DynamicCommandExceptionType readerInvalidInt() { return INVALID_INT; }
    public SimpleCommandExceptionType readerExpectedInt() { return EXPECTED_INT; }
    public DynamicCommandExceptionType readerInvalidDouble() { return INVALID_DOUBLE; }
    public SimpleCommandExceptionType readerExpectedDouble() { return EXPECTED_DOUBLE; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
}
