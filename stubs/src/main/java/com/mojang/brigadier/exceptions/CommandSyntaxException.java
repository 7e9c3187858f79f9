/* Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (Brigadier can't be fetched here): a checked error with a readable message. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
