/*
 * Registers two command trees whenever the dispatcher is built. mebahelquestlocate has retry,
 * expand and abandon actions for a failed structure search. mebahelquest has respawn, ignore,
 * unignore and creator. Each handler parses the greedy quest argument into an identifier and calls
 * the spawner, config or networking code. It reports the outcome to the command source and returns
 * 1 on success and 0 otherwise. ignore, unignore and creator need permission level 2; the locate
 * and respawn commands carry no requirement.
 */
package net.norsario.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestCreatorNetworking;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The chat commands behind the structure search buttons, threat respawn, ignored quests and the quest creator. */
public final class QuestCommands {
    private static final String QUEST_ARGUMENT = "quest";

    /**
     * Lets the three locate subcommands share one builder; run returns whether there was a search
     * to act on.
     */
    private interface LocateAction {
        boolean run(class_3222 player, class_2960 questId);
    }

    private QuestCommands() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // retry and expand call the same spawner method and differ only in the expand flag.
            dispatcher.register(class_2170.method_9247("mebahelquestlocate")
                    .then(locate("retry", (player, questId) -> QuestThreatTargetSpawner.retryFailedStructureLocate(player, questId, false)))
                    .then(locate("expand", (player, questId) -> QuestThreatTargetSpawner.retryFailedStructureLocate(player, questId, true)))
                    .then(locate("abandon", QuestThreatTargetSpawner::abandonFailedStructureLocate)));
            // respawn has no argument-free executes, so the quest argument is required.
            dispatcher.register(class_2170.method_9247("mebahelquest")
                    .then(class_2170.method_9247("respawn")
                            .then(class_2170.method_9244(QUEST_ARGUMENT, StringArgumentType.greedyString())
                                    .executes(context -> respawn(context, questId(context)))))
                    .then(ignore("ignore", true))
                    .then(ignore("unignore", false))
                    .then(class_2170.method_9247("creator")
                            .requires(source -> source.method_9259(2))
                            .executes(context -> {
                                QuestCreatorNetworking.open(context.getSource().method_9207());
                                return 1;
                            })));
        });
    }

    /**
     * Without an argument the action receives a null quest id. With one, it receives the parsed
     * id, which is also null when the text is not a valid identifier.
     */
    private static LiteralArgumentBuilder<class_2168> locate(String name, LocateAction action) {
        return class_2170.method_9247(name)
                .executes(context -> runLocate(context, null, action))
                .then(class_2170.method_9244(QUEST_ARGUMENT, StringArgumentType.greedyString())
                        .executes(context -> runLocate(context, questId(context), action)));
    }

    private static int runLocate(CommandContext<class_2168> context, class_2960 questId, LocateAction action) throws CommandSyntaxException {
        if (action.run(context.getSource().method_9207(), questId)) {
            return 1;
        }
        context.getSource().method_9213(class_2561.method_43470("No quest structure search to act on."));
        return 0;
    }

    /**
     * An unparseable argument arrives as null. The spawner's result supplies both the success flag
     * and the message, shown as feedback or as an error.
     */
    private static int respawn(CommandContext<class_2168> context, class_2960 questId) throws CommandSyntaxException {
        QuestThreatTargetSpawner.ThreatRespawnResult result =
                QuestThreatTargetSpawner.repairOrRespawnCurrentThreatTarget(context.getSource().method_9207(), questId);
        if (result.success()) {
            // false keeps the success message from being broadcast to operators.
            context.getSource().method_9226(() -> class_2561.method_43470(result.message()), false);
            return 1;
        }
        context.getSource().method_9213(class_2561.method_43470(result.message()));
        return 0;
    }

    /**
     * ignore and unignore share this builder; the boolean picks adding to or removing from the
     * ignored list.
     */
    private static LiteralArgumentBuilder<class_2168> ignore(String name, boolean ignored) {
        return class_2170.method_9247(name)
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9244(QUEST_ARGUMENT, StringArgumentType.greedyString())
                        .executes(context -> setIgnored(context, ignored)));
    }

    private static int setIgnored(CommandContext<class_2168> context, boolean ignored) {
        class_2960 questId = questId(context);
        // The error quotes the raw argument text, since there is no parsed id to show.
        if (questId == null) {
            context.getSource().method_9213(class_2561.method_43470("Invalid quest id: " + StringArgumentType.getString(context, QUEST_ARGUMENT)));
            return 0;
        }
        try {
            // changed is false when the id was already present or already absent; the reload below
            // still runs in either case.
            boolean changed = ignored ? QuestConfig.INSTANCE.addIgnoredQuest(questId) : QuestConfig.INSTANCE.removeIgnoredQuest(questId);
            // Quests are read at load: the data packs are reloaded, and the reload's end reconciles the villagers (Norsario).
            MinecraftServer server = context.getSource().method_9211();
            // The reload uses the currently enabled data pack list. Its returned future is not
            // awaited, so the feedback below can arrive before the reload ends.
            server.method_29439(server.method_3836().method_29210());
            String message = changed
                    ? "Quest " + questId + (ignored ? " is now ignored." : " is no longer ignored.")
                    : "Quest " + questId + (ignored ? " was already ignored." : " was not ignored.");
            // true broadcasts the change to other operators.
            context.getSource().method_9226(() -> class_2561.method_43470(message), true);
            return changed ? 1 : 0;
        } catch (Exception exception) {
            context.getSource().method_9213(class_2561.method_43470("Could not save ignored quests: " + exception.getMessage()));
            return 0;
        }
    }

    private static class_2960 questId(CommandContext<class_2168> context) {
        // Surrounding spaces are trimmed first; null for text that is not a valid identifier is
        // passed on to the callers.
        return class_2960.method_12829(StringArgumentType.getString(context, QUEST_ARGUMENT).trim());
    }
}
