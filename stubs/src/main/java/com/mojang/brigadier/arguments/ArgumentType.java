// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: reads an argument's value from the
// rest of a command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
