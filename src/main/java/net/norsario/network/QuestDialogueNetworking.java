/*
 * Runs the server side of quest dialogues. It registers three payload types: an open packet and a
 * close packet sent to the client, and an action packet the client sends back. Builders for
 * villagers, other mobs, threat targets, companions and rumors fill one shared packet layout and
 * send it through QuestPacketPayload. Returned action codes go through handleDialogueAction on the
 * server thread, which routes them to accept, claim, stage advance, spare, attack, delivery and
 * companion logic that changes PlayerQuestProgress and syncs it through QuestNetworking. Two
 * static collections carry state between calls: timed companion-recruitment tickets, and mercy
 * ambushes that a server-tick listener spawns after a short delay.
 */
package net.norsario.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.norsario.Norsario;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.config.QuestConfig;
import net.norsario.mixin.MobEntityAccessor;
import net.norsario.mixin.VillagerEntityAccessor;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestAdvancements;
import net.norsario.quest.QuestAmbushData;
import net.norsario.quest.QuestAssignmentState;
import net.norsario.quest.QuestAvailability;
import net.norsario.quest.QuestCompanion;
import net.norsario.quest.QuestCompanionManager;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestDialogueStep;
import net.norsario.quest.QuestEntityNames;
import net.norsario.quest.QuestEscortCompanion;
import net.norsario.quest.QuestEvents;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestItemChestSpawner;
import net.norsario.quest.QuestItemMarker;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestMercyOutcomeData;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestRumor;
import net.norsario.quest.QuestSpareHandoffData;
import net.norsario.quest.QuestSparedDepartureManager;
import net.norsario.quest.QuestThreatTarget;
import net.norsario.quest.QuestThreatTargetData;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.norsario.quest.QuestTranslations;
import net.norsario.quest.RumorManager;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3765;
import net.minecraft.class_4139;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8710;

/**
 * A static-only holder, so all shared state lives in the static fields below. Action handling
 * reaches this class through context.server().execute, and the ambush ticker runs on
 * END_SERVER_TICK. The ArrayList and HashMap used here are not synchronized, so any new caller
 * must run on the same server callbacks.
 */
public final class QuestDialogueNetworking {
    /**
     * Kept as a square, 96 * 96 = 9216.0, because commandThreatTargetsToAttackPlayer compares it
     * directly with method_5858's result. A mob whose value is 10000 (100 blocks off, if that
     * result is squared) is skipped and is not ordered to attack.
     */
    private static final double THREAT_TARGET_ATTACK_COMMAND_RANGE_SQUARED = 96.0D * 96.0D;
    /**
     * Deferred player-targeted ambushes. scheduleMercyAmbush adds to it, and the tick listener
     * counts each entry down and removes it through its Iterator, so other code must not change
     * the list while that loop runs.
     */
    private static final List<PendingMercyAmbush> PENDING_MERCY_AMBUSHES = new ArrayList<>();
    /**
     * One outstanding recruitment ticket per companion entity, keyed by that entity's UUID.
     * Opening recruitment again for the same entity replaces the older ticket.
     * consumePendingCompanionRecruitment removes a ticket when it is used or found expired.
     */
    private static final Map<UUID, PendingCompanionRecruitment> PENDING_COMPANION_RECRUITMENTS = new HashMap<>();
    /**
     * Guards ensurePendingMercyAmbushTickerRegistered so the END_SERVER_TICK listener is added
     * once per class load. Without it, every scheduled ambush would add another listener and
     * entries would be counted down several times per tick.
     */
    private static boolean pendingMercyAmbushTickerRegistered;
    /**
     * Channel identifiers in the "norsario" namespace. The client must register payloads under the
     * same three identifiers, or the packets are not matched.
     */
    public static final class_2960 OPEN_QUEST_DIALOGUE =
            class_2960.method_60655("norsario", "open_quest_dialogue");
    public static final class_2960 QUEST_DIALOGUE_ACTION =
            class_2960.method_60655("norsario", "quest_dialogue_action");
    public static final class_2960 CLOSE_QUEST_DIALOGUE =
            class_2960.method_60655("norsario", "close_quest_dialogue");

    /**
     * All three payload types share QuestPacketPayload, which carries a raw buffer. Field order is
     * therefore a contract between the writers here and the client's reader, not something a codec
     * enforces.
     */
    public static final class_8710.class_9154<QuestPacketPayload> OPEN_QUEST_DIALOGUE_PAYLOAD =
            new class_8710.class_9154<>(OPEN_QUEST_DIALOGUE);
    public static final class_8710.class_9154<QuestPacketPayload> QUEST_DIALOGUE_ACTION_PAYLOAD =
            new class_8710.class_9154<>(QUEST_DIALOGUE_ACTION);
    public static final class_8710.class_9154<QuestPacketPayload> CLOSE_QUEST_DIALOGUE_PAYLOAD =
            new class_8710.class_9154<>(CLOSE_QUEST_DIALOGUE);

    /**
     * Action codes the client writes as an int after the entity UUID and quest id. These numbers
     * are wire values, so changing or reusing one breaks older clients. handleDialogueAction tests
     * them by equality and ignores unknown codes.
     */
    public static final int ACTION_ACCEPT = 0;
    public static final int ACTION_TRADE = 1;
    public static final int ACTION_CLOSE = 2;
    public static final int ACTION_CLAIM_REWARD = 3;
    public static final int ACTION_SPARE_THREAT = 4;
    public static final int ACTION_ATTACK_THREAT = 5;
    public static final int ACTION_COMPLETE_SPARED = 6;
    public static final int ACTION_ADVANCE_OBJECTIVE = 7;
    public static final int ACTION_COMPANION_FOLLOW = 8;
    public static final int ACTION_COMPANION_WAIT = 9;
    public static final int ACTION_COMPANION_EQUIPMENT = 10;
    public static final int ACTION_COMPLETE_DELIVERY = 11;
    public static final int ACTION_MANAGE_GUARD = 12;

    /**
     * Dialogue modes written into the open packet. The MOB_ variants mirror the villager ones for
     * givers that are not class_1646. THREAT_TARGET, THREAT_KILL_ONLY and DELIVERY_TARGET come
     * only from openThreatTargetDialogue. As with the action codes, the client must agree on every
     * value.
     */
    public static final int DIALOGUE_MODE_OFFER = 0;
    public static final int DIALOGUE_MODE_REWARD = 1;
    public static final int DIALOGUE_MODE_INFO = 2;
    public static final int DIALOGUE_MODE_THREAT_TARGET = 3;
    public static final int DIALOGUE_MODE_THREAT_SPARED = 4;
    public static final int DIALOGUE_MODE_SPARED_COMPLETE = 5;
    public static final int DIALOGUE_MODE_THREAT_KILL_ONLY = 6;
    public static final int DIALOGUE_MODE_MOB_OFFER = 7;
    public static final int DIALOGUE_MODE_MOB_REWARD = 8;
    public static final int DIALOGUE_MODE_MOB_INFO = 9;
    public static final int DIALOGUE_MODE_ADVANCE_OBJECTIVE = 10;
    public static final int DIALOGUE_MODE_MOB_ADVANCE_OBJECTIVE = 11;
    public static final int DIALOGUE_MODE_COMPANION_RECRUIT = 12;
    public static final int DIALOGUE_MODE_COMPANION = 13;
    public static final int DIALOGUE_MODE_RUMOR = 14;
    public static final int DIALOGUE_MODE_DELIVERY_TARGET = 15;
    public static final int DIALOGUE_MODE_MOB_RUMOR = 16;

    private QuestDialogueNetworking() {
    }

