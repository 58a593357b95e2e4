// Stand-in for Minecraft's net.minecraft.server.command.CommandManager (intermediary class_2170): the server's
// command dispatcher, filled by Fabric's CommandRegistrationCallback when the manager is created. The
// RegistrationEnvironment constants' intermediary names are not in the fact sheet (from memory).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        // No vanilla commands are registered here, unlike Minecraft, whose dispatcher also holds
        // them.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** RegistrationEnvironment: INTEGRATED (field_25420) and DEDICATED (field_25421). */
    public enum class_5364 {
        field_25420,
        field_25421
    }
}
