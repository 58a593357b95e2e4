// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command line that cannot
// be parsed or run, with its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        // No stack trace is recorded here; Brigadier records one by default.
        super(message, null, false, false);
    }
}