    /**
     * Must run before any open, close or action packet is used. Open and close are registered
     * server-to-client (playS2C) and the action packet client-to-server (playC2S), matching the
     * direction each is sent in below.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playS2C().register(
                OPEN_QUEST_DIALOGUE_PAYLOAD,
                QuestPacketPayload.codec(OPEN_QUEST_DIALOGUE_PAYLOAD)
        );

        PayloadTypeRegistry.playS2C().register(
                CLOSE_QUEST_DIALOGUE_PAYLOAD,
                QuestPacketPayload.codec(CLOSE_QUEST_DIALOGUE_PAYLOAD)
        );

        PayloadTypeRegistry.playC2S().register(
                QUEST_DIALOGUE_ACTION_PAYLOAD,
                QuestPacketPayload.codec(QUEST_DIALOGUE_ACTION_PAYLOAD)
        );
    }

    /**
     * Uses the quest's offer line and a reward summary, with an empty objective field. Because the
     * mode is DIALOGUE_MODE_OFFER, sendDialogue attaches quest.offerDialogueSteps() and the offer
     * intro line.
     */
    public static void openQuestOffer(class_3222 player, class_1646 villager, QuestDefinition quest) {
        if (player == null || villager == null || quest == null) {
            return;
        }

        // Any null argument makes this a silent no-op, so callers get no error when the villager
        // or quest lookup failed.
        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_OFFER,
                quest.title(),
                buildDialogueLine(quest),
                "",
                buildRewardDialogueLine(quest)
        );
    }

    /**
     * Unlike the offer path, this passes an explicit step list. buildQuestReturnDialogueSteps can
     * swap in spare-specific or kill-specific return steps that the default mode lookup in
     * sendDialogue would not pick.
     */
    public static void openQuestReward(class_3222 player, class_1646 villager, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || villager == null || quest == null || progress == null) {
            return;
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_REWARD,
                quest.title(),
                buildQuestReturnDialogueLine(quest, progress),
                "",
                buildRewardClaimDialogueLine(quest, progress),
                buildQuestReturnDialogueSteps(quest, progress)
        );
    }

    /**
     * Shown when the current sequential stage is done but more stages follow. The mode matches
     * neither offer nor reward, so no dialogue steps are sent, only the completion line.
     */
    public static void openQuestObjectiveAdvance(class_3222 player, class_1646 villager, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || villager == null || quest == null || progress == null) {
            return;
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_ADVANCE_OBJECTIVE,
                quest.title(),
                buildSequentialObjectiveCompletionLine(quest, progress),
                "",
                ""
        );
    }

    /**
     * A non-blank customLine replaces the generated offer text. handleMercyOutcome uses this to
     * show the mercy outcome's offer line when a spared mob offers a follow-up quest.
     */
    public static void openMobQuestOffer(class_3222 player, class_1309 giver, QuestDefinition quest, String customLine) {
        if (player == null || giver == null || quest == null) {
            return;
        }

        sendDialogue(
                player,
                giver,
                quest,
                DIALOGUE_MODE_MOB_OFFER,
                quest.title(),
                customLine == null || customLine.isBlank() ? buildDialogueLine(quest) : customLine,
                "",
                buildRewardDialogueLine(quest)
        );
    }

    /**
     * The mob version of the in-progress view. The rewards slot carries the per-objective progress
     * lines from buildObjectiveProgressLine instead of a reward summary.
     */
    public static void openMobQuestInProgress(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || giver == null || quest == null || progress == null) {
            return;
        }

        sendDialogue(
                player,
                giver,
                quest,
                DIALOGUE_MODE_MOB_INFO,
                quest.title(),
                buildQuestInProgressDialogueLine(quest),
                "",
                buildObjectiveProgressLine(quest, progress)
        );
    }

    /**
     * Same content as openQuestReward, sent in the MOB_REWARD mode so the client can tell a
     * non-villager giver apart.
     */
    public static void openMobQuestReward(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || giver == null || quest == null || progress == null) {
            return;
        }

        sendDialogue(
                player,
                giver,
                quest,
                DIALOGUE_MODE_MOB_REWARD,
                quest.title(),
                buildQuestReturnDialogueLine(quest, progress),
                "",
                buildRewardClaimDialogueLine(quest, progress),
                buildQuestReturnDialogueSteps(quest, progress)
        );
    }

    /**
     * Reuses DIALOGUE_MODE_MOB_INFO with only the already-completed line, so the client shows no
     * objective, reward or step data.
     */
    public static void openMobQuestAlreadyClaimed(class_3222 player, class_1309 giver, QuestDefinition quest) {
        if (player == null || giver == null || quest == null) {
            return;
        }

        sendDialogue(
                player,
                giver,
                quest,
                DIALOGUE_MODE_MOB_INFO,
                quest.title(),
                buildAlreadyCompletedDialogueLine(quest),
                "",
                ""
        );
    }

    /**
     * Shows the in-progress line plus per-objective counters such as "Required: Kill zombies 2/5"
     * in the rewards slot.
     */
    public static void openQuestInProgress(class_3222 player, class_1646 villager, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || villager == null || quest == null || progress == null) {
            return;
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_INFO,
                quest.title(),
                buildQuestInProgressDialogueLine(quest),
                "",
                buildObjectiveProgressLine(quest, progress)
        );
    }

    /**
     * Sent when the player already claimed this villager's quest. The quest's alreadyCompletedLine
     * is used, or the translated default.
     */
    public static void openQuestAlreadyClaimed(class_3222 player, class_1646 villager, QuestDefinition quest) {
        if (player == null || villager == null || quest == null) {
            return;
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_INFO,
                quest.title(),
                buildAlreadyCompletedDialogueLine(quest),
                "",
                ""
        );
    }

    /**
     * Failed quests get a fixed English line instead of a translation token, and the INFO mode
     * shows no choices.
     */
    public static void openQuestFailed(class_3222 player, class_1646 villager, QuestDefinition quest) {
        if (player == null || villager == null || quest == null) {
            return;
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_INFO,
                quest.title(),
                "This task has failed. There is nothing more to do here.",
                "",
                ""
        );
    }

    /**
     * The line is chosen in this order: the mercy-ambush villager line (if an ambush fired and the
     * line is non-blank), then the stage's villager spared line, then a built-in default. A null
     * progress falls back to the quest's base threat target instead of a stage-specific one.
     */
    public static void openQuestSpared(class_3222 player, class_1646 villager, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || villager == null || quest == null || quest.threatTarget() == null) {
            return;
        }

        // Reads the threat data for the player's current stage, so multi-stage quests show the
        // spared text of the stage where the choice was made.
        QuestThreatTargetData targetData = progress == null
                ? quest.threatTarget()
                : quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        String line = targetData.getVillagerSparedLine();
        if (progress != null
                && progress.isMercyAmbushTriggered()
                && targetData.hasMercyOutcome()
                && !targetData.getMercyOutcome().getVillagerAmbushLine().isBlank()) {
            line = targetData.getMercyOutcome().getVillagerAmbushLine();
        }
        if (line == null || line.isBlank()) {
            line = "You chose mercy. I will not reward you for leaving the threat alive, but I will remember what you did.";
        }

        sendDialogue(
                player,
                villager,
                quest,
                DIALOGUE_MODE_SPARED_COMPLETE,
                quest.title(),
                line,
                "",
                ""
        );
    }

    /**
     * Builds its packet directly instead of calling sendDialogue, but keeps the same field order.
     * The two label slots that sendDialogue fills with the intro line and companion state carry
     * the attack label and the spare or delivery label here. Nothing is sent if exclusive focus on
     * a class_1308 target cannot be taken.
     */
    public static void openThreatTargetDialogue(class_3222 player, class_1309 target, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || target == null || quest == null || quest.threatTarget() == null) {
            return;
        }

        QuestThreatTargetData targetData = progress == null
                ? quest.threatTarget()
                : quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        QuestEntityNames.ensureQuestName(target);
        // With a null progress the target is treated as not spared and without a delivery, so the
        // default talk line and spare or attack mode apply.
        boolean spared = progress != null && progress.isThreatTargetSpared();
        // A delivery counts only while the data's stage equals the player's current stage. A
        // delivery set on a later stage does not turn the target into a delivery point early.
        boolean activeDelivery = progress != null
                && targetData.getStage() == progress.getCurrentObjectiveStage()
                && targetData.hasDelivery();
        String targetLine = spared
                ? targetData.getPostSpareLine()
                : targetData.getTargetLine();
        // Fallback lines are plain English and depend only on whether the target was spared.
        if (targetLine == null || targetLine.isBlank()) {
            targetLine = spared
                    ? "Thank you for sparing me."
                    : "I am not your enemy unless you choose to make me one.";
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(target.method_5667());
        buf.method_10812(quest.id());
        // Priority example: with an active delivery and no spare, mode 15 (DELIVERY_TARGET). Once
        // spared, 4 (THREAT_SPARED) regardless of delivery. Otherwise 3 when sparing is enabled,
        // else 6 (KILL_ONLY), which the client can show as attack-only.
        int threatMode = activeDelivery && !spared
                ? DIALOGUE_MODE_DELIVERY_TARGET
                : spared
                ? DIALOGUE_MODE_THREAT_SPARED
                : targetData.isSpareEnabled()
                ? DIALOGUE_MODE_THREAT_TARGET
                : DIALOGUE_MODE_THREAT_KILL_ONLY;
        buf.method_53002(threatMode);
        // The guard flag is always false for threat targets, unlike sendDialogue, which asks
        // GuardVillagersCompat.
        buf.method_52964(false);
        // A blank configured name falls back to QuestEntityNames.getDialogueTitle with the quest
        // title as default.
        buf.method_10814(targetData.getName().isBlank() ? QuestEntityNames.getDialogueTitle(target, quest.title()) : targetData.getName());
        buf.method_10814(targetLine);
        buf.method_10814("");
        buf.method_10814("");
        buf.method_10814(targetData.getAttackChoiceLabel());
        // During an active delivery the second button uses the delivery label when one is set,
        // otherwise the spare label. The client still sends whichever action code it binds to that
        // button.
        buf.method_10814(activeDelivery && !targetData.getDeliveryChoiceLabel().isBlank()
                ? targetData.getDeliveryChoiceLabel()
                : targetData.getSpareChoiceLabel());
        // A spared target has no more branching steps, so an empty list is sent and the client
        // gets only the post-spare line.
        List<QuestDialogueStep> dialogueSteps = spared ? List.of() : targetData.getDialogueSteps();
        dialogueSteps = filterDialogueStepsForPlayer(player, dialogueSteps);
        buf.method_53002(dialogueSteps.size());
        for (QuestDialogueStep step : dialogueSteps) {
            buf.method_10814(step.choice());
            buf.method_10814(step.line());
        }
        // The buffer is built before the focus check. If another player holds exclusive focus, the
        // buffer is dropped and tryStartDialogueFocus has already told the player why.
        if (target instanceof class_1308 mob && !tryStartDialogueFocus(mob, player)) {
            return;
        }
        ServerPlayNetworking.send(player, new QuestPacketPayload(OPEN_QUEST_DIALOGUE_PAYLOAD, buf));
    }

    /**
     * Public entry with a default closing-of-oath line, used after a reward claim and after a
     * mercy ambush on a recruitable entity.
     */
    public static void openCompanionRecruitment(class_3222 player, class_1309 companion, QuestDefinition quest) {
        openCompanionRecruitment(player, companion, quest, "The oath is ended. The road ahead is yours to share, if you ask.");
    }

    /**
     * Issues a two-minute ticket (now + 120_000 ms) for entities that are both class_1308 and
     * QuestCompanion. A later ACTION_COMPANION_FOLLOW from this player for this quest can then
     * recruit the entity even if the live eligibility checks no longer pass. Other entities still
     * get the dialogue, but without a ticket.
     */
    private static void openCompanionRecruitment(class_3222 player, class_1309 companion, QuestDefinition quest, String dialogueLine) {
        if (player == null || companion == null || quest == null) {
            return;
        }

        // A null or blank line, for example an empty post-spare line from the spare path, becomes
        // a generic offer to follow.
        String line = dialogueLine == null || dialogueLine.isBlank()
                ? "I can follow, if you still want me on the road."
                : dialogueLine;
        if (companion instanceof class_1308 && companion instanceof QuestCompanion) {
            PENDING_COMPANION_RECRUITMENTS.put(
                    companion.method_5667(),
                    new PendingCompanionRecruitment(
                            player.method_5667(),
                            companion.method_5667(),
                            quest.id(),
                            System.currentTimeMillis() + 120_000L
                    )
            );
        }
        sendDialogue(
                player,
                companion,
                quest,
                DIALOGUE_MODE_COMPANION_RECRUIT,
                QuestCompanionManager.getDisplayName(companion),
                line,
                "",
                ""
        );
    }

    /**
     * The packet format needs a quest id, so a throwaway definition with id norsario:companion and
     * empty content is built. For an owned companion, the companion branch of handleDialogueAction
     * does not check that id, so the client can send it back unchanged.
     */
    public static void openCompanionDialogue(class_3222 player, class_1309 companion) {
        if (player == null || companion == null) {
            return;
        }

        sendDialogue(
                player,
                companion,
                new QuestDefinition(class_2960.method_60655("norsario", "companion"), "Companion", "", null,
                        List.of(), null, List.of(), false, List.of(), List.of(), List.of(), List.of(), "", "", "", "", null, null, null, false, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of()),
                DIALOGUE_MODE_COMPANION,
                QuestCompanionManager.getDisplayName(companion),
                "What do you need?",
                "",
                ""
        );
    }

    /**
     * Ends dialogue focus on the server before telling the client to close. Focus is released even
     * if the client never answers.
     */
    public static void closeDialogueForEntity(class_3222 player, class_1297 entity) {
        if (player == null || entity == null) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        // The close packet carries only the entity UUID, so the client closes whichever dialogue
        // it has open for that entity.
        buf.method_10797(entity.method_5667());

        if (entity instanceof class_1308 mob) {
            QuestDialogueFocusManager.stopFocus(mob, player);
        }

        ServerPlayNetworking.send(player, new QuestPacketPayload(CLOSE_QUEST_DIALOGUE_PAYLOAD, buf));
    }

    /**
     * Sends a close packet for the entity to each class_3222 in the server's
     * method_3760().method_14571() list. This is used after attack, spare and ambush outcomes so
     * that no other viewer keeps a dialogue open for an entity whose state changed. Entities
     * outside a class_3218 world are ignored.
     */
    public static void closeDialogueForEntityForAll(class_1297 entity) {
        if (entity == null || !(entity.method_37908() instanceof class_3218 serverWorld)) {
            return;
        }

        for (class_3222 player : serverWorld.method_8503().method_3760().method_14571()) {
            closeDialogueForEntity(player, entity);
        }
    }

    /**
     * Convenience overload. The null override lets sendDialogue pick steps from the dialogue mode.
     */
    private static void sendDialogue(
            class_3222 player,
            class_1309 giver,
            QuestDefinition quest,
            int dialogueMode,
            String title,
            String dialogueLine,
            String objective,
            String rewards
    ) {
        sendDialogue(player, giver, quest, dialogueMode, title, dialogueLine, objective, rewards, null);
    }

    /**
     * Writes the shared open-packet layout: entity UUID, quest id, mode, guard flag, title, line,
     * objective, rewards, intro line, companion state, step count, then choice and line pairs. The
     * client reader must follow this order exactly. Null text fields become "" so each string
     * write gets a value.
     */
    private static void sendDialogue(
            class_3222 player,
            class_1309 giver,
            QuestDefinition quest,
            int dialogueMode,
            String title,
            String dialogueLine,
            String objective,
            String rewards,
            List<QuestDialogueStep> dialogueStepsOverride
    ) {
        player.method_6075();
        // Makes sure the giver has its quest name before getDialogueTitle reads it for the title
        // field.
        QuestEntityNames.ensureQuestName(giver);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(giver.method_5667());
        buf.method_10812(quest.id());
        buf.method_53002(dialogueMode);
        // Tells the client whether to offer the guard-management choice, which comes back as
        // ACTION_MANAGE_GUARD.
        buf.method_52964(GuardVillagersCompat.isGuardVillager(giver));

        buf.method_10814(QuestEntityNames.getDialogueTitle(giver, title));
        buf.method_10814(dialogueLine == null ? "" : dialogueLine);
        buf.method_10814(objective == null ? "" : objective);
        buf.method_10814(rewards == null ? "" : rewards);
        buf.method_10814(getOfferIntroLine(quest, dialogueMode));
        buf.method_10814(getCompanionStateLabel(giver, dialogueMode));

        // An explicit override wins. Otherwise offer modes use offerDialogueSteps, reward modes
        // use returnDialogueSteps, and every other mode sends no steps.
        List<QuestDialogueStep> dialogueSteps = dialogueStepsOverride != null
                ? dialogueStepsOverride
                : dialogueMode == DIALOGUE_MODE_OFFER || dialogueMode == DIALOGUE_MODE_MOB_OFFER
                ? quest.offerDialogueSteps()
                : dialogueMode == DIALOGUE_MODE_REWARD || dialogueMode == DIALOGUE_MODE_MOB_REWARD
                ? quest.returnDialogueSteps()
                : List.of();
        dialogueSteps = filterDialogueStepsForPlayer(player, dialogueSteps);
        buf.method_53002(dialogueSteps == null ? 0 : dialogueSteps.size());
        if (dialogueSteps != null) {
            for (QuestDialogueStep step : dialogueSteps) {
                buf.method_10814(step.choice());
                buf.method_10814(step.line());
            }
        }

        // For a class_1308 giver the packet is sent only when dialogue focus can be started.
        // Non-mob givers skip the focus step entirely.
        if (giver instanceof class_1308 mob && !tryStartDialogueFocus(mob, player)) {
            return;
        }

        ServerPlayNetworking.send(
                player,
                new QuestPacketPayload(OPEN_QUEST_DIALOGUE_PAYLOAD, buf)
        );
    }

    /**
     * When quests are not shared between players, focus starts without exclusivity and the call
     * returns true. When they are shared, only one player may hold focus. A second player gets a
     * message with the overlay flag set to true, and false is returned so the caller sends
     * nothing.
     */
    private static boolean tryStartDialogueFocus(class_1308 mob, class_3222 player) {
        if (!QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers()) {
            QuestDialogueFocusManager.startFocus(mob, player);
            return true;
        }
        if (QuestDialogueFocusManager.tryStartExclusiveFocus(mob, player)) {
            return true;
        }
        player.method_7353(class_2561.method_43470("This character is already speaking with another player."), true);
        return false;
    }

    /**
     * Asks RumorManager for a random rumor using the player, the player's world, the giver's
     * position and the player's random source. An empty result shows a fixed "nothing worth
     * repeating" line instead of an error.
     */
    public static void openRumor(class_3222 player, class_1309 giver) {
        if (player == null || giver == null) {
            return;
        }

        RumorManager.INSTANCE.getRandomRumor(
                        player,
                        player.method_51469(),
                        giver.method_24515(),
                        player.method_59922()
                )
                .ifPresentOrElse(
                        rumor -> openRumor(player, giver, rumor),
                        () -> sendDialogue(
                                player,
                                giver,
                                createRumorDialogueQuest(),
                                getRumorDialogueMode(giver),
                                "Rumors",
                                "I have not heard anything worth repeating.",
                                "",
                                ""
                        )
                );
    }

    /**
     * Falls back from the rumor's line to its discoveredLine, then to a default. A quest-unlocking
     * rumor records the discovery trait before the dialogue opens, so it is stored even if focus
     * is refused and nothing is shown.
     */
    public static void openRumor(class_3222 player, class_1309 giver, QuestRumor rumor) {
        if (player == null || giver == null || rumor == null) {
            return;
        }

        String line = rumor.line();
        if (line == null || line.isBlank()) {
            line = rumor.discoveredLine();
        }
        if (rumor.unlocksQuest()) {
            applyRumorQuestDiscovery(player, rumor);
        }

        sendDialogue(
                player,
                giver,
                createRumorDialogueQuest(),
                getRumorDialogueMode(giver),
                "Rumors",
                line != null && !line.isBlank()
                        ? line
                        : "I have not heard anything worth repeating.",
                "",
                ""
        );
    }

    /**
     * Used when the player may not hear a rumor. It still opens a rumor-mode dialogue, with a
     * refusal line.
     */
    public static void openUnavailableRumor(class_3222 player, class_1309 giver) {
        if (player == null || giver == null) {
            return;
        }

        sendDialogue(
                player,
                giver,
                createRumorDialogueQuest(),
                getRumorDialogueMode(giver),
                "Rumors",
                "I have heard things, but not for your ears.",
                "",
                ""
        );
    }

    /**
     * Discovery is stored as the trait "quest_discovered:<quest id>". Hearing the same rumor again
     * neither adds a duplicate nor sends another trait sync.
     */
    private static void applyRumorQuestDiscovery(class_3222 player, QuestRumor rumor) {
        if (!(player instanceof QuestPlayer questPlayer) || rumor == null || rumor.unlockQuestId() == null) {
            return;
        }

        String trait = "quest_discovered:" + rumor.unlockQuestId();
        if (!questPlayer.norsario$hasTrait(trait)) {
            questPlayer.norsario$addTrait(trait);
            QuestNetworking.syncPlayerTraitsToClient(player);
        }
    }

    /**
     * Villagers get RUMOR, and every other giver type gets MOB_RUMOR.
     */
    private static int getRumorDialogueMode(class_1309 giver) {
        return giver instanceof class_1646 ? DIALOGUE_MODE_RUMOR : DIALOGUE_MODE_MOB_RUMOR;
    }

    /**
     * A throwaway definition with id norsario:rumors fills the quest-id field of rumor packets.
     * Its empty step lists mean rumor dialogues never carry branching steps.
     */
    private static QuestDefinition createRumorDialogueQuest() {
        return new QuestDefinition(
                class_2960.method_60655("norsario", "rumors"),
                "Rumors",
                "",
                null,
                List.of(),
                null,
                List.of(),
                false,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                false,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of()
        );
    }

    /**
     * Removes null entries and returns a new mutable list. A null or empty input yields an
     * immutable empty list, which lets callers write dialogueSteps.size() without a null check.
     */
    private static List<QuestDialogueStep> filterDialogueStepsForPlayer(
            class_3222 player,
            List<QuestDialogueStep> steps
    ) {
        if (steps == null || steps.isEmpty()) {
            return List.of();
        }

        List<QuestDialogueStep> filtered = new ArrayList<>();
        for (QuestDialogueStep step : steps) {
            if (step != null) {
                filtered.add(step);
            }
        }
        return filtered;
    }

    /**
     * Only DIALOGUE_MODE_COMPANION with a QuestCompanion giver gets a label, "following" or
     * "waiting" depending on norsario$isCompanionFollowing. Every other mode sends "".
     */
    private static String getCompanionStateLabel(class_1309 giver, int dialogueMode) {
        if (dialogueMode != DIALOGUE_MODE_COMPANION || !(giver instanceof QuestCompanion companion)) {
            return "";
        }
        return companion.norsario$isCompanionFollowing() ? "following" : "waiting";
    }

    /**
     * An intro line is sent only in offer modes and only when offer steps exist, since it
     * introduces those steps. A blank configured line becomes a translation token with an English
     * fallback.
     */
    private static String getOfferIntroLine(QuestDefinition quest, int dialogueMode) {
        if (quest == null || (dialogueMode != DIALOGUE_MODE_OFFER && dialogueMode != DIALOGUE_MODE_MOB_OFFER)) {
            return "";
        }
        if (quest.offerDialogueSteps() == null || quest.offerDialogueSteps().isEmpty()) {
            return "";
        }
        String introLine = quest.offerIntroLine();
        if (introLine == null || introLine.isBlank()) {
            return tr("dialogue.norsario.offer_intro_default", "There is something you should know.");
        }
        return introLine;
    }

    /**
     * Registers the handler for client action packets. Call it once during server setup, after
     * registerPayloadTypes.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
                QUEST_DIALOGUE_ACTION_PAYLOAD,
                (QuestPacketPayload payload, ServerPlayNetworking.Context context) -> {
                    class_2540 buf = payload.buf();

                    // Reads UUID, quest id and action int in the order the client writes them. The
                    // values are read out of the buffer here, and only the decoded values are
                    // handed to the server thread.
                    UUID entityUuid = buf.method_10790();
                    class_2960 questId = buf.method_10810();
                    int action = buf.readInt();

                    // Defers handling to the server thread so entity lookups and progress changes
                    // happen on the same thread as the game tick.
                    context.server().execute(() ->
                            handleDialogueAction(context.player(), entityUuid, questId, action)
                    );
                }
        );
    }

    /**
     * Routes one client action. The order of the checks matters: companion actions first, then
     * delivery and spare or attack on threat targets, guard management, threat-target close,
     * mercy-quest mobs, guard quest givers, and finally villagers. Each branch returns, so an
     * entity matching an earlier branch never reaches a later one.
     */
    private static void handleDialogueAction(class_3222 player, UUID entityUuid, class_2960 questId, int action) {
        if (player == null || entityUuid == null || questId == null) {
            return;
        }

        // Looks the entity up by UUID in the player's current world. A missing entity gives null,
        // and the instanceof checks below then fail.
        class_1297 entity = player.method_51469().method_14190(entityUuid);
        // Precedence: because && binds tighter than ||, the condition is owned-companion OR
        // (FOLLOW AND (can recruit now OR holds a valid ticket)). So WAIT or EQUIPMENT on an
        // unowned entity falls through to later branches. Short-circuiting also means a ticket is
        // consumed only when the live recruit check fails.
        if (entity instanceof class_1309 companionEntity
                && (action == ACTION_CLOSE
                || action == ACTION_COMPANION_FOLLOW
                || action == ACTION_COMPANION_WAIT
                || action == ACTION_COMPANION_EQUIPMENT)
                && (QuestCompanionManager.isOwnedCompanion(player, entity)
                || action == ACTION_COMPANION_FOLLOW
                && (canRecruitCompanionNow(player, companionEntity, questId)
                || consumePendingCompanionRecruitment(player, companionEntity, questId)))) {
            handleCompanionAction(player, companionEntity, action);
            return;
        }

        // Delivery and spare or attack share a handler. handleThreatTargetAction itself decides
        // whether a delivery is active and which of these actions it accepts.
        if (action == ACTION_COMPLETE_DELIVERY) {
            handleThreatTargetAction(player, entity, questId, action);
            return;
        }

        if (action == ACTION_SPARE_THREAT || action == ACTION_ATTACK_THREAT) {
            handleThreatTargetAction(player, entity, questId, action);
            return;
        }

        // Guard management releases focus and then calls the guard's mob interaction through
        // MobEntityAccessor with class_1268.field_5808, as if the player had used it directly.
        if (action == ACTION_MANAGE_GUARD
                && entity instanceof class_1308 guard
                && GuardVillagersCompat.isGuardVillager(entity)) {
            QuestDialogueFocusManager.stopFocus(guard, player);
            ((MobEntityAccessor) guard).norsario$invokeInteractMob(player, class_1268.field_5808);
            return;
        }

        // Closing a threat-target dialogue can start a spared target's departure.
        // handleThreatTargetClose does nothing unless this player spared it.
        if (action == ACTION_CLOSE
                && entity instanceof class_1308 mob
                && entity instanceof QuestThreatTarget) {
            QuestDialogueFocusManager.stopFocus(mob, player);
            handleThreatTargetClose(player, mob, questId);
            return;
        }

        // A threat target carrying a mercy quest id acts as a quest giver for that one quest. A
        // quest id that does not match falls through, and a mismatched entity that is neither a
        // guard nor a villager is then ignored.
        if (entity instanceof class_1309 livingEntity
                && entity instanceof QuestThreatTarget threatTarget
                && questId.equals(threatTarget.norsario$getMercyQuestId())) {
            handleMobQuestAction(player, livingEntity, questId, action);
            return;
        }

        // Guard quest givers must still hold the quest id the client sent. Otherwise the player is
        // told the quest is gone, which covers a guard reassigned while the dialogue was open.
        if (entity instanceof class_1309 guardEntity && GuardVillagersCompat.isGuardVillager(entity)) {
            class_2960 guardQuestId = GuardVillagersCompat.getQuestId(entity);
            if (guardQuestId == null || !guardQuestId.equals(questId)) {
                player.method_7353(class_2561.method_43470("This guard's quest is no longer available."), false);
                return;
            }
            handleMobQuestAction(player, guardEntity, questId, action);
            return;
        }

        // Every remaining action needs a villager. For any other entity the action is dropped
        // without a message.
        if (!(entity instanceof class_1646 villager)) {
            return;
        }

        // Focus is released before any villager action is handled, so close, trade and quest
        // actions all end the conversation.
        QuestDialogueFocusManager.stopFocus(villager, player);

        if (action == ACTION_CLOSE) {
            return;
        }

        // Trade passes the villager's own interaction (method_5992) to the player with
        // class_1268.field_5808.
        if (action == ACTION_TRADE) {
            villager.method_5992(player, class_1268.field_5808);
            return;
        }

        if (!(villager instanceof QuestGiver questGiver)) {
            return;
        }

        // Advance and claim first look up progress by giver UUID and quest id, not by the
        // villager's current quest. After a claim, rewardQuestGiver may have moved the villager to
        // its next quest, and this lookup still reaches the older quest the player holds. If no
        // matching progress exists, control falls through to the current-quest check.
        if (action == ACTION_ADVANCE_OBJECTIVE && player instanceof QuestPlayer questPlayer) {
            PlayerQuestProgress advanceProgress = getQuestFromGiverById(questPlayer, villager.method_5667(), questId);
            if (advanceProgress != null) {
                QuestDefinition advanceQuest = QuestManager.INSTANCE.getQuest(questId);
                if (advanceQuest == null) {
                    player.method_7353(class_2561.method_43470("Invalid quest: " + questId), false);
                    return;
                }
                handleAdvanceSequentialObjective(player, villager, questId, advanceQuest);
                return;
            }
        }

        if (action == ACTION_CLAIM_REWARD && player instanceof QuestPlayer claimQuestPlayer) {
            PlayerQuestProgress claimProgress = getQuestFromGiverById(claimQuestPlayer, villager.method_5667(), questId);
            if (claimProgress != null) {
                QuestDefinition claimQuest = QuestManager.INSTANCE.getQuest(questId);
                if (claimQuest == null) {
                    player.method_7353(class_2561.method_43470("Invalid quest: " + questId), false);
                    return;
                }
                handleClaimReward(player, villager, questId, claimQuest);
                return;
            }
        }

        // Accept and complete-spared require the villager's current quest to equal the id the
        // client sent. This rejects stale dialogues opened before the villager's quest changed.
        class_2960 villagerQuestId = questGiver.norsario$getQuestId();
        if (villagerQuestId == null || !villagerQuestId.equals(questId)) {
            player.method_7353(class_2561.method_43470("This villager's quest is no longer available."), false);
            return;
        }

        // An id that no longer loads in QuestManager is reported with the raw id, which shows a
        // removed or renamed quest.
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null) {
            player.method_7353(class_2561.method_43470("Invalid quest: " + questId), false);
            return;
        }

        if (action == ACTION_CLAIM_REWARD) {
            handleClaimReward(player, villager, questId, quest);
            return;
        }

        if (action == ACTION_ADVANCE_OBJECTIVE) {
            handleAdvanceSequentialObjective(player, villager, questId, quest);
            return;
        }

        if (action == ACTION_COMPLETE_SPARED) {
            handleCompleteSparedQuest(player, villager, questId, quest);
            return;
        }

        if (action == ACTION_ACCEPT) {
            handleAcceptQuest(player, villager, questId, quest);
        }
    }

    /**
     * Recruiting is allowed in two ways. A quest-giver companion qualifies once this player's
     * progress from that entity is claimed and not failed. A spared threat target qualifies when
     * its threat quest id matches, the player's progress with the stored giver is spared and not
     * failed, and the current stage's threat data asks to recruit it.
     */
    private static boolean canRecruitCompanionNow(class_3222 player, class_1309 entity, class_2960 questId) {
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null
                || !(entity instanceof class_1308)
                || !(entity instanceof QuestCompanion)
                || !(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        // canRecruitFromQuest decides which route applies. Once it is true, the threat-target
        // route is not tried even if the claim check fails.
        if (QuestCompanionManager.canRecruitFromQuest(quest, entity)) {
            PlayerQuestProgress progress = getQuestFromGiverById(questPlayer, entity.method_5667(), questId);
            return progress != null && progress.isClaimed() && !progress.isFailed();
        }

        if (!(entity instanceof QuestThreatTarget threatTarget)
                || !questId.equals(threatTarget.norsario$getThreatQuestId())) {
            return false;
        }

        // Progress is found through the giver UUID stored on the threat entity, because the
        // player's quest belongs to the original giver, not to the threat target.
        PlayerQuestProgress progress = getQuestFromGiverById(
                questPlayer,
                threatTarget.norsario$getThreatQuestGiverUuid(),
                questId
        );
        if (progress == null || progress.isFailed() || !progress.isThreatTargetSpared()) {
            return false;
        }

        QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        return targetData != null && targetData.shouldRecruitCompanion();
    }

    /**
     * Redeems a ticket from openCompanionRecruitment. An expired ticket is removed and rejected. A
     * ticket for another player, entity or quest is rejected but kept, so the intended player can
     * still use it. A match is removed so it works once. Example: created at time T, expiring at
     * T+120000; a FOLLOW at T+130000 removes it and returns false.
     */
    private static boolean consumePendingCompanionRecruitment(class_3222 player, class_1309 entity, class_2960 questId) {
        if (player == null
                || entity == null
                || questId == null
                || !(entity instanceof class_1308)
                || !(entity instanceof QuestCompanion)) {
            return false;
        }

        PendingCompanionRecruitment pending = PENDING_COMPANION_RECRUITMENTS.get(entity.method_5667());
        if (pending == null) {
            return false;
        }
        if (System.currentTimeMillis() > pending.expiresAtMillis()) {
            PENDING_COMPANION_RECRUITMENTS.remove(entity.method_5667());
            return false;
        }
        if (!player.method_5667().equals(pending.playerUuid())
                || !entity.method_5667().equals(pending.entityUuid())
                || !questId.equals(pending.questId())) {
            return false;
        }

        PENDING_COMPANION_RECRUITMENTS.remove(entity.method_5667());
        return true;
    }

    /**
     * FOLLOW recruits and fires the companion-recruited advancement. WAIT stops following.
     * EQUIPMENT opens the companion's equipment. Close only releases focus.
     */
    private static void handleCompanionAction(class_3222 player, class_1309 entity, int action) {
        if (entity instanceof class_1308 mob) {
            QuestDialogueFocusManager.stopFocus(mob, player);
        }
        if (action == ACTION_CLOSE) {
            return;
        }
        if (action == ACTION_COMPANION_FOLLOW) {
            QuestCompanionManager.recruit(player, entity);
            QuestAdvancements.triggerCompanionRecruited(player);
            return;
        }
        if (action == ACTION_COMPANION_WAIT) {
            QuestCompanionManager.setFollowing(player, entity, false);
            return;
        }
        if (action == ACTION_COMPANION_EQUIPMENT) {
            QuestCompanionManager.openEquipment(player, entity);
        }
    }

    /**
     * Mob givers (mercy-quest threat targets and guards) support accept, advance and claim. Close,
     * trade and complete-spared only release focus. A quest the player may not see under
     * QuestAvailability is ignored without a message.
     */
    private static void handleMobQuestAction(class_3222 player, class_1309 giver, class_2960 questId, int action) {
        if (giver instanceof class_1308 mob) {
            QuestDialogueFocusManager.stopFocus(mob, player);
        }
        if (action == ACTION_CLOSE || action == ACTION_TRADE || action == ACTION_COMPLETE_SPARED) {
            return;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null) {
            player.method_7353(class_2561.method_43470("Invalid quest: " + questId), false);
            return;
        }
        if (!QuestAvailability.canSeeQuest(player, quest)) {
            return;
        }

        if (action == ACTION_ACCEPT) {
            handleAcceptQuest(player, giver, questId, quest);
        } else if (action == ACTION_ADVANCE_OBJECTIVE) {
            handleAdvanceSequentialObjective(player, giver, questId, quest);
        } else if (action == ACTION_CLAIM_REWARD) {
            handleClaimReward(player, giver, questId, quest);
        }
    }

    /**
     * Starts a quest for this giver. Existing progress blocks a restart unless it can be
     * discarded. Then the per-quest setup runs. Threat targets are prepared before the other setup
     * because prepareStructureDestinationObjectives skips its work once a threat position is set.
     */
    private static void handleAcceptQuest(class_3222 player, class_1309 giver, class_2960 questId, QuestDefinition quest) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        // Lookup is by giver only, so a giver that has moved on to another quest still returns the
        // player's earlier progress here.
        PlayerQuestProgress existingProgress = questPlayer.norsario$getQuestFromGiver(giver.method_5667());
        // Finished (claimed, completed or failed) progress for a different quest from the same
        // giver does not block accepting the new one.
        if (existingProgress != null
                && !existingProgress.getQuestId().equals(questId)
                && (existingProgress.isClaimed() || existingProgress.isCompleted() || existingProgress.isFailed())) {
            existingProgress = null;
        }
        // Failed progress for the same quest is discarded too, so a failed quest can be accepted
        // again and gets fresh progress.
        if (existingProgress != null
                && existingProgress.isFailed()
                && existingProgress.getQuestId().equals(questId)) {
            existingProgress = null;
        }
        // Anything left is live progress. The client is resynced, the request is logged, and the
        // player is told why nothing started.
        if (existingProgress != null) {
            QuestNetworking.syncQuestToClient(player, existingProgress);
            Norsario.LOGGER.info(
                    "Quest accept requested for existing progress: quest={}, requested_quest={}, completed={}, claimed={}, failed={}, threat_pos={}, threat_uuid_count={}.",
                    existingProgress.getQuestId(),
                    questId,
                    existingProgress.isCompleted(),
                    existingProgress.isClaimed(),
                    existingProgress.isFailed(),
                    existingProgress.getThreatTargetPos(),
                    existingProgress.getThreatTargetUuids().size()
            );
            // Failed, completed-but-unclaimed, claimed and still-running states each get their own
            // message, checked in that order.
            if (existingProgress.isFailed()) {
                player.method_7353(class_2561.method_43470("This quest has failed."), false);
            } else if (existingProgress.isCompleted() && !existingProgress.isClaimed()) {
                player.method_7353(class_2561.method_43470("This quest is ready to be turned in."), false);
            } else if (existingProgress.isClaimed()) {
                player.method_7353(class_2561.method_43470("You already claimed this reward."), false);
            } else {
                player.method_7353(class_2561.method_43470("You already accepted this quest."), false);
            }
            return;
        }

        questPlayer.norsario$startQuest(questId, giver.method_5667(), giver.method_24515());
        // Read back after norsario$startQuest because that call does not return the new progress.
        // Everything below runs only if the start produced progress.
        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(giver.method_5667());
        if (progress != null) {
            // Applies the tracked-quest limit as soon as the progress exists, before any target or
            // chest is spawned for it.
            QuestNetworking.enforceTrackedQuestLimit(player, progress);
            QuestAssignmentState.markStarted(giver);

            if (quest.hasThreatTarget()) {
                boolean prepared = QuestThreatTargetSpawner.prepareThreatTarget(
                        player,
                        player.method_51469(),
                        quest,
                        giver.method_5667(),
                        progress,
                        giver.method_24515(),
                        player.method_24515()
                );
                // If the threat targets cannot be spawned, the new progress is marked failed and
                // the giver's assignment state is reset. The accept sound and notification are
                // skipped.
                if (!prepared) {
                    progress.setFailed(true);
                    QuestAssignmentState.reset(giver);
                    QuestNetworking.syncQuestToClient(player, progress);
                    player.method_7353(class_2561.method_43470("Quest could not start because its threat targets could not be spawned."), false);
                    return;
                }
                // A set threat position means targets exist. They are ordered to attack, and the
                // position is announced unless a generated break-block objective is active, where
                // that objective is the lead instead.
                if (progress.getThreatTargetPos() != null) {
                    commandThreatTargetsToAttackPlayer(player, progress);
                    if (!hasActiveBreakBlockObjective(quest, progress)) {
                        player.method_7353(
                                class_2561.method_43470("Threat reported at ")
                                        .method_10852(formatClickableBlockPos(progress.getThreatTargetPos()))
                                        .method_10852(class_2561.method_43470(".")),
                                false
                        );
                    }
                }
            }
            // Setup order after the threat: accept traits, escort destination, structure
            // destination, break-block targets, quest item chest, bring-entity baselines, raids.
            // Each step reads only the objectives active in the current stage.
            applyTraits(player, quest.traitsOnAccept());
            prepareEscortObjectives(player, giver, quest, progress);
            prepareStructureDestinationObjectives(player, giver, quest, progress);
            QuestEvents.prepareBreakBlockObjectives(player, quest, progress, giver.method_24515(), giver.method_31478());
            QuestItemChestSpawner.prepareQuestItemChest(player, giver, quest, progress);
            prepareBringEntityObjectives(player, giver, quest, progress);
            startRaidObjectives(player, giver, quest, progress);
            QuestNetworking.syncQuestToClient(player, progress);
        }

        // playRewardSound plays only for class_1646 sources, so mob givers accept silently.
        playRewardSound(player, giver);

        // Notification type 0 is used on accept, 1 on claim and 2 for a new objective across this
        // class. The client must agree on these numbers.
        QuestNetworking.sendQuestNotification(player, 0, quest.title());
        player.method_7353(class_2561.method_43470("Quest accepted: ").method_10852(QuestTranslations.text(quest.title())), false);
    }

    private static boolean hasLiveThreatTarget(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null || progress.getThreatTargetUuids().isEmpty()) {
            return false;
        }
        if (progress.getThreatTargetPos() != null) {
            QuestThreatTargetSpawner.forceAmbushArea(player.method_51469(), progress.getThreatTargetPos(), 100);
        }
        for (UUID threatTargetUuid : progress.getThreatTargetUuids()) {
            class_1297 threatEntity = player.method_51469().method_14190(threatTargetUuid);
            if (threatEntity instanceof class_1309 livingEntity
                    && livingEntity.method_5805()
                    && threatEntity instanceof QuestThreatTarget threatTarget
                    && threatTarget.norsario$isQuestThreatTarget()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any generated block objective is active in the current stage. handleAcceptQuest
     * uses it to hold back the threat-position chat line.
     */
    private static boolean hasActiveBreakBlockObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && objective.isGeneratedBlockObjective()
                    && progress.isObjectiveActive(objective)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns threat targets on the player. When method_7337 or method_7325 is true for the player,
     * any threat mob now targeting the player has its target cleared instead. Otherwise each
     * living threat mob within range targets the player, while pacified ones are cleared.
     */
    private static void commandThreatTargetsToAttackPlayer(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return;
        }
        if (player.method_7337() || player.method_7325()) {
            for (UUID targetUuid : progress.getThreatTargetUuids()) {
                class_1297 entity = player.method_51469().method_14190(targetUuid);
                if (entity instanceof class_1308 mob && mob.method_5968() == player) {
                    mob.method_5980(null);
                }
            }
            return;
        }
        for (UUID targetUuid : progress.getThreatTargetUuids()) {
            class_1297 entity = player.method_51469().method_14190(targetUuid);
            if (entity instanceof class_1308 mob && mob.method_5805()) {
                // Pacified threats are cleared even when they target someone else, so they stay
                // calm after an accept or stage change.
                if (mob instanceof QuestThreatTarget threatTarget && threatTarget.norsario$isThreatPacified()) {
                    mob.method_5980(null);
                    continue;
                }
                // Mobs farther than the squared range are left alone rather than sent across
                // unloaded or distant ground.
                if (mob.method_5858(player) > THREAT_TARGET_ATTACK_COMMAND_RANGE_SQUARED) {
                    continue;
                }
                // Reassigns only when the target differs, so repeated calls do not reset a mob
                // already chasing the player.
                if (mob.method_5968() != player) {
                    mob.method_5980(player);
                }
            }
        }
    }

    /**
     * Starts a structure locate for at most one active structure objective, searching from the
     * player's position. It is skipped when a threat position is already stored, because the
     * objective text reads that same field as the found destination and a second result would
     * overwrite it.
     */
    private static void prepareStructureDestinationObjectives(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || giver == null || quest == null || progress == null || progress.getThreatTargetPos() != null) {
            return;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            // Escort, generated-block and chest-spawned objectives have their own setup paths, so
            // they are excluded here even when they name a structure.
            if (objective.getStructureId() != null
                    && !objective.isEscortEntityObjective()
                    && !objective.isGeneratedBlockObjective()
                    && !objective.shouldSpawnInChest()
                    && progress.isObjectiveActive(objective)
                    && QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    player.method_24515(),
                    objective.getSearchRadius()
            )) {
                return;
            }
        }
    }

    /**
     * Records, for each bring-entity objective, how many matching entities already stand near the
     * giver. Only entities brought later count toward progress. An escort companion giver also
     * gets combat control tied to this player and the stored escort combat target.
     */
    private static void prepareBringEntityObjectives(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || giver == null || quest == null || progress == null) {
            return;
        }

        if (giver instanceof class_1308 escortMob && escortMob instanceof QuestEscortCompanion escortCompanion) {
            escortCompanion.norsario$setEscortCombatControl(
                    player.method_5667(),
                    progress.getEscortCombatTargetUuid()
            );
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isBringEntityObjective()) {
                continue;
            }
            // The search box never shrinks below 16 blocks. A completion range of 8 still counts
            // within 16, while 24 counts within 24.
            int range = Math.max(16, objective.getCompletionRange());
            int baseline = countObjectiveEntitiesNear(player, objective, giver.method_24515(), range);
            progress.setObjectiveBaseline(objective.getId(), baseline);
            // Progress restarts at 0 against the objective amount, which also clears any count
            // left from an earlier stage.
            progress.setObjectiveProgress(objective.getId(), 0, objective.getAmount());
        }
    }

    /**
     * Counts entities of the objective's type inside a box grown by range on every side around the
     * center, keeping only those passing method_5805. An objective without an entity type counts
     * 0.
     */
    private static int countObjectiveEntitiesNear(class_3222 player, QuestObjective objective, class_2338 center, int range) {
        if (player == null || objective == null || center == null || objective.getEntityType() == null) {
            return 0;
        }
        return player.method_51469().method_18023(
                objective.getEntityType(),
                new class_238(center).method_1014(range),
                class_1297::method_5805
        ).size();
    }

    /**
     * Starts the destination locate for escort objectives from the giver's position, since the
     * escorted entity begins there. A fortress destination needs the player in the
     * class_1937.field_25180 world first. Otherwise the player is told to enter the Nether and the
     * locate waits.
     */
    public static void prepareEscortObjectives(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || giver == null || quest == null || progress == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isEscortEntityObjective()) {
                continue;
            }

            if (isNetherStructure(objective.getStructureId())
                    && player.method_51469().method_27983() != class_1937.field_25180) {
                player.method_7353(class_2561.method_43470("Escort accepted. Enter the Nether with the villager to locate the destination."), false);
                // Returning here skips any later escort objectives too, so only the first escort
                // objective in definition order is considered while outside that world.
                return;
            }

            if (QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    giver.method_24515(),
                    objective.getSearchRadius()
            )) {
                // A started locate ends the loop. A failed one reports that the destination was
                // not found and moves on to the next escort objective.
                return;
            }

            player.method_7353(class_2561.method_43470("Escort accepted, but the destination could not be found."), false);
        }
    }

    /**
     * Only the exact id string "minecraft:fortress" counts. Other structures are located in
     * whatever world the player is in.
     */
    private static boolean isNetherStructure(class_2960 structureId) {
        return structureId != null && "minecraft:fortress".equals(structureId.toString());
    }

    /**
     * Delegates with the giver's block position as raid center. A null giver starts no raid.
     */
    private static void startRaidObjectives(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        if (giver == null) {
            return;
        }

        startRaidObjectives(player, giver.method_24515(), quest, progress);
    }

    /**
     * For each active, unfinished defend-raid objective, starts a raid through method_16540 at the
     * player's position, applies a random omen strength, and stores the raid id. The threat
     * position field holds raidCenter, which is the giver position passed in rather than the
     * player position used to start the raid.
     */
    private static void startRaidObjectives(
            class_3222 player,
            class_2338 raidCenter,
            QuestDefinition quest,
            PlayerQuestProgress progress
    ) {
        if (player == null || raidCenter == null || quest == null || progress == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isDefendRaidObjective()
                    || !progress.isObjectiveActive(objective)) {
                continue;
            }

            // A raid objective already at its required amount is skipped, so advancing a stage
            // does not start a second raid for it.
            if (progress.getObjectiveProgress(objective.getId()) >= progress.getObjectiveRequiredAmount(objective)) {
                continue;
            }

            class_3765 raid = player.method_51469().method_19495().method_16540(player, player.method_24515());
            if (raid == null) {
                player.method_7353(class_2561.method_43470("The raid could not be started here. Make sure the village is valid."), false);
                continue;
            }

            // The strength comes from method_39332(1, 5) on the player's random source and is
            // echoed to the player in chat.
            int omenLevel = player.method_59922().method_39332(1, 5);
            raid.method_35211(omenLevel);
            progress.setRaidId(raid.method_16494());
            progress.setThreatTargetAttackTriggered(true);
            progress.setThreatTargetPos(raidCenter);
            player.method_7353(class_2561.method_43470("Raid started near the village. Omen strength: " + omenLevel + "."), false);
        }
    }

    private static class_2338 normalizeEscortDestination(class_3218 world, class_2338 pos, int fallbackY) {
        if (world == null || pos == null) {
            return pos;
        }

        int y = world.method_8624(class_2902.class_2903.field_13202, pos.method_10263(), pos.method_10260());
        int minSafeY = world.method_31607() + 8;
        if (y < minSafeY) {
            y = Math.max(minSafeY, fallbackY);
        }

        return new class_2338(pos.method_10263(), y, pos.method_10260());
    }

    /**
     * Applies a spare, attack or delivery choice on a threat target. The player's progress with
     * the target's stored giver must exist and be neither claimed nor failed, and its quest id
     * must match the request. The target's UUID and position are then written into the progress so
     * later steps point at the entity that was clicked.
     */
    private static void handleThreatTargetAction(class_3222 player, class_1297 entity, class_2960 questId, int action) {
        if (!(entity instanceof class_1309) || !(entity instanceof QuestThreatTarget threatTarget)) {
            return;
        }

        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(threatTarget.norsario$getThreatQuestGiverUuid());
        if (progress == null || progress.isClaimed() || progress.isFailed()) {
            return;
        }
        // A completed quest whose target was already spared only resyncs and closes. This absorbs
        // duplicate clicks after the choice has been applied.
        if (progress.isCompleted() && progress.isThreatTargetSpared()) {
            QuestNetworking.syncQuestToClient(player, progress);
            closeDialogueForEntity(player, (class_1309) entity);
            return;
        }
        if (!questId.equals(progress.getQuestId())) {
            return;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null || !quest.hasThreatTarget()) {
            return;
        }
        QuestThreatTargetData activeTargetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());

        class_1309 livingEntity = (class_1309) entity;
        progress.setThreatTargetUuid(livingEntity.method_5667());
        progress.setThreatTargetPos(livingEntity.method_24515());

        boolean activeDelivery = activeTargetData != null
                && activeTargetData.getStage() == progress.getCurrentObjectiveStage()
                && activeTargetData.hasDelivery();
        // While a delivery is active, only ACTION_COMPLETE_DELIVERY is accepted. Spare or attack
        // codes just close the dialogue, so a delivery target cannot be spared or provoked through
        // it.
        if (activeDelivery) {
            if (action != ACTION_COMPLETE_DELIVERY) {
                QuestNetworking.syncQuestToClient(player, progress);
                closeDialogueForEntity(player, livingEntity);
                return;
            }
            completeDelivery(player, livingEntity, quest, progress, activeTargetData);
            return;
        }

        // Attack order: finish talk-to objectives for this entity type, then advance the stage if
        // that completed it, then set the attack flag, apply attack traits, provoke the target and
        // spawn any attack ambushes. Completion is recomputed before syncing.
        if (action == ACTION_ATTACK_THREAT) {
            completeTalkToEntityObjectives(progress, quest, livingEntity);
            advanceAfterThreatChoice(player, quest, progress);
            progress.setThreatTargetAttackTriggered(true);
            applyTraits(player, quest.traitsOnAttack());
            threatTarget.norsario$setThreatProvoked();
            if (livingEntity instanceof class_1308 mob) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(player);
            }
            if (activeTargetData.hasAttackAmbush()) {
                // Each attack ambush spawns around the target and raises the matching kill
                // objective's requirement to the number actually spawned.
                for (QuestAmbushData ambush : activeTargetData.getAttackAmbushes()) {
                    int spawned = QuestThreatTargetSpawner.spawnQuestAmbush(
                            player.method_51469(),
                            quest,
                            progress.getQuestGiverUuid(),
                            progress,
                            ambush.entityId(),
                            ambush.name(),
                            ambush.count(),
                            livingEntity.method_24515(),
                            player,
                            player.method_5667(),
                            ambush.maxHealth(),
                            ambush.equipment(),
                            ambush.mountEntityId(),
                            ambush.mountName(),
                            ambush.mountMaxHealth(),
                            ambush.mountEquipment()
                    );
                    addAmbushObjectiveRequirements(quest, progress, ambush.entityId(), spawned);
                }
            }
            progress.recomputeCompletion(quest);
            // Applies method_5643 with a source built from the player and an amount of 0.01F,
            // tying the target to the player without a meaningful amount of damage.
            livingEntity.method_5643(player.method_48923().method_48802(player), 0.01F);
            QuestNetworking.syncQuestToClient(player, progress);
            // Closes for all players, since the entity can no longer be talked to as a neutral
            // target.
            closeDialogueForEntityForAll(livingEntity);
            return;
        }

        if (action != ACTION_SPARE_THREAT) {
            return;
        }
        // When the stage's threat data disables sparing, a spare code is ignored apart from a
        // resync and a close.
        if (!activeTargetData.isSpareEnabled()) {
            QuestNetworking.syncQuestToClient(player, progress);
            closeDialogueForEntity(player, livingEntity);
            return;
        }

        if (livingEntity instanceof class_1308 mob) {
            QuestDialogueFocusManager.stopFocus(mob);
        }
        // Talk-to completion and stage advance run before the mercy outcome, so the outcome and
        // its dialogue see the post-choice stage.
        completeTalkToEntityObjectives(progress, quest, livingEntity);
        advanceAfterThreatChoice(player, quest, progress);
        handleMercyOutcome(player, livingEntity, threatTarget, quest, progress, activeTargetData);
    }

    /**
     * When a player closes the dialogue of a target they spared, a departure is scheduled if the
     * handoff data asks for one. Unspared, failed or unknown progress does nothing.
     */
    private static void handleThreatTargetClose(class_3222 player, class_1309 entity, class_2960 questId) {
        if (player == null
                || entity == null
                || questId == null
                || !(entity instanceof QuestThreatTarget threatTarget)
                || !(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        PlayerQuestProgress progress = getQuestFromGiverById(questPlayer, threatTarget.norsario$getThreatQuestGiverUuid(), questId);
        if (progress == null || progress.isFailed() || !progress.isThreatTargetSpared()) {
            return;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null || !quest.hasThreatTarget()) {
            return;
        }

        QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        if (shouldDepartAfterSpare(targetData)) {
            QuestSparedDepartureManager.schedule(entity, player);
        }
    }

    /**
     * Completes a delivery in two passes. The first checks that every delivery objective is a
     * collect-item objective and is filled, refreshing item counts once if one looks short. The
     * second removes the items for objectives not yet delivered. Stage advance, departure and the
     * delivered line follow.
     */
    private static void completeDelivery(
            class_3222 player,
            class_1309 deliveryEntity,
            QuestDefinition quest,
            PlayerQuestProgress progress,
            QuestThreatTargetData targetData
    ) {
        if (player == null
                || deliveryEntity == null
                || quest == null
                || progress == null
                || targetData == null
                || !targetData.hasDelivery()) {
            return;
        }

        // Nothing is removed until every delivery objective passes this check, so a shortfall on a
        // later objective leaves the inventory untouched.
        for (String objectiveId : targetData.getDeliveryObjectiveIds()) {
            QuestObjective objective = findObjectiveById(quest, objectiveId);
            if (objective == null || !objective.isCollectItemObjective()) {
                player.method_7353(class_2561.method_43470("Delivery objective is invalid: " + objectiveId), false);
                QuestNetworking.syncQuestToClient(player, progress);
                return;
            }
            if (progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                // Counts may be stale from the last tick, so they are recounted from the inventory
                // before the shortfall is reported.
                updateCollectItemObjectives(player, quest, progress);
            }
            if (progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                player.method_7353(class_2561.method_43470("You do not have all delivery items yet."), false);
                QuestNetworking.syncQuestToClient(player, progress);
                return;
            }
        }

        for (String objectiveId : targetData.getDeliveryObjectiveIds()) {
            QuestObjective objective = findObjectiveById(quest, objectiveId);
            // Objectives already marked delivered are skipped, so a repeated delivery action does
            // not take items twice.
            if (objective == null || progress.isObjectiveDelivered(objective.getId())) {
                continue;
            }
            if (!consumeCollectObjectiveItems(player, quest, objective, progress)) {
                player.method_7353(class_2561.method_43470("You no longer have the required delivery items."), false);
                QuestNetworking.syncQuestToClient(player, progress);
                return;
            }
            progress.markObjectiveDelivered(objective.getId());
            // Pins progress at the required amount so the objective stays complete after its items
            // are gone.
            progress.setObjectiveProgress(
                    objective.getId(),
                    progress.getObjectiveRequiredAmount(objective),
                    progress.getObjectiveRequiredAmount(objective)
            );
        }

        completeTalkToEntityObjectives(progress, quest, deliveryEntity);
        clearCompletedDeliveryTarget(deliveryEntity, progress);
        progress.recomputeCompletion(quest);
        // Completing a delivery can finish a quest-board contract, so the board gets a chance to
        // claim it here.
        QuestBoardNetworking.tryClaimCompletedContract(player, quest, progress);
        if (progress.isCurrentSequentialStageComplete(quest) && progress.hasNextSequentialStage(quest)) {
            progress.advanceObjectiveStage(quest);
            QuestNetworking.sendQuestNotification(player, 2, buildNewObjectiveNotificationLine(quest, progress));
        }
        if (targetData.shouldDepartAfterDelivery()) {
            QuestSparedDepartureManager.schedule(deliveryEntity, player);
        }
        QuestNetworking.syncQuestToClient(player, progress);

        String deliveredLine = targetData.getDeliveredLine();
        if (deliveredLine == null || deliveredLine.isBlank()) {
            deliveredLine = "Thank you. Return to the quest giver.";
        }
        // The delivered line reuses THREAT_SPARED mode, which offers no attack or spare choices.
        sendDialogue(player, deliveryEntity, quest, DIALOGUE_MODE_THREAT_SPARED, quest.title(), deliveredLine, "", "");
    }

    /**
     * Drops the delivery entity from the progress's threat list, clearing the stored position once
     * the list is empty. It also clears the entity's own threat binding when that binding belongs
     * to this quest.
     */
    private static void clearCompletedDeliveryTarget(class_1309 deliveryEntity, PlayerQuestProgress progress) {
        if (deliveryEntity == null || progress == null) {
            return;
        }

        progress.removeThreatTargetUuid(deliveryEntity.method_5667());
        if (progress.getThreatTargetUuids().isEmpty()) {
            progress.setThreatTargetPos(null);
        }
        if (deliveryEntity instanceof QuestThreatTarget threatTarget
                && threatTarget.norsario$isQuestThreatTarget()
                && progress.getQuestId().equals(threatTarget.norsario$getThreatQuestId())) {
            threatTarget.norsario$setThreatTarget(null, null, false);
        }
    }

    /**
     * Linear search by objective id across all stages. Null entries are skipped and no match
     * returns null.
     */
    private static QuestObjective findObjectiveById(QuestDefinition quest, String objectiveId) {
        if (quest == null || objectiveId == null) {
            return null;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && objectiveId.equals(objective.getId())) {
                return objective;
            }
        }
        return null;
    }

    /**
     * Marks every active talk-to objective whose entity type equals this entity's type as
     * complete. A quest with two talk-to objectives for the same type completes both at once.
     */
    private static void completeTalkToEntityObjectives(PlayerQuestProgress progress, QuestDefinition quest, class_1309 entity) {
        if (progress == null || quest == null || entity == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isTalkToEntityObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getEntityType() != entity.method_5864()) {
                continue;
            }
            progress.setObjectiveProgress(
                    objective.getId(),
                    progress.getObjectiveRequiredAmount(objective),
                    progress.getObjectiveRequiredAmount(objective)
            );
        }
    }

    /**
     * Moves to the next sequential stage only when the current one is complete and another
     * follows, then announces the new objective as a notification and as a chat line.
     */
    private static void advanceAfterThreatChoice(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }
        if (!progress.isCurrentSequentialStageComplete(quest) || !progress.hasNextSequentialStage(quest)) {
            return;
        }

        progress.advanceObjectiveStage(quest);
        QuestNetworking.sendQuestNotification(player, 2, buildNewObjectiveNotificationLine(quest, progress));
        player.method_7353(
                class_2561.method_43470("New objective: " + buildNewObjectiveNotificationLine(quest, progress)),
                false
        );
    }

    /**
     * Applies a plain spare. If an attack was already triggered, the spare is refused and logged,
     * so a quest never ends up on both branches. Otherwise: mark spared, fill mandatory
     * objectives, set spared progress against the mandatory total, apply spare traits, give
     * rewards and handoff, unbind the target, then sync and play the sound.
     */
    private static void completeSpareThreatTarget(class_3222 player, class_1309 sparedEntity, QuestDefinition quest, PlayerQuestProgress progress, QuestThreatTargetData targetData) {
        if (progress != null && progress.isThreatTargetAttackTriggered()) {
            Norsario.LOGGER.warn(
                    "Quest branch conflict ignored spare after attack: player={}, quest={}, giver={}, target={}, attack_traits={}, spare_traits={}.",
                    player == null ? null : player.method_5667(),
                    quest == null ? null : quest.id(),
                    progress.getQuestGiverUuid(),
                    sparedEntity == null ? null : sparedEntity.method_5667(),
                    quest == null ? List.of() : quest.traitsOnAttack(),
                    quest == null ? List.of() : quest.traitsOnSpare()
            );
            return;
        }
        Norsario.LOGGER.info(
                "Quest branch selected by spare: branch=spare, player={}, quest={}, giver={}, target={}, next_on_spare={}, traits={}.",
                player == null ? null : player.method_5667(),
                quest == null ? null : quest.id(),
                progress == null ? null : progress.getQuestGiverUuid(),
                sparedEntity == null ? null : sparedEntity.method_5667(),
                quest == null ? null : quest.nextQuestOnSpareId(),
                quest == null ? List.of() : quest.traitsOnSpare()
        );
        progress.markThreatTargetSpared();
        completeMandatoryObjectives(quest, progress);
        // spareThreatTarget gets the sum of mandatory amounts (at least 1), so a quest with
        // mandatory amounts 3 and 2 records 5.
        progress.spareThreatTarget(getMandatoryTotal(quest));
        applyTraits(player, quest.traitsOnSpare());
        giveSpareRewardsAndHandoff(player, targetData);
        clearSparedThreatTarget(sparedEntity, progress);
        QuestNetworking.syncQuestToClient(player, progress);
        playRewardSound(player, sparedEntity);
    }

    /**
     * Gives spare rewards right away unless they come from the quest giver at claim time, through
     * getClaimRewards. Then gives the handoff item, if any, to the player.
     */
    private static void giveSpareRewardsAndHandoff(class_3222 player, QuestThreatTargetData targetData) {
        if (player == null || targetData == null) {
            return;
        }
        if (!targetData.shouldGiveSpareRewardsFromGiver()) {
            giveRewards(player, targetData.getSpareRewards());
        }
        QuestSpareHandoffData handoff = targetData.getSpareHandoff();
        if (handoff == null || !handoff.hasItem()) {
            return;
        }
        class_1799 stack = handoff.createStack(player.method_51469());
        // For a non-empty stack, a failed method_7394 insert or a leftover stack afterward sends
        // the remainder to method_7328, so the handoff item is not lost.
        if (!stack.method_7960() && (!player.method_31548().method_7394(stack) || !stack.method_7960())) {
            player.method_7328(stack, false);
        }
    }

    /**
     * Sets each mandatory objective to its full amount. Attack-only objectives are skipped unless
     * an attack was triggered, which keeps a spared quest from looking as though the kill branch
     * was done.
     */
    private static void completeMandatoryObjectives(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !objective.isMandatory()) {
                continue;
            }
            if (objective.isAttackOnly() && !progress.isThreatTargetAttackTriggered()) {
                continue;
            }
            progress.setObjectiveProgress(objective.getId(), objective.getAmount(), objective.getAmount());
        }
    }

    /**
     * Resolves sparing into one outcome. With no mercy outcome or a total chance of 0 or less, a
     * plain spare is applied. Otherwise one roll in the band [0, total) is consumed band by band:
     * offered quest, configured ambush, player ambush, quest-giver ambush, and whatever remains
     * means nothing further happens.
     */
    private static void handleMercyOutcome(class_3222 player, class_1309 sparedEntity, QuestThreatTarget threatTarget,
                                           QuestDefinition quest, PlayerQuestProgress progress,
                                           QuestThreatTargetData targetData) {
        QuestMercyOutcomeData outcome = targetData.getMercyOutcome();
        if (outcome == null || outcome.getTotalChance() <= 0.0D) {
            String sparedLine = targetData.getSparedLine();
            if (sparedLine == null || sparedLine.isBlank()) {
                sparedLine = "You spared the target. Return to the quest giver.";
            }
            List<QuestDialogueStep> postSpareSteps = buildPostSpareDialogueSteps(targetData);
            completeSpareThreatTarget(player, sparedEntity, quest, progress, targetData);
            // A recruitable spared companion mob stops and gets the recruitment dialogue, with a
            // ticket, instead of the spared line. Its target is cleared and method_6340 is called
            // on its method_5942.
            if (targetData.shouldRecruitCompanion() && sparedEntity instanceof class_1308 mob && sparedEntity instanceof QuestCompanion) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(null);
                mob.method_5942().method_6340();
                openCompanionRecruitment(player, sparedEntity, quest, targetData.getPostSpareLine());
            } else {
                sendDialogue(player, sparedEntity, quest, DIALOGUE_MODE_THREAT_SPARED, quest.title(), sparedLine, "", "", postSpareSteps);
                // A departing target is scheduled to leave, and every open dialogue with it is
                // closed.
                if (shouldDepartAfterSpare(targetData)) {
                    QuestSparedDepartureManager.schedule(sparedEntity, player);
                    closeDialogueForEntityForAll(sparedEntity);
                }
            }
            return;
        }

        // Example with total 1.0, offer 0.2, ambush 0.3, player 0.1, giver 0.1: a roll of 0.45
        // leaves the offer band (0.45 >= 0.2), becomes 0.25 and lands in the configured ambush. A
        // roll of 0.75 steps down to 0.55, 0.25, 0.15 and then 0.05, past every band, so nothing
        // happens.
        double roll = player.method_59922().method_43058() * outcome.getTotalChance();
        // If the roll lands in the offer band but the offered quest does not load, the subtraction
        // below makes the roll negative, so it takes the first later band that applies.
        if (outcome.hasOfferedQuest() && roll < outcome.getOfferQuestChance()) {
            QuestDefinition offeredQuest = QuestManager.INSTANCE.getQuest(outcome.getOfferedQuestId());
            if (offeredQuest != null) {
                completeSpareThreatTarget(player, sparedEntity, quest, progress, targetData);
                // Storing the offered id as the mercy quest makes the spared mob act as a giver
                // for it. handleDialogueAction routes later actions on this entity to
                // handleMobQuestAction.
                threatTarget.norsario$setMercyQuestId(offeredQuest.id());
                openMobQuestOffer(player, sparedEntity, offeredQuest, outcome.getOfferLine());
                return;
            }
        }

        roll -= outcome.getOfferQuestChance();
        if (outcome.hasAmbush() && roll < outcome.getAmbushChance()) {
            String ambushTarget = outcome.getAmbushTarget();
            // Uses the ambush target named in the outcome. The next two bands force "player" and
            // "quest_giver".
            triggerMercyAmbush(player, sparedEntity, threatTarget, quest, progress, targetData, outcome, ambushTarget);
            return;
        }

        roll -= outcome.getAmbushChance();
        if (outcome.hasAmbush() && roll < outcome.getAmbushPlayerChance()) {
            String ambushTarget = "player";
            triggerMercyAmbush(player, sparedEntity, threatTarget, quest, progress, targetData, outcome, ambushTarget);
            return;
        }

        roll -= outcome.getAmbushPlayerChance();
        if (outcome.hasAmbush() && roll < outcome.getAmbushQuestGiverChance()) {
            String ambushTarget = "quest_giver";
            triggerMercyAmbush(player, sparedEntity, threatTarget, quest, progress, targetData, outcome, ambushTarget);
            return;
        }

        // A blank nothing line behaves like the plain spare above. A non-blank one completes the
        // spare, prints the line in chat and closes the dialogue instead of showing it in the
        // dialogue window.
        String nothingLine = outcome.getNothingLine();
        if (nothingLine == null || nothingLine.isBlank()) {
            String sparedLine = targetData.getSparedLine();
            if (sparedLine == null || sparedLine.isBlank()) {
                sparedLine = "You spared the target. Return to the quest giver.";
            }
            List<QuestDialogueStep> postSpareSteps = buildPostSpareDialogueSteps(targetData);
            completeSpareThreatTarget(player, sparedEntity, quest, progress, targetData);
            if (targetData.shouldRecruitCompanion() && sparedEntity instanceof class_1308 mob && sparedEntity instanceof QuestCompanion) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(null);
                mob.method_5942().method_6340();
                openCompanionRecruitment(player, sparedEntity, quest, targetData.getPostSpareLine());
            } else {
                sendDialogue(player, sparedEntity, quest, DIALOGUE_MODE_THREAT_SPARED, quest.title(), sparedLine, "", "", postSpareSteps);
                if (shouldDepartAfterSpare(targetData)) {
                    QuestSparedDepartureManager.schedule(sparedEntity, player);
                    closeDialogueForEntityForAll(sparedEntity);
                }
            }
            return;
        }

        completeSpareThreatTarget(player, sparedEntity, quest, progress, targetData);
        player.method_7353(QuestTranslations.text(nothingLine), false);
        if (shouldDepartAfterSpare(targetData)) {
            QuestSparedDepartureManager.schedule(sparedEntity, player);
        }
        closeDialogueForEntityForAll(sparedEntity);
    }

    /**
     * Like clearCompletedDeliveryTarget, but also clears the single stored threat UUID once no
     * threat targets remain.
     */
    private static void clearSparedThreatTarget(class_1309 sparedEntity, PlayerQuestProgress progress) {
        if (sparedEntity == null || progress == null) {
            return;
        }

        progress.removeThreatTargetUuid(sparedEntity.method_5667());
        if (progress.getThreatTargetUuids().isEmpty()) {
            progress.setThreatTargetUuid(null);
            progress.setThreatTargetPos(null);
        }
        if (sparedEntity instanceof QuestThreatTarget threatTarget
                && progress.getQuestId().equals(threatTarget.norsario$getThreatQuestId())) {
            threatTarget.norsario$setThreatTarget(null, null, false);
        }
    }

    /**
     * Turns a non-blank post-spare line into one dialogue step, so the player must pick "Go on" to
     * read it. A null data or blank line gives no steps.
     */
    private static List<QuestDialogueStep> buildPostSpareDialogueSteps(QuestThreatTargetData targetData) {
        if (targetData == null) {
            return List.of();
        }

        String postSpareLine = targetData.getPostSpareLine();
        if (postSpareLine == null || postSpareLine.isBlank()) {
            return List.of();
        }

        return List.of(new QuestDialogueStep(
                tr("dialogue.norsario.post_spare_continue", "Go on. I'm listening."),
                postSpareLine
        ));
    }

    /**
     * Departure needs handoff data that asks for it, and is suppressed whenever the target is to
     * be recruited.
     */
    private static boolean shouldDepartAfterSpare(QuestThreatTargetData targetData) {
        QuestSpareHandoffData handoff = targetData == null ? null : targetData.getSpareHandoff();
        return handoff != null && handoff.departAfterSpare() && !targetData.shouldRecruitCompanion();
    }

    /**
     * Applies an ambush outcome. Sparing is recorded directly, not through
     * completeSpareThreatTarget, so mandatory objectives are not filled. The kill requirement is
     * primed from the outcome, and rewards and handoff are given. The spared entity then departs,
     * stays calm for recruitment, or turns hostile and targets the player.
     */
    private static void triggerMercyAmbush(class_3222 player, class_1309 sparedEntity, QuestThreatTarget threatTarget,
                                           QuestDefinition quest, PlayerQuestProgress progress,
                                           QuestThreatTargetData targetData, QuestMercyOutcomeData outcome,
                                           String ambushTarget) {
        progress.setMercyAmbushTriggered(true);
        progress.markThreatTargetSpared();
        applyTraits(player, quest.traitsOnSpare());
        // Primes the kill objective before spawning so the player sees the expected count.
        // spawnMercyAmbush later replaces it with the number actually spawned.
        initializeMercyAmbushObjectiveRequirement(quest, progress, outcome);
        giveSpareRewardsAndHandoff(player, targetData);
        QuestSpareHandoffData handoff = targetData == null ? null : targetData.getSpareHandoff();
        boolean recruitableSparedEntity = targetData != null && targetData.shouldRecruitCompanion();
        boolean sparedEntityDeparts = handoff != null && handoff.departAfterSpare() && !recruitableSparedEntity;
        if (sparedEntityDeparts) {
            QuestSparedDepartureManager.schedule(sparedEntity, player);
        } else if (recruitableSparedEntity) {
            if (sparedEntity instanceof class_1308 mob) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(null);
                mob.method_5942().method_6340();
            }
        } else {
            threatTarget.norsario$setThreatProvoked();
            if (sparedEntity instanceof class_1308 mob) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(player);
            }
        }

        // When the ambush targets the player and the spared entity is leaving, spawning is delayed
        // by the ticker so the ambush arrives after the departure. All other cases spawn now.
        if ("player".equals(ambushTarget) && sparedEntityDeparts) {
            scheduleMercyAmbush(player, quest, progress, outcome);
        } else {
            // The spared entity counts as hostile only when it neither departs nor is recruitable,
            // matching the provoked branch above.
            spawnMercyAmbush(player, sparedEntity, quest, progress, outcome, ambushTarget, !sparedEntityDeparts && !recruitableSparedEntity);
        }
        progress.recomputeCompletion(quest);
        QuestNetworking.syncQuestToClient(player, progress);

        String ambushLine = outcome.getAmbushLine(ambushTarget);
        if (ambushLine == null || ambushLine.isBlank()) {
            ambushLine = "You should not have trusted this creature.";
        }
        player.method_7353(QuestTranslations.text(ambushLine), false);
        // A recruitable companion mob still gets a recruitment offer after the ambush line. Any
        // other spared entity has its dialogues closed for everyone.
        if (recruitableSparedEntity && sparedEntity instanceof class_1308 && sparedEntity instanceof QuestCompanion) {
            openCompanionRecruitment(player, sparedEntity, quest);
        } else {
            closeDialogueForEntityForAll(sparedEntity);
        }
    }

    /**
     * Queues a player ambush 40 ticks ahead (about two seconds at 20 ticks per second). Any queued
     * ambush for the same player and the same progress object, compared by reference, is dropped
     * first, so repeated triggers keep one pending ambush.
     */
    private static void scheduleMercyAmbush(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress,
                                            QuestMercyOutcomeData outcome) {
        if (player == null || quest == null || progress == null || outcome == null) {
            return;
        }
        ensurePendingMercyAmbushTickerRegistered();
        PENDING_MERCY_AMBUSHES.removeIf(pending ->
                pending.playerUuid.equals(player.method_5667()) && pending.progress == progress
        );
        PENDING_MERCY_AMBUSHES.add(new PendingMercyAmbush(player.method_5667(), quest, progress, outcome, 40));
    }

    /**
     * Finds the first active mandatory kill objective whose entity id matches the ambush entity,
     * sets its progress to 0 of the ambush count, and records the excess over the base amount.
     * Example: amount 3, ambush count 5, extra 2; ambush count 2, extra 0.
     */
    private static void initializeMercyAmbushObjectiveRequirement(QuestDefinition quest, PlayerQuestProgress progress,
                                                                  QuestMercyOutcomeData outcome) {
        if (quest == null || progress == null || outcome == null || outcome.getAmbushCount() <= 0) {
            return;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isKillEntityObjective()
                    || !objective.isMandatory()
                    || !progress.isObjectiveActive(objective)
                    || !outcome.getAmbushEntityId().equals(objective.getEntityId())) {
                continue;
            }
            progress.setObjectiveProgress(objective.getId(), 0, outcome.getAmbushCount());
            progress.setObjectiveExtraAmount(objective.getId(), Math.max(0, outcome.getAmbushCount() - objective.getAmount()));
            return;
        }
    }

    /**
     * Registers the END_SERVER_TICK listener on first use. Each tick, entries whose player is
     * offline (method_14602 returns null) or whose progress is claimed, failed or completed are
     * dropped. The rest count down, and at 0 the ambush spawns aimed at the player with no spared
     * entity and is removed.
     */
    private static void ensurePendingMercyAmbushTickerRegistered() {
        if (pendingMercyAmbushTickerRegistered) {
            return;
        }
        // The flag is set before register so the listener is added once even if registration leads
        // back here.
        pendingMercyAmbushTickerRegistered = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Iterator<PendingMercyAmbush> iterator = PENDING_MERCY_AMBUSHES.iterator();
            while (iterator.hasNext()) {
                PendingMercyAmbush pending = iterator.next();
                class_3222 player = server.method_3760().method_14602(pending.playerUuid);
                if (player == null || pending.progress.isClaimed() || pending.progress.isFailed() || pending.progress.isCompleted()) {
                    iterator.remove();
                    continue;
                }
                pending.ticksLeft--;
                if (pending.ticksLeft <= 0) {
                    spawnMercyAmbush(player, null, pending.quest, pending.progress, pending.outcome, "player", false);
                    iterator.remove();
                }
            }
        });
    }

    /**
     * Spawns a mercy ambush and sets the kill requirement from the result. For "player" it centers
     * on the player. For other configured targets it centers on the spared entity, or the player
     * when there is none. For "quest_giver" it centers on the giver entity when loaded, else its
     * last stored position, and gives up with a message when neither is known.
     */
    private static void spawnMercyAmbush(class_3222 player, class_1309 sparedEntity, QuestDefinition quest,
                                         PlayerQuestProgress progress, QuestMercyOutcomeData outcome,
                                         String ambushTarget, boolean sparedEntityHostile) {
        class_1297 originalQuestGiver = null;
        class_2338 originalQuestGiverPos = null;
        if (progress != null) {
            originalQuestGiverPos = progress.getQuestGiverPos();
            // Passes 600 to forceAmbushArea at the stored giver position so the giver can be found
            // before the lookup below.
            if ("quest_giver".equals(ambushTarget) && originalQuestGiverPos != null) {
                QuestThreatTargetSpawner.forceAmbushArea(player.method_51469(), originalQuestGiverPos, 600);
            }
            if (progress.getQuestGiverUuid() != null) {
                originalQuestGiver = player.method_51469().method_14190(progress.getQuestGiverUuid());
                // A loaded giver refreshes the stored giver position, which is synced so the
                // client points at where the giver is now.
                if (originalQuestGiver instanceof class_1309 livingQuestGiver) {
                    originalQuestGiverPos = livingQuestGiver.method_24515();
                    progress.setQuestGiverPos(originalQuestGiverPos);
                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        }
        class_1309 target = player;
        class_2338 origin = "player".equals(ambushTarget)
                ? player.method_24515()
                : sparedEntity == null ? player.method_24515() : sparedEntity.method_24515();
        if ("quest_giver".equals(ambushTarget)) {
            // With the giver not loaded, the ambush has no entity target and spawns at the stored
            // position only.
            target = null;
            if (originalQuestGiverPos == null) {
                player.method_7353(class_2561.method_43470("The ambush could not find the quest giver's position."), false);
                return;
            }
            origin = originalQuestGiverPos;
            if (originalQuestGiver instanceof class_1309 livingQuestGiver) {
                target = livingQuestGiver;
                origin = livingQuestGiver.method_24515();
            }
        }
        // Provoking here covers the immediate path. Deferred ambushes pass null and false, so a
        // departed entity is not turned hostile later.
        if (sparedEntityHostile && sparedEntity instanceof QuestThreatTarget threatTarget) {
            threatTarget.norsario$setThreatProvoked();
        }
        if (sparedEntityHostile && sparedEntity instanceof class_1308 mob) {
            QuestDialogueFocusManager.stopFocus(mob);
            mob.method_5980(player);
        }

        int spawned = QuestThreatTargetSpawner.spawnQuestAmbush(
                player.method_51469(),
                quest,
                progress.getQuestGiverUuid(),
                progress,
                outcome.getAmbushEntityId(),
                outcome.getAmbushName(),
                outcome.getAmbushCount(),
                origin,
                target,
                player.method_5667(),
                outcome.getAmbushMaxHealth(),
                outcome.getAmbushEquipment()
        );
        // A hostile spared entity of the same type as the ambush counts toward the kill total.
        // Example: 3 spawned zombies plus a hostile spared zombie require 4 kills.
        int requiredKills = spawned;
        if (sparedEntityHostile && sparedEntity != null
                && outcome.getAmbushEntityId() != null
                && outcome.getAmbushEntityId().equals(class_7923.field_41177.method_10221(sparedEntity.method_5864()))) {
            requiredKills++;
        }
        addMercyAmbushObjectiveRequirements(quest, progress, outcome, requiredKills);
        progress.recomputeCompletion(quest);
        QuestNetworking.syncQuestToClient(player, progress);
    }

    /**
     * Skips the update when nothing spawned, so a failed spawn leaves the primed requirement in
     * place.
     */
    private static void addMercyAmbushObjectiveRequirements(QuestDefinition quest, PlayerQuestProgress progress,
                                                            QuestMercyOutcomeData outcome, int spawned) {
        if (quest == null || progress == null || outcome == null || spawned <= 0) {
            return;
        }
        setMercyAmbushObjectiveRequirement(quest, progress, outcome.getAmbushEntityId(), spawned);
    }

    /**
     * Sets the first matching active mandatory kill objective to 0 of spawned and stores spawned
     * minus the base amount as extra. Example: amount 3, spawned 4, extra 1.
     */
    private static void setMercyAmbushObjectiveRequirement(QuestDefinition quest, PlayerQuestProgress progress,
                                                           class_2960 ambushEntityId, int spawned) {
        if (quest == null || progress == null || ambushEntityId == null || spawned <= 0) {
            return;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isKillEntityObjective()
                    || !objective.isMandatory()
                    || !progress.isObjectiveActive(objective)
                    || !ambushEntityId.equals(objective.getEntityId())) {
                continue;
            }
            progress.setObjectiveProgress(objective.getId(), 0, spawned);
            progress.setObjectiveExtraAmount(objective.getId(), spawned - objective.getAmount());
            return;
        }
    }

    /**
     * Same matching rule for attack ambushes. Each ambush entry replaces the requirement of the
     * first objective that matches its entity id.
     */
    private static void addAmbushObjectiveRequirements(QuestDefinition quest, PlayerQuestProgress progress,
                                                       class_2960 ambushEntityId, int spawned) {
        if (quest == null || progress == null || ambushEntityId == null || spawned <= 0) {
            return;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isKillEntityObjective()
                    || !objective.isMandatory()
                    || !progress.isObjectiveActive(objective)
                    || !ambushEntityId.equals(objective.getEntityId())) {
                continue;
            }
            progress.setObjectiveProgress(objective.getId(), 0, spawned);
            progress.setObjectiveExtraAmount(objective.getId(), spawned - objective.getAmount());
            return;
        }
    }

    /**
     * Claims a quest. The check order is: progress found by giver and quest id, id match, not
     * failed, completion after recounting items, not already claimed, returned items present.
     * Items are then removed and the kill-branch fallback, rewards, optional rewards and complete
     * traits follow. The progress is updated through setSyncData before the client sync, and last
     * of all rewardQuestGiver picks the giver's next quest.
     */
    private static void handleClaimReward(class_3222 player, class_1309 giver, class_2960 questId, QuestDefinition quest) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        PlayerQuestProgress progress = getQuestFromGiverById(questPlayer, giver.method_5667(), questId);
        if (progress == null) {
            player.method_7353(class_2561.method_43470("You do not have this quest."), false);
            return;
        }

        if (!questId.equals(progress.getQuestId())) {
            player.method_7353(class_2561.method_43470("Quest mismatch."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (progress.isFailed()) {
            player.method_7353(class_2561.method_43470("This quest has failed."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        // Counts are refreshed from the inventory before the completion check, so items picked up
        // since the last update count and items dropped since then do not.
        updateCollectItemObjectives(player, quest, progress);
        if (!progress.isCompleted()) {
            player.method_7353(class_2561.method_43470("You have not completed this quest yet."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (progress.isClaimed()) {
            player.method_7353(class_2561.method_43470("You already claimed this reward."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        // This validation only reads the inventory, so a missing item stops the claim before
        // anything has been removed.
        if (!validateReturnedQuestDocuments(player, quest, progress)) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        consumeSpareHandoffItem(player, quest, progress);
        // Container items, then collect-objective items, are removed. A failure stops the claim
        // before any reward is given.
        if (!consumeCompletedQuestContainerItems(player, quest, progress)) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }
        if (!consumeCollectItemObjectives(player, quest, progress, true)) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }
        // Must run before rewardQuestGiver, whose getNextQuestId reads the attack flag this may
        // set.
        applyCompletedThreatKillBranch(player, quest, progress);
        giveRewards(player, getClaimRewards(quest, progress));
        giveOptionalObjectiveRewards(player, quest, progress);
        applyTraits(player, quest.traitsOnComplete());

        progress.setSyncData(progress.getProgress(), true, true, false);
        // The village board near the giver's position gets credit for the finished quest.
        QuestBoardNetworking.creditNearbyVillageBoard(player, giver.method_24515());
        QuestNetworking.syncQuestToClient(player, progress);
        rewardQuestGiver(player, giver, quest, progress);

        QuestNetworking.sendQuestNotification(player, 1, quest.title());
        player.method_7353(class_2561.method_43470("Reward claimed: ").method_10852(QuestTranslations.text(quest.title())), false);
        QuestAdvancements.triggerQuestClaimed(player, quest);
        // Givers that can be recruited through this quest offer recruitment right after the claim,
        // which also issues a two-minute ticket.
        if (QuestCompanionManager.canRecruitFromQuest(quest, giver)) {
            openCompanionRecruitment(player, giver, quest);
        }
    }

    /**
     * Fallback at claim time for threat quests completed without a spare choice, for example when
     * the target was killed without using the attack button. If the quest has a kill-branch next
     * quest or attack traits, the attack flag is set and the attack traits are applied, so
     * next-quest selection follows the kill branch.
     */
    private static void applyCompletedThreatKillBranch(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }
        if (!quest.hasThreatTarget()
                || !progress.isCompleted()
                || progress.isThreatTargetSpared()
                || (!quest.hasNextQuestOnKill() && quest.traitsOnAttack().isEmpty())) {
            return;
        }

        Norsario.LOGGER.warn(
                "Quest branch selected by claim fallback: branch=attack, player={}, quest={}, giver={}, next_on_kill={}, traits={}, attack_triggered_before={}.",
                player.method_5667(),
                quest.id(),
                progress.getQuestGiverUuid(),
                quest.nextQuestOnKillId(),
                quest.traitsOnAttack(),
                progress.isThreatTargetAttackTriggered()
        );
        progress.setThreatTargetAttackTriggered(true);
        applyTraits(player, quest.traitsOnAttack());
    }

    /**
     * Advances to the next sequential stage at the giver. The current stage must be complete after
     * a recount and another stage must follow. Mandatory collect items for the finished stage are
     * removed, the stage is moved on, and the new stage is set up like an accept. Unlike accept, a
     * failed threat spawn does not fail the quest.
     */
    private static void handleAdvanceSequentialObjective(class_3222 player, class_1309 giver, class_2960 questId, QuestDefinition quest) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        PlayerQuestProgress progress = getQuestFromGiverById(questPlayer, giver.method_5667(), questId);
        if (progress == null) {
            player.method_7353(class_2561.method_43470("You do not have this quest."), false);
            return;
        }

        if (!questId.equals(progress.getQuestId()) || progress.isFailed() || progress.isClaimed()) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        updateCollectItemObjectives(player, quest, progress);
        if (!progress.isCurrentSequentialStageComplete(quest) || !progress.hasNextSequentialStage(quest)) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (!consumeCollectItemObjectives(player, quest, progress, true)) {
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        progress.advanceObjectiveStage(quest);
        // Items the new stage needs for placement are given right after the stage changes, before
        // the other setup.
        QuestEvents.giveActiveStagePlacementMaterials(player, quest, progress);
        if (quest.hasThreatTarget()) {
            boolean prepared = QuestThreatTargetSpawner.prepareThreatTarget(
                    player,
                    player.method_51469(),
                    quest,
                    giver.method_5667(),
                    progress,
                    giver.method_24515(),
                    player.method_24515()
            );
            if (prepared && progress.getThreatTargetPos() != null) {
                commandThreatTargetsToAttackPlayer(player, progress);
            }
        }
        prepareEscortObjectives(player, giver, quest, progress);
        prepareStructureDestinationObjectives(player, giver, quest, progress);
        QuestEvents.prepareBreakBlockObjectives(player, quest, progress, giver.method_24515(), giver.method_31478());
        QuestItemChestSpawner.prepareQuestItemChest(player, giver, quest, progress);
        prepareBringEntityObjectives(player, giver, quest, progress);
        startRaidObjectives(player, giver, quest, progress);
        // Recounted after setup, since the player may already hold items the new stage asks for.
        updateCollectItemObjectives(player, quest, progress);
        progress.recomputeCompletion(quest);
        QuestNetworking.syncQuestToClient(player, progress);
        playRewardSound(player, giver);
        QuestNetworking.sendQuestNotification(player, 2, buildNewObjectiveNotificationLine(quest, progress));
        player.method_7353(class_2561.method_43470("Quest objective completed: ").method_10852(QuestTranslations.text(quest.title())), false);
    }

    /**
     * Describes the mandatory sequential objective of the current stage without a wait countdown.
     * If there is none, the quest title is used, or "Objective updated" when the quest is null.
     */
    private static String buildNewObjectiveNotificationLine(QuestDefinition quest, PlayerQuestProgress progress) {
        QuestObjective objective = getCurrentSequentialObjective(quest, progress);
        if (objective == null) {
            return quest == null ? "Objective updated" : QuestTranslations.fallbackString(quest.title());
        }
        return getSingleObjectiveText(objective, progress, false);
    }

    /**
     * Called from outside this class. It advances a stage without talking to the giver, but only
     * when the finished stage holds a completed auto-advance objective. Setup uses stored
     * positions instead of a giver entity. Returns true only when the stage actually advanced.
     */
    public static boolean autoAdvanceSequentialObjective(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return false;
        }
        if (!progress.isCurrentSequentialStageComplete(quest) || !progress.hasNextSequentialStage(quest)) {
            return false;
        }

        if (!hasAutoAdvanceObjectiveInCurrentStage(quest, progress)) {
            return false;
        }

        progress.advanceObjectiveStage(quest);
        prepareAutoAdvancedThreatTargets(player, quest, progress);
        prepareAutoAdvancedStructureDestinationObjectives(player, quest, progress);
        prepareAutoAdvancedBreakBlockObjectives(player, quest, progress);
        prepareAutoAdvancedQuestItemChest(player, quest, progress);
        prepareAutoAdvancedRaidObjectives(player, quest, progress);
        updateCollectItemObjectives(player, quest, progress);
        progress.recomputeCompletion(quest);
        QuestNetworking.syncQuestToClient(player, progress);
        QuestNetworking.sendQuestNotification(player, 2, buildNewObjectiveNotificationLine(quest, progress));
        player.method_7353(class_2561.method_43470("New objective: " + buildNewObjectiveNotificationLine(quest, progress)), false);
        return true;
    }

    /**
     * Prepares threat targets around the stored giver position, or the player's position when none
     * is stored, and orders them to attack once a position is known.
     */
    private static void prepareAutoAdvancedThreatTargets(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || !quest.hasThreatTarget()) {
            return;
        }
        class_2338 questGiverPos = progress.getQuestGiverPos() == null ? player.method_24515() : progress.getQuestGiverPos();
        boolean prepared = QuestThreatTargetSpawner.prepareThreatTarget(
                player,
                player.method_51469(),
                quest,
                progress.getQuestGiverUuid(),
                progress,
                questGiverPos,
                player.method_24515()
        );
        if (prepared && progress.getThreatTargetPos() != null) {
            commandThreatTargetsToAttackPlayer(player, progress);
        }
    }

    /**
     * The chest is placed relative to the stored threat position when there is one, otherwise the
     * player's position, despite the local variable's name.
     */
    private static void prepareAutoAdvancedQuestItemChest(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }

        class_2338 questGiverPos = progress.getThreatTargetPos() == null
                ? player.method_24515()
                : progress.getThreatTargetPos();
        QuestItemChestSpawner.prepareQuestItemChest(player, questGiverPos, quest, progress);
    }

    /**
     * Like prepareStructureDestinationObjectives, but searches from the player and also skips
     * structures used by an active spawn-on-accept threat. That threat's placement already handles
     * the structure, and a second locate would overwrite the stored position.
     */
    private static void prepareAutoAdvancedStructureDestinationObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || progress.getThreatTargetPos() != null) {
            return;
        }
        QuestThreatTargetData activeThreat = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.getStructureId() == null
                    || objective.isEscortEntityObjective()
                    || objective.shouldSpawnInChest()
                    || !progress.isObjectiveActive(objective)) {
                continue;
            }
            if (activeThreat != null
                    && activeThreat.shouldSpawnOnAccept()
                    && objective.getStructureId().equals(activeThreat.getStructureId())) {
                continue;
            }

            class_2338 origin = player.method_24515();
            if (QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    origin,
                    objective.getSearchRadius()
            )) {
                return;
            }
        }
    }

    /**
     * Break-block targets use the stored giver position, or the player's when none is stored, with
     * that position's Y as the reference height.
     */
    private static void prepareAutoAdvancedBreakBlockObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }
        class_2338 questGiverPos = progress.getQuestGiverPos() == null ? player.method_24515() : progress.getQuestGiverPos();
        QuestEvents.prepareBreakBlockObjectives(player, quest, progress, questGiverPos, questGiverPos.method_10264());
    }

    /**
     * The raid center is the stored giver position, falling back to the player's position.
     */
    private static void prepareAutoAdvancedRaidObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }
        class_2338 raidCenter = progress.getQuestGiverPos() == null ? player.method_24515() : progress.getQuestGiverPos();
        startRaidObjectives(player, raidCenter, quest, progress);
    }

    /**
     * True when some sequential auto-advance objective in the current stage has reached its
     * required amount. A completed stage without such an objective waits for the player to return
     * to the giver.
     */
    private static boolean hasAutoAdvanceObjectiveInCurrentStage(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !objective.shouldAutoAdvance() || !objective.isSequential()) {
                continue;
            }
            if (objective.getStage() != progress.getCurrentObjectiveStage()) {
                continue;
            }
            if (progress.getObjectiveProgress(objective.getId()) >= progress.getObjectiveRequiredAmount(objective)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first progress entry matching both giver UUID and quest id. Unlike
     * norsario$getQuestFromGiver, this tells apart several quests the player holds from one giver.
     */
    private static PlayerQuestProgress getQuestFromGiverById(QuestPlayer questPlayer, UUID giverUuid, class_2960 questId) {
        if (questPlayer == null || giverUuid == null || questId == null) {
            return null;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }
            if (!giverUuid.equals(progress.getQuestGiverUuid())) {
                continue;
            }
            if (!questId.equals(progress.getQuestId())) {
                continue;
            }
            return progress;
        }

        return null;
    }

    /**
     * XP rewards pass their amount to method_7255. Item rewards need stack data and an item id. A
     * failed insert or leftover stack is sent to method_7328. Null entries and other reward types
     * give nothing.
     */
    private static void giveRewards(class_3222 player, List<QuestReward> rewards) {
        if (player == null || rewards == null) {
            return;
        }

        for (QuestReward reward : rewards) {
            if (reward == null) {
                continue;
            }

            if (reward.isXp()) {
                player.method_7255(reward.getAmount());
                continue;
            }

            if (reward.isItem() && reward.getItemStackData() != null && reward.getItemId() != null) {
                class_1799 stack = reward.getItemStackData().createStack(player.method_51469());
                boolean inserted = player.method_31548().method_7394(stack);
                if (!inserted || !stack.method_7960()) {
                    player.method_7328(stack, false);
                }
            }
        }
    }

    /**
     * Spare rewards replace the normal rewards only when the target was spared and the current
     * stage's data says they come from the giver. In every other case the quest's standard rewards
     * are paid.
     */
    private static List<QuestReward> getClaimRewards(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest != null
                && quest.hasThreatTarget()
                && progress != null
                && progress.isThreatTargetSpared()
                && quest.threatTargetForStage(progress.getCurrentObjectiveStage()).shouldGiveSpareRewardsFromGiver()) {
            return quest.threatTargetForStage(progress.getCurrentObjectiveStage()).getSpareRewards();
        }
        return quest == null ? List.of() : quest.rewards();
    }

    /**
     * Pays each optional objective's bonus at most once, marked with
     * markOptionalObjectiveRewarded. The objective must be active and at its amount, and for
     * collect objectives the items must be removable. If removal fails, that bonus is skipped
     * without a message.
     */
    private static void giveOptionalObjectiveRewards(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isMandatory() || objective.getBonusRewards().isEmpty()) {
                continue;
            }
            if (!progress.isObjectiveActive(objective)) {
                continue;
            }
            if (progress.isOptionalObjectiveRewarded(objective.getId())) {
                continue;
            }
            if (progress.getObjectiveProgress(objective.getId()) < objective.getAmount()) {
                continue;
            }
            if (!consumeCollectObjectiveItems(player, quest, objective, progress)) {
                continue;
            }
            giveRewards(player, objective.getBonusRewards());
            progress.markOptionalObjectiveRewarded(objective.getId());
        }
    }

    /**
     * Removes items for each active, undelivered collect objective at its amount, limited to
     * mandatory ones when mandatoryOnly is set. The first removal failure reports it, recounts and
     * returns false. Counts are refreshed at the end so progress reflects the emptier inventory.
     */
    private static boolean consumeCollectItemObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress, boolean mandatoryOnly) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isCollectItemObjective()) {
                continue;
            }
            if (progress.isObjectiveDelivered(objective.getId())) {
                continue;
            }
            if (!progress.isObjectiveActive(objective)) {
                continue;
            }
            if (mandatoryOnly && !objective.isMandatory()) {
                continue;
            }
            if (progress.getObjectiveProgress(objective.getId()) < objective.getAmount()) {
                continue;
            }
            if (!consumeCollectObjectiveItems(player, quest, objective, progress)) {
                player.method_7353(class_2561.method_43470("You no longer have the required items."), false);
                updateCollectItemObjectives(player, quest, progress);
                return false;
            }
        }

        updateCollectItemObjectives(player, quest, progress);
        return true;
    }

    /**
     * Objectives that are not collect-item objectives return true, so callers can pass any
     * objective. The item is looked up in the registry by id, and an unknown id returns false.
     */
    private static boolean consumeCollectObjectiveItems(class_3222 player, QuestDefinition quest, QuestObjective objective, PlayerQuestProgress progress) {
        if (player == null || objective == null || !objective.isCollectItemObjective()) {
            return true;
        }

        class_1792 item = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
        if (item == null) {
            return false;
        }

        return QuestItemMarker.consume(player, quest, objective, item, progress);
    }

    /**
     * Removes the spare handoff item when the current stage's handoff asks for it at claim time,
     * taking from matching stacks slot by slot until the count is met. Example: count 3 with
     * matching stacks of 2 and 5 removes 2, then 1.
     */
    private static boolean consumeSpareHandoffItem(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || !progress.isThreatTargetSpared()) {
            return true;
        }

        QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        QuestSpareHandoffData handoff = targetData == null ? null : targetData.getSpareHandoff();
        if (handoff == null || !handoff.consumeOnClaim() || !handoff.hasItem()) {
            return true;
        }

        class_1792 requiredItem = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(handoff.itemId());
        if (requiredItem == null) {
            return false;
        }

        int remaining = handoff.count();
        for (int i = 0; i < player.method_31548().method_5439() && remaining > 0; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960() || !stack.method_31574(requiredItem) || !handoff.matches(stack)) {
                continue;
            }
            int removed = Math.min(remaining, stack.method_7947());
            stack.method_7934(removed);
            remaining -= removed;
        }

        if (remaining > 0) {
            player.method_7353(class_2561.method_43470("You must bring " + QuestTranslations.fallbackString(handoff.name()) + " back to the quest giver."), false);
            return false;
        }
        return true;
    }

    /**
     * Read-only check before a claim. When the quest was spared and the handoff must be returned,
     * enough matching handoff items must be held. Chest-spawned mandatory collect objectives from
     * earlier stages (no longer active, undelivered, filled) must still have their marked items
     * held. The first shortfall is reported and returns false.
     */
    private static boolean validateReturnedQuestDocuments(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return false;
        }

        if (progress.isThreatTargetSpared()) {
            QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
            QuestSpareHandoffData handoff = targetData == null ? null : targetData.getSpareHandoff();
            if (handoff != null && handoff.consumeOnClaim() && handoff.hasItem()) {
                class_1792 requiredItem = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(handoff.itemId());
                int count = 0;
                for (int i = 0; i < player.method_31548().method_5439(); i++) {
                    class_1799 stack = player.method_31548().method_5438(i);
                    if (stack.method_7960() || !stack.method_31574(requiredItem) || !handoff.matches(stack)) {
                        continue;
                    }
                    count += stack.method_7947();
                }
                if (count < handoff.count()) {
                    player.method_7353(class_2561.method_43470("You must bring " + QuestTranslations.fallbackString(handoff.name()) + " back to the quest giver."), false);
                    return false;
                }
            }
        }

        // The filter picks objectives already filled in a finished stage, so items recovered from
        // a quest container are checked again at claim time.
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isMandatory()
                    || !objective.isCollectItemObjective()
                    || progress.isObjectiveDelivered(objective.getId())
                    || !objective.shouldSpawnInChest()
                    || progress.isObjectiveActive(objective)
                    || progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                continue;
            }

            class_1792 item = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
            if (item != null && QuestItemMarker.count(player, quest, objective, item, progress) >= objective.getAmount()) {
                continue;
            }
            // The display name falls back to the item id's path with underscores as spaces, so
            // "old_map" reads "old map".
            String itemName = objective.getQuestItemName().isBlank()
                    ? objective.getItemId().method_12832().replace("_", " ")
                    : QuestTranslations.fallbackString(objective.getQuestItemName());
            player.method_7353(class_2561.method_43470("You must bring " + itemName + " back to the quest giver."), false);
            return false;
        }
        return true;
    }

    /**
     * Uses the same filter as validateReturnedQuestDocuments but removes the marked items. A null
     * registry lookup or a failed removal reports the item and stops the claim.
     */
    private static boolean consumeCompletedQuestContainerItems(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return true;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isMandatory()
                    || !objective.isCollectItemObjective()
                    || progress.isObjectiveDelivered(objective.getId())
                    || !objective.shouldSpawnInChest()
                    || progress.isObjectiveActive(objective)
                    || progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                continue;
            }

            class_1792 item = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
            if (item == null || !QuestItemMarker.consume(player, quest, objective, item, progress)) {
                String itemName = objective.getQuestItemName().isBlank()
                        ? objective.getItemId().method_12832().replace("_", " ")
                        : QuestTranslations.fallbackString(objective.getQuestItemName());
                player.method_7353(class_2561.method_43470("You must bring " + itemName + " back to the quest giver."), false);
                return false;
            }
        }
        return true;
    }

    /**
     * Sets each active, undelivered collect objective's progress to the held count, capped at the
     * objective amount, then recomputes completion. Example: amount 4 with 6 held records 4/4.
     * Unknown item ids leave their objective unchanged.
     */
    private static void updateCollectItemObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isCollectItemObjective()) {
                continue;
            }

            if (progress.isObjectiveDelivered(objective.getId())) {
                continue;
            }
            if (!progress.isObjectiveActive(objective)) {
                continue;
            }

            class_1792 item = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
            if (item == null) {
                continue;
            }

            int count = QuestItemMarker.count(player, quest, objective, item, progress);
            progress.setObjectiveProgress(objective.getId(), Math.min(count, objective.getAmount()), objective.getAmount());
        }
        progress.recomputeCompletion(quest);
    }

    /**
     * Sums the amounts of mandatory objectives, with a minimum of 1. Mandatory amounts 3 and 2
     * give 5, and no mandatory objectives give 1.
     */
    private static int getMandatoryTotal(QuestDefinition quest) {
        int total = 0;
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isMandatory()) {
                total += objective.getAmount();
            }
        }
        return Math.max(1, total);
    }

    /**
     * Picks the follow-up quest in this order: spare branch if spared, kill branch if the attack
     * flag is set, kill branch for an unspared threat quest even without the flag, otherwise the
     * default next id. Each choice is logged with the flags that led to it.
     */
    private static class_2960 getNextQuestId(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null) {
            return null;
        }

        if (progress != null && progress.isThreatTargetSpared() && quest.hasNextQuestOnSpare()) {
            Norsario.LOGGER.info(
                    "Quest next selected: branch=spare, quest={}, giver={}, next={}, attack_triggered={}, spared={}.",
                    quest.id(),
                    progress.getQuestGiverUuid(),
                    quest.nextQuestOnSpareId(),
                    progress.isThreatTargetAttackTriggered(),
                    progress.isThreatTargetSpared()
            );
            return quest.nextQuestOnSpareId();
        }

        if (progress != null && progress.isThreatTargetAttackTriggered() && quest.hasNextQuestOnKill()) {
            Norsario.LOGGER.info(
                    "Quest next selected: branch=attack, quest={}, giver={}, next={}, attack_triggered={}, spared={}.",
                    quest.id(),
                    progress.getQuestGiverUuid(),
                    quest.nextQuestOnKillId(),
                    progress.isThreatTargetAttackTriggered(),
                    progress.isThreatTargetSpared()
            );
            return quest.nextQuestOnKillId();
        }

        if (progress != null
                && quest.hasThreatTarget()
                && !progress.isThreatTargetSpared()
                && quest.hasNextQuestOnKill()) {
            Norsario.LOGGER.warn(
                    "Quest next fallback selected kill without attack flag: quest={}, giver={}, next={}, attack_triggered={}, spared={}.",
                    quest.id(),
                    progress.getQuestGiverUuid(),
                    quest.nextQuestOnKillId(),
                    progress.isThreatTargetAttackTriggered(),
                    progress.isThreatTargetSpared()
            );
            return quest.nextQuestOnKillId();
        }

        Norsario.LOGGER.info(
                "Quest next selected: branch=default, quest={}, giver={}, next={}, attack_triggered={}, spared={}.",
                quest.id(),
                progress == null ? null : progress.getQuestGiverUuid(),
                quest.nextQuestId(),
                progress != null && progress.isThreatTargetAttackTriggered(),
                progress != null && progress.isThreatTargetSpared()
        );
        return quest.nextQuestId();
    }

    /**
     * Gives a villager its next quest, resolved through QuestManager, marks it unclaimed and
     * resets its assignment state. An id that does not resolve is logged and the villager keeps
     * its current quest.
     */
    private static void assignNextQuestIfAny(class_1646 villager, QuestDefinition quest, PlayerQuestProgress progress) {
        class_2960 nextQuestId = getNextQuestId(quest, progress);
        if (villager == null || quest == null || nextQuestId == null) {
            return;
        }
        if (villager instanceof QuestGiver questGiver) {
            class_2960 resolvedNextQuestId = QuestManager.INSTANCE.resolveQuestId(nextQuestId);
            if (resolvedNextQuestId == null) {
                Norsario.LOGGER.warn(
                        "Quest {} could not assign missing next quest {} to villager {}.",
                        quest.id(),
                        nextQuestId,
                        villager.method_5667()
                );
                return;
            }
            questGiver.norsario$setQuestId(resolvedNextQuestId);
            questGiver.norsario$setQuestClaimed(false);
            QuestAssignmentState.reset(villager);
            Norsario.LOGGER.info(
                    "Quest next assigned to villager: quest={}, giver={}, requested_next={}, resolved_next={}, attack_triggered={}, spared={}.",
                    quest.id(),
                    villager.method_5667(),
                    nextQuestId,
                    resolvedNextQuestId,
                    progress != null && progress.isThreatTargetAttackTriggered(),
                    progress != null && progress.isThreatTargetSpared()
            );
        }
    }

    /**
     * Rewards the giver after a claim or a completed spare. A villager plays a happy sound, gains
     * 10 quest experience, gets method_19072 entries for the player (25 with
     * class_4139.field_18426, 5 with field_18428) and an updated demand bonus. It then receives
     * the next quest, or is marked claimed when none resolves. A non-villager threat target
     * instead stores the resolved next quest as its mercy quest.
     */
    private static void rewardQuestGiver(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        class_2960 nextQuestId = getNextQuestId(quest, progress);
        if (giver instanceof class_1646 villager) {
            playVillagerHappySound(player, villager);
            if (villager instanceof QuestGiver questGiver) {
                questGiver.norsario$addQuestExperience(10);
            }
            villager.method_21651().method_19072(player.method_5667(), class_4139.field_18426, 25);
            villager.method_21651().method_19072(player.method_5667(), class_4139.field_18428, 5);
            ((VillagerEntityAccessor) villager).norsario$updateDemandBonus();

            class_2960 resolvedNextQuestId = QuestManager.INSTANCE.resolveQuestId(nextQuestId);
            if (resolvedNextQuestId != null) {
                assignNextQuestIfAny(villager, quest, progress);
            } else {
                if (nextQuestId != null) {
                    Norsario.LOGGER.warn(
                            "Quest next selected but not loaded: quest={}, giver={}, requested_next={}, attack_triggered={}, spared={}.",
                            quest.id(),
                            villager.method_5667(),
                            nextQuestId,
                            progress != null && progress.isThreatTargetAttackTriggered(),
                            progress != null && progress.isThreatTargetSpared()
                    );
                }
                if (villager instanceof QuestGiver resetQuestGiver) {
                    resetQuestGiver.norsario$setQuestClaimed(true);
                    QuestAssignmentState.reset(villager);
                }
            }
        } else {
            playRewardSound(player, giver);
            class_2960 resolvedNextQuestId = QuestManager.INSTANCE.resolveQuestId(nextQuestId);
            if (giver instanceof QuestThreatTarget threatTarget && resolvedNextQuestId != null) {
                threatTarget.norsario$setMercyQuestId(resolvedNextQuestId);
            }
        }
    }

    /**
     * Adds each non-blank trait the player lacks. Traits are synced to the client once, and only
     * when at least one was added.
     */
    public static void applyTraits(class_3222 player, List<String> traits) {
        if (!(player instanceof QuestPlayer questPlayer) || traits == null || traits.isEmpty()) {
            return;
        }

        boolean addedTrait = false;
        for (String trait : traits) {
            if (trait != null && !trait.isBlank() && !questPlayer.norsario$hasTrait(trait)) {
                questPlayer.norsario$addTrait(trait);
                addedTrait = true;
            }
        }
        if (addedTrait) {
            QuestNetworking.syncPlayerTraitsToClient(player);
        }
    }

    /**
     * Volume and pitch vary per call: method_43057 from the player's random source, scaled by 0.3
     * and 0.35, is added to a 0.85 base for each.
     */
    private static void playVillagerHappySound(class_3222 player, class_1646 villager) {
        float volume = 0.85F + player.method_59922().method_43057() * 0.3F;
        float pitch = 0.85F + player.method_59922().method_43057() * 0.35F;
        player.method_51469().method_43128(
                null,
                villager.method_23317(),
                villager.method_23318(),
                villager.method_23321(),
                class_3417.field_19152,
                class_3419.field_15254,
                volume,
                pitch
        );
    }

    /**
     * Non-villager sources are ignored, so mob givers and threat targets get no reward sound.
     */
    private static void playRewardSound(class_3222 player, class_1297 source) {
        if (!(source instanceof class_1646)) {
            return;
        }
        float volume = 0.85F + player.method_59922().method_43057() * 0.3F;
        float pitch = 0.85F + player.method_59922().method_43057() * 0.35F;
        player.method_51469().method_43128(
                null,
                source.method_23317(),
                source.method_23318(),
                source.method_23321(),
                class_3417.field_14815,
                class_3419.field_15254,
                volume,
                pitch
        );
    }
    /**
     * Offer text in this order: the stage-0 threat target's offer line, then the quest's offer
     * summary, then a kill phrasing, then a generic request. Example: a kill objective for
     * "zombie" with amount 3 gives "We need your help to kill 3 zombies around the village."
     */
    private static String buildDialogueLine(QuestDefinition quest) {
        QuestObjective objective = quest.objective();
        QuestThreatTargetData initialThreatTarget = getFirstThreatTargetForStage(quest, 0);
        if (initialThreatTarget != null) {
            String offerLine = initialThreatTarget.getOfferLine();
            if (offerLine != null && !offerLine.isBlank()) {
                return offerLine;
            }
        }

        if (quest.offerSummaryLine() != null && !quest.offerSummaryLine().isBlank()) {
            return quest.offerSummaryLine();
        }

        if (objective.isKillEntityObjective()) {
            String entityName = getReadableEntityName(objective.getEntityId().method_12832(), objective.getAmount());
            return "We need your help to kill " + objective.getAmount() + " " + entityName + " around the village.";
        }

        return "We need your help with this task.";
    }

    /**
     * Encodes a client-side translation as "translate:key|fallback|arg...". Pipes inside parts
     * become "/" so they cannot split the token. Example: tr("k", "Hi %s", "a|b") gives
     * "translate:k|Hi %s|a/b".
     */
    private static String tr(String key, String fallback, Object... args) {
        StringBuilder builder = new StringBuilder("translate:")
                .append(key)
                .append("|")
                .append(sanitizeTranslationTokenPart(fallback));
        if (args != null) {
            for (Object arg : args) {
                builder.append("|").append(sanitizeTranslationTokenPart(String.valueOf(arg)));
            }
        }
        return builder.toString();
    }

    private static String sanitizeTranslationTokenPart(String value) {
        return value == null ? "" : value.replace("|", "/");
    }

    /**
     * Returns the first threat target whose stage equals the given stage, in definition order, or
     * null for quests without threat targets.
     */
    private static QuestThreatTargetData getFirstThreatTargetForStage(QuestDefinition quest, int stage) {
        if (quest == null || !quest.hasThreatTarget()) {
            return null;
        }
        for (QuestThreatTargetData targetData : quest.allThreatTargets()) {
            if (targetData != null && targetData.getStage() == stage) {
                return targetData;
            }
        }
        return null;
    }

    /**
     * The in-progress text mentions the extra reward whenever the quest has any optional
     * objective.
     */
    private static String buildQuestInProgressDialogueLine(QuestDefinition quest) {
        if (getFirstOptionalObjective(quest) != null) {
            return tr(
                    "dialogue.norsario.in_progress_optional",
                    "The main task is not done yet. There is also something extra I can reward, if you bring it back."
            );
        }

        return tr(
                "dialogue.norsario.in_progress",
                "You have not completed this task yet. Come back when it is done."
        );
    }

    /**
     * Return text in this order: spared line (or a translated default) if spared, then the attack
     * return line for unspared threat quests, then the quest's return line, then bonus-aware
     * defaults based on the first optional objective's progress. These lines come from the quest's
     * base threat target, not the stage-specific one.
     */
    private static String buildQuestReturnDialogueLine(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest != null && quest.hasThreatTarget() && progress != null && progress.isThreatTargetSpared()) {
            String sparedLine = quest.threatTarget().getVillagerSparedLine();
            if (sparedLine != null && !sparedLine.isBlank()) {
                return sparedLine;
            }
            return tr(
                    "dialogue.norsario.spared_without_reward",
                    "You spared the target. That was not the answer I expected, but the choice was yours to make."
            );
        }

        if (quest != null && quest.hasThreatTarget() && progress != null && !progress.isThreatTargetSpared()) {
            String attackReturnLine = quest.threatTarget().getAttackReturnLine();
            if (attackReturnLine != null && !attackReturnLine.isBlank()) {
                return attackReturnLine;
            }
        }

        if (quest != null && quest.returnDialogueLine() != null && !quest.returnDialogueLine().isBlank()) {
            return quest.returnDialogueLine();
        }

        QuestObjective optional = getFirstOptionalObjective(quest);
        if (optional != null && progress != null) {
            if (progress.getObjectiveProgress(optional.getId()) >= optional.getAmount()) {
                return tr(
                        "dialogue.norsario.return_complete_with_bonus",
                        "You finished the task, and you brought the extra supplies too. That deserves a better reward."
                );
            }

            return tr(
                    "dialogue.norsario.return_complete_bonus_available",
                    "You finished the task. I can pay you now, or reward you better if you bring the extra supplies."
            );
        }

        return tr(
                "dialogue.norsario.return_complete",
                "You have completed the task. Please accept your reward."
        );
    }

    /**
     * A non-empty spare-specific list wins when spared, then a non-empty kill-specific list when
     * an attack was triggered, else the default return steps.
     */
    private static List<QuestDialogueStep> buildQuestReturnDialogueSteps(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null) {
            return List.of();
        }
        if (progress != null
                && progress.isThreatTargetSpared()
                && quest.returnDialogueStepsOnSpare() != null
                && !quest.returnDialogueStepsOnSpare().isEmpty()) {
            return quest.returnDialogueStepsOnSpare();
        }
        if (progress != null
                && progress.isThreatTargetAttackTriggered()
                && quest.returnDialogueStepsOnKill() != null
                && !quest.returnDialogueStepsOnKill().isEmpty()) {
            return quest.returnDialogueStepsOnKill();
        }
        return quest.returnDialogueSteps();
    }

    /**
     * The current sequential objective's completion line wins, then the quest's return line, then
     * a translated default.
     */
    private static String buildSequentialObjectiveCompletionLine(QuestDefinition quest, PlayerQuestProgress progress) {
        QuestObjective objective = getCurrentSequentialObjective(quest, progress);
        if (objective != null && !objective.getCompletionDialogueLine().isBlank()) {
            return objective.getCompletionDialogueLine();
        }
        if (quest != null && quest.returnDialogueLine() != null && !quest.returnDialogueLine().isBlank()) {
            return quest.returnDialogueLine();
        }
        return tr(
                "dialogue.norsario.sequential_next",
                "Good. That part is done, but I need one more thing before this is truly finished."
        );
    }

    /**
     * Joins reward texts with commas and a final " and ". Three rewards give "A, B and C", two
     * give "A and B", one gives "A". With no rewards the translated no-reward line is used.
     */
    private static String buildRewardDialogueLine(QuestDefinition quest) {
        List<QuestReward> rewards = getOfferRewards(quest);
        if (rewards.isEmpty()) {
            return tr(
                    "dialogue.norsario.no_reward",
                    "There is no reward for this task."
            );
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            QuestReward reward = rewards.get(i);
            builder.append(getReadableRewardText(reward));
            if (i < rewards.size() - 2) {
                builder.append(", ");
            } else if (i == rewards.size() - 2) {
                builder.append(" and ");
            }
        }

        return tr(
                "dialogue.norsario.reward_offer",
                "You will be rewarded with %s.",
                builder.toString()
        );
    }

    /**
     * A custom reward line is used unless spare rewards come from the giver, in which case the
     * listed spare rewards are shown instead. The joined list uses the same comma and " and " rule
     * as the offer line, with a bonus variant when the first optional objective is filled.
     */
    private static String buildRewardClaimDialogueLine(QuestDefinition quest, PlayerQuestProgress progress) {
        boolean sparedRewardFromGiver = quest != null
                && quest.hasThreatTarget()
                && progress != null
                && progress.isThreatTargetSpared()
                && quest.threatTarget().shouldGiveSpareRewardsFromGiver();
        if (!sparedRewardFromGiver && quest != null && quest.rewardDialogueLine() != null && !quest.rewardDialogueLine().isBlank()) {
            return quest.rewardDialogueLine();
        }

        List<QuestReward> rewards = getClaimRewards(quest, progress);
        if (rewards.isEmpty()) {
            return tr(
                    "dialogue.norsario.no_reward",
                    "There is no reward for this task."
            );
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            QuestReward reward = rewards.get(i);
            builder.append(getReadableRewardText(reward));
            if (i < rewards.size() - 2) {
                builder.append(", ");
            } else if (i == rewards.size() - 2) {
                builder.append(" and ");
            }
        }

        QuestObjective optional = getFirstOptionalObjective(quest);
        if (optional != null && progress != null
                && progress.getObjectiveProgress(optional.getId()) >= optional.getAmount()) {
            return tr(
                    "dialogue.norsario.reward_claim_with_bonus",
                    "Here is your reward: %s. I will add the bonus for the extra objective.",
                    builder.toString()
            );
        }

        return tr(
                "dialogue.norsario.reward_claim",
                "Here is your reward: %s.",
                builder.toString()
        );
    }

    private static String buildAlreadyCompletedDialogueLine(QuestDefinition quest) {
        if (quest != null && quest.alreadyCompletedLine() != null && !quest.alreadyCompletedLine().isBlank()) {
            return quest.alreadyCompletedLine();
        }

        return tr(
                "dialogue.norsario.already_completed",
                "Thank you again for your help."
        );
    }

    /**
     * Offers show the base threat target's spare rewards when the giver pays them and the list is
     * non-empty, otherwise the quest's standard rewards.
     */
    private static List<QuestReward> getOfferRewards(QuestDefinition quest) {
        if (quest != null
                && quest.hasThreatTarget()
                && quest.threatTarget().shouldGiveSpareRewardsFromGiver()
                && !quest.threatTarget().getSpareRewards().isEmpty()) {
            return quest.threatTarget().getSpareRewards();
        }
        return quest == null ? List.of() : quest.rewards();
    }

    /**
     * One line per active objective, "Required: " or "Optional: " plus its text and, except for
     * wait objectives, "progress/required" with progress capped at the required amount. Example:
     * "Required: Kill zombies 2/5". With no active objectives a fixed fallback line is returned.
     */
    private static String buildObjectiveProgressLine(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (QuestObjective objective : quest.allObjectives()) {
            if (!progress.isObjectiveActive(objective)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(objective.isMandatory() ? "Required: " : "Optional: ");
            builder.append(getSingleObjectiveText(objective, progress));

            int objectiveProgress = progress.getObjectiveProgress(objective.getId());
            // Single-objective quests also consider the overall progress value, so a count tracked
            // only there still appears.
            if (quest.allObjectives().size() == 1) {
                objectiveProgress = Math.max(objectiveProgress, progress.getProgress());
            }
            if (!objective.isWaitTimeObjective()) {
                builder.append(" ");
                int requiredAmount = getObjectiveRequiredAmount(objective, progress);
                builder.append(Math.min(objectiveProgress, requiredAmount));
                builder.append("/");
                builder.append(requiredAmount);
            }
        }

        return builder.isEmpty() ? "Objective: Check on the missing friend." : builder.toString();
    }

    private static String getSingleObjectiveText(QuestObjective objective) {
        return getSingleObjectiveText(objective, null);
    }

    private static String getSingleObjectiveText(QuestObjective objective, PlayerQuestProgress progress) {
        return getSingleObjectiveText(objective, progress, true);
    }

    /**
     * Builds the objective's player-facing phrase. The type checks run in order and the first
     * match wins. Unknown types return the raw type string. includeWaitCountdown controls whether
     * wait-until objectives show the remaining time.
     */
    private static String getSingleObjectiveText(QuestObjective objective, PlayerQuestProgress progress, boolean includeWaitCountdown) {
        if (objective.isKillEntityObjective()) {
            // Uses the progress-adjusted required amount for plurals, so ambush-raised
            // requirements read as plural. Example: "zombie" with 4 required gives "Kill zombies".
            return "Kill " + getReadableEntityName(objective.getEntityId().method_12832(), getObjectiveRequiredAmount(objective, progress));
        }

        if (objective.isBreakBlockObjective()) {
            String blockName = objective.getBlockId().method_12832().replace("_", " ");
            if (objective.getRequiredMobId() != null) {
                blockName = objective.getRequiredMobId().method_12832().replace("_", " ") + " " + blockName;
            }
            return "Break " + blockName;
        }

        if (objective.isDetonateTntObjective()) {
            return "Detonate TNT near " + objective.getBlockId().method_12832().replace("_", " ");
        }

        if (objective.isPlaceBlockObjective()) {
            return "Place " + getReadableItemName(objective.getBlockId().method_12832(), getObjectiveRequiredAmount(objective, progress));
        }

        if (objective.isCollectItemObjective()) {
            String itemName = !objective.getQuestItemName().isBlank()
                    ? QuestTranslations.fallbackString(objective.getQuestItemName())
                    : getReadableItemName(objective.getItemId().method_12832(), getObjectiveRequiredAmount(objective, progress));
            // While a quest container exists and is unopened, the objective asks for recovery from
            // it. After opening, the text falls through to the position or plain "Bring" form.
            if (objective.shouldSpawnInChest() && progress != null && progress.getQuestItemChestPos() != null && !progress.isQuestItemChestOpened()) {
                return "Recover " + itemName + " from the quest container";
            }
            // The stored threat position doubles as the located structure position for collect
            // objectives that name a structure.
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                return "Bring " + itemName + " from X " + pos.method_10263() + ", Z " + pos.method_10260();
            }
            return "Bring " + itemName;
        }

        if (objective.isReadBookObjective()) {
            String bookName = !objective.getQuestItemName().isBlank()
                    ? QuestTranslations.fallbackString(objective.getQuestItemName())
                    : objective.getItemId().method_12832().replace("_", " ");
            return "Read " + bookName;
        }

        if (objective.isBringEntityObjective()) {
            return "Bring " + getReadableEntityName(objective.getEntityId().method_12832(), getObjectiveRequiredAmount(objective, progress));
        }

        if (objective.isTalkToEntityObjective()) {
            String targetName = objective.getQuestItemName().isBlank()
                    ? getReadableEntityName(objective.getEntityId().method_12832(), 1)
                    : QuestTranslations.fallbackString(objective.getQuestItemName());
            return "Talk to " + targetName;
        }

        if (objective.isReturnToQuestGiverObjective()) {
            return "Return to the quest giver";
        }

        if (objective.isDefendRaidObjective()) {
            return "Defend the village from the raid";
        }

        // Remaining seconds are required minus progress, floored at 0. Example: 90 required with
        // 30 done shows "Wait 1:00".
        if (objective.isWaitTimeObjective()) {
            int secondsLeft = getObjectiveRequiredAmount(objective, progress);
            if (progress != null) {
                secondsLeft = Math.max(0, getObjectiveRequiredAmount(objective, progress) - progress.getObjectiveProgress(objective.getId()));
            }
            if (objective.isWaitUntilObjective()) {
                if (!includeWaitCountdown) {
                    return "Wait until " + getWaitUntilLabel(objective.getWaitUntil());
                }
                return "Wait until " + getWaitUntilLabel(objective.getWaitUntil()) + " (" + formatDuration(secondsLeft) + ")";
            }
            return "Wait " + formatDuration(secondsLeft);
        }

        // Escort and reach-structure text adds the located X and Z once a position is stored.
        if (objective.isEscortEntityObjective()) {
            String destination = objective.getStructureId().method_12832().replace("_", " ");
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                destination = destination + " near X " + pos.method_10263() + ", Z " + pos.method_10260();
            }
            return "Escort them to " + destination;
        }

        if (objective.isReachStructureObjective()) {
            String destination = objective.getStructureId().method_12832().replace("_", " ");
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                destination = destination + " near X " + pos.method_10263() + ", Z " + pos.method_10260();
            }
            return "Reach " + destination;
        }

        if (objective.isEnterNetherObjective()) {
            return "Enter the Nether";
        }
        if (objective.isLeaveNetherObjective()) {
            return "Leave the Nether";
        }

        return objective.getType();
    }

    /**
     * Without progress the objective's base amount is used. With progress, the per-player amount,
     * which can include ambush extras.
     */
    private static int getObjectiveRequiredAmount(QuestObjective objective, PlayerQuestProgress progress) {
        return progress == null ? objective.getAmount() : progress.getObjectiveRequiredAmount(objective);
    }

    /**
     * Formats seconds as minutes:seconds with a two-digit remainder. 65 gives "1:05", and
     * negatives clamp to "0:00".
     */
    private static String formatDuration(int totalSeconds) {
        int seconds = Math.max(0, totalSeconds);
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        return minutes + ":" + (remainder < 10 ? "0" : "") + remainder;
    }

    /**
     * Any value other than "next_night", null included, reads as "next day".
     */
    private static String getWaitUntilLabel(String waitUntil) {
        if ("next_night".equals(waitUntil)) {
            return "next night";
        }
        return "next day";
    }

    /**
     * First non-mandatory objective in definition order, across all stages.
     */
    private static QuestObjective getFirstOptionalObjective(QuestDefinition quest) {
        if (quest == null) {
            return null;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isMandatory()) {
                return objective;
            }
        }

        return null;
    }

    /**
     * First mandatory sequential objective whose stage equals the current stage, or null when the
     * stage has none.
     */
    private static QuestObjective getCurrentSequentialObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return null;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !objective.isSequential()) {
                continue;
            }
            if (objective.getStage() == progress.getCurrentObjectiveStage() && objective.isMandatory()) {
                return objective;
            }
        }
        return null;
    }

    private static QuestObjective getNextSequentialObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return null;
        }
        QuestObjective nextObjective = null;
        int nextStage = Integer.MAX_VALUE;
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !objective.isSequential()) {
                continue;
            }
            if (objective.getStage() <= progress.getCurrentObjectiveStage()) {
                continue;
            }
            if (objective.getStage() < nextStage) {
                nextStage = objective.getStage();
                nextObjective = objective;
            }
        }
        return nextObjective;
    }

    /**
     * Examples: an XP reward of 50 gives "50 XP". An enchanted book with Sharpness 5 gives "1
     * Sharpness V enchanted book". A diamond_sword with it gives "1 diamond sword (Sharpness V)".
     * An item reward without an id gives "N unknown items".
     */
    private static String getReadableRewardText(QuestReward reward) {
        if (reward == null) {
            return "an unknown reward";
        }

        if (reward.isXp()) {
            return reward.getAmount() + " XP";
        }

        if (reward.isItem()) {
            if (reward.getItemId() == null) {
                return reward.getCount() + " unknown items";
            }
            String itemName = getReadableItemName(reward.getItemId().method_12832(), reward.getCount());
            String enchantmentText = getReadableEnchantmentText(reward);
            if (!enchantmentText.isBlank()) {
                if ("enchanted_book".equals(reward.getItemId().method_12832())) {
                    return reward.getCount() + " " + enchantmentText + " enchanted book";
                }
                return reward.getCount() + " " + itemName + " (" + enchantmentText + ")";
            }
            return reward.getCount() + " " + itemName;
        }

        return reward.getType();
    }

    /**
     * Lists each enchantment as its title-cased id path plus a level numeral, separated by commas.
     * Levels of 0 or less, or null, omit the numeral.
     */
    private static String getReadableEnchantmentText(QuestReward reward) {
        if (reward == null || reward.getItemStackData() == null || !reward.hasEnchantments()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<class_2960, Integer> entry : reward.getItemStackData().getEnchantments().entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(toTitleCase(entry.getKey().method_12832().replace("_", " ")));
            if (entry.getValue() != null && entry.getValue() > 0) {
                builder.append(" ").append(toRomanNumeral(entry.getValue()));
            }
        }

        return builder.toString();
    }

    /**
     * Plural rule: add "s" when amount exceeds 1 and the name does not already end in "s".
     * "zombie" with 3 gives "zombies", and "glass" with 2 stays "glass".
     */
    private static String getReadableEntityName(String path, int amount) {
        String name = path.replace("_", " ");
        if (amount > 1 && !name.endsWith("s")) {
            name += "s";
        }
        return name;
    }

    private static String getReadableItemName(String path, int count) {
        String name = path.replace("_", " ");
        if (count > 1 && !name.endsWith("s")) {
            name += "s";
        }
        return name;
    }

    /**
     * Capitalizes the first letter of each space-separated word and collapses repeated spaces.
     * "fire aspect" gives "Fire Aspect".
     */
    private static String toTitleCase(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        String[] words = value.split(" ");
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }

        return builder.toString();
    }

    /**
     * Levels 1 to 5 become numerals. Anything else stays decimal, so 6 gives "6".
     */
    private static String toRomanNumeral(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(value);
        };
    }

    /**
     * Finishes a spared quest at the villager without paying quest rewards. Progress is found by
     * giver only, so a different current quest gives "Quest mismatch." Spared progress is set to
     * the mandatory total and claimed, then rewardQuestGiver can hand the villager its next quest.
     */
    private static void handleCompleteSparedQuest(class_3222 player, class_1646 villager, class_2960 questId, QuestDefinition quest) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());
        if (progress == null) {
            player.method_7353(net.minecraft.class_2561.method_43470("You do not have this quest."), false);
            return;
        }

        if (!questId.equals(progress.getQuestId())) {
            player.method_7353(net.minecraft.class_2561.method_43470("Quest mismatch."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (progress.isFailed()) {
            player.method_7353(net.minecraft.class_2561.method_43470("This quest has failed."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (!quest.hasThreatTarget() || !progress.isThreatTargetSpared()) {
            player.method_7353(net.minecraft.class_2561.method_43470("This quest cannot be completed this way."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        if (progress.isClaimed()) {
            player.method_7353(net.minecraft.class_2561.method_43470("You already completed this quest."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return;
        }

        progress.spareThreatTarget(getMandatoryTotal(quest));
        progress.setClaimed(true);
        QuestNetworking.syncQuestToClient(player, progress);
        rewardQuestGiver(player, villager, quest, progress);
        QuestNetworking.syncQuestToClient(player, progress);
        QuestNetworking.sendQuestNotification(player, 1, quest.title());
        player.method_7353(net.minecraft.class_2561.method_43470("Quest completed: ").method_10852(QuestTranslations.text(quest.title())), false);
    }

    /**
     * Shows "X 10, Y 64, Z -5" for a position. Unless the config disables coordinate clicks, the
     * label gets a style with class_124.field_1075 and method_30938(true), plus a class_2558 of
     * kind field_11750 carrying "/tp 10 64 -5".
     */
    private static class_5250 formatClickableBlockPos(class_2338 pos) {
        String label = "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
        if (QuestConfig.INSTANCE.isQuestCoordinateClickDisabled()) {
            return class_2561.method_43470(label);
        }
        String command = "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command)));
    }

    private static class_5250 formatClickableEscortDestination(class_2338 pos) {
        String label = "X " + pos.method_10263() + ", Z " + pos.method_10260();
        if (QuestConfig.INSTANCE.isQuestCoordinateClickDisabled()) {
            return class_2561.method_43470(label);
        }
        String command = "/tp " + pos.method_10263() + " ~ " + pos.method_10260();
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command)));
    }

    /**
     * One queued player-targeted ambush. ticksLeft is the only mutable field and is counted down
     * by the tick listener. progress is held by reference, and scheduleMercyAmbush compares it by
     * reference to replace duplicates.
     */
    private static final class PendingMercyAmbush {
        private final UUID playerUuid;
        private final QuestDefinition quest;
        private final PlayerQuestProgress progress;
        private final QuestMercyOutcomeData outcome;
        private int ticksLeft;

        private PendingMercyAmbush(UUID playerUuid, QuestDefinition quest, PlayerQuestProgress progress,
                                   QuestMercyOutcomeData outcome, int ticksLeft) {
            this.playerUuid = playerUuid;
            this.quest = quest;
            this.progress = progress;
            this.outcome = outcome;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Ticket created by openCompanionRecruitment. All three ids must match the follow request, and
     * expiresAtMillis is compared with System.currentTimeMillis().
     */
    private record PendingCompanionRecruitment(
            UUID playerUuid,
            UUID entityUuid,
            class_2960 questId,
            long expiresAtMillis
    ) {
    }

}
