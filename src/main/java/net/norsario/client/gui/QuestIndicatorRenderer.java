/*
 * Picks the quest marker text and its colour to draw above a living entity for the client player.
 * Both public methods test cases in a fixed order: quest-giving villagers, entities with a mercy
 * quest, entities listed as threat targets in the player's unfinished quests, and flagged threat
 * entities that match an open quest. Neither keeps state of its own. They read the player's quest
 * progress, the giver and threat-target accessors on the entity, and the shared QuestManager
 * lookup. Private helpers answer whether a quest's prerequisites are met, whether an entity is an
 * open threat, and whether a held quest can be turned in.
 */
package net.norsario.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestThreatTarget;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2960;

/** The quest indicator ("!" or "?") and its colour shown above an entity for the client player. */
@Environment(EnvType.CLIENT)
public final class QuestIndicatorRenderer {
    private QuestIndicatorRenderer() {
    }

    /** The indicators are drawn by the entity renderer mixins; nothing else to hook. */
    public static void register() {
    }

    /**
     * Returns "!" for a quest on offer or an open threat, "?" for a quest the player holds from
     * this entity, and an empty string otherwise; a null player always gets an empty string.
     */
    public static String getIndicatorForClientPlayer(QuestPlayer questPlayer, class_1309 entity) {
        if (questPlayer == null) {
            return "";
        }

        // Every branch inside returns, so a quest-giving villager never reaches the threat checks
        // below.
        if (entity instanceof class_1646 villager && villager instanceof QuestGiver questGiver) {
            // A villager with no quest, or whose quest is marked claimed, shows nothing.
            if (!questGiver.norsario$hasQuest() || questGiver.norsario$isQuestClaimed()) {
                return "";
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(questGiver.norsario$getQuestId());

            // A quest locked behind unmet requirements still shows "!"; the colour method turns it
            // grey.
            if (!canClientPlayerSeeQuest(questPlayer, quest)) {
                return "!";
            }

            // Progress is looked up by the villager's own UUID as the giver.
            PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

            if (progress == null) {
                return "!";
            }

            // Progress from this giver for a different quest that is already claimed or failed
            // means the giver now offers a new quest, so it shows as available again.
            if (
                    !progress.getQuestId().equals(questGiver.norsario$getQuestId())
                            && (progress.isClaimed() || progress.isFailed())
            ) {
                return "!";
            }

            // A claimed entry for the same quest shows nothing; any other entry means the player
            // holds it, giving "?".
            if (progress.isClaimed()) {
                return "";
            }

            return "?";
        }

        // An entity with a mercy quest acts as its own giver, keyed by its own UUID, with the same
        // outcomes as a villager. Without a mercy quest it falls through to the threat checks.
        if (entity instanceof QuestThreatTarget threatTarget) {
            if (
                    threatTarget.norsario$getMercyQuestId() != null
            ) {
                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(entity.method_5667());

                if (progress == null) {
                    return "!";
                }

                if (
                        !progress.getQuestId().equals(threatTarget.norsario$getMercyQuestId())
                                && (progress.isClaimed() || progress.isFailed())
                ) {
                    return "!";
                }

                if (progress.isClaimed()) {
                    return "";
                }

                return "?";
            }
        }

        // Null entries, quests with no threat targets, and quests already completed, claimed or
        // failed are skipped; the first remaining quest that lists this entity's UUID gives "!".
        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (progress.getThreatTargetUuids().isEmpty()) {
                continue;
            }

            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            if (progress.isThreatTargetUuid(entity.method_5667())) {
                return "!";
            }
        }

        // An entity not listed by UUID still gets "!" when it is flagged as a threat target and
        // the player has an open quest matching its threat quest id, and its giver when one is
        // set.
        if (
                entity instanceof QuestThreatTarget threatTarget
                        && threatTarget.norsario$isQuestThreatTarget()
                        && hasActiveQuestThreatTarget(questPlayer, threatTarget)
        ) {
            return "!";
        }

        return "";
    }

    /**
     * True when any progress entry that is not completed, claimed or failed lists the entity's
     * UUID as a threat target. It drives the red colour.
     */
    private static boolean isClientThreatTarget(QuestPlayer questPlayer, class_1309 entity) {
        if (questPlayer == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (
                    progress.isThreatTargetUuid(entity.method_5667())
                            && !progress.isCompleted()
                            && !progress.isClaimed()
                            && !progress.isFailed()
            ) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasActiveQuestThreatTarget(
            QuestPlayer questPlayer,
            QuestThreatTarget threatTarget
    ) {
        // Without a threat quest id there is nothing to match against, so the entity never counts
        // as active.
        if (questPlayer == null || threatTarget == null || threatTarget.norsario$getThreatQuestId() == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            if (!threatTarget.norsario$getThreatQuestId().equals(progress.getQuestId())) {
                continue;
            }

            // A null giver UUID on the entity accepts progress from any giver; a set one must
            // equal the progress's giver.
            if (
                    threatTarget.norsario$getThreatQuestGiverUuid() != null
                            && !threatTarget.norsario$getThreatQuestGiverUuid().equals(progress.getQuestGiverUuid())
            ) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * A missing quest, or one without unlock requirements, is visible. Otherwise every required
     * quest must have a claimed entry, and every non-blank required trait must be held.
     */
    private static boolean canClientPlayerSeeQuest(
            QuestPlayer questPlayer,
            QuestDefinition quest
    ) {
        if (quest == null || !quest.hasUnlockRequirements()) {
            return true;
        }

        for (class_2960 requiredQuestId : quest.requiredCompletedQuestIds()) {
            if (!hasClientClaimedQuest(questPlayer, requiredQuestId)) {
                return false;
            }
        }

        for (String requiredTrait : quest.requiredTraits()) {
            // Null or blank trait entries impose nothing.
            if (requiredTrait == null || requiredTrait.isBlank()) {
                continue;
            }

            // A null player fails any real trait requirement.
            if (questPlayer == null || !questPlayer.norsario$hasTrait(requiredTrait)) {
                return false;
            }
        }

        return true;
    }

    /**
     * One claimed entry with the id is enough, even if other entries for the same id are
     * unclaimed.
     */
    private static boolean hasClientClaimedQuest(
            QuestPlayer questPlayer,
            class_2960 questId
    ) {
        if (questPlayer == null || questId == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (!questId.equals(progress.getQuestId())) {
                continue;
            }

            if (progress.isClaimed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Colours follow a fixed priority: red for threats, grey for locked villager quests, yellow
     * for re-offered quests, green when a held quest can be turned in, and yellow otherwise. The
     * threat checks come before the null-player check because both return false for a null player.
     */
    public static int getIndicatorColorForClientPlayer(QuestPlayer questPlayer, class_1309 entity) {
        if (isClientThreatTarget(questPlayer, entity)) {
            return 0xFFFF5555;
        }

        if (
                entity instanceof QuestThreatTarget threatTarget
                        && threatTarget.norsario$isQuestThreatTarget()
                        && hasActiveQuestThreatTarget(questPlayer, threatTarget)
        ) {
            return 0xFFFF5555;
        }

        // With no player data, every non-threat entity gets the default yellow.
        if (questPlayer == null) {
            return 0xFFFF55;
        }

        if (entity instanceof class_1646 villager) {
            if (villager instanceof QuestGiver questGiver && questGiver.norsario$hasQuest()) {
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(questGiver.norsario$getQuestId());

                // A locked quest turns grey; a null quest skips this check.
                if (quest != null && !canClientPlayerSeeQuest(questPlayer, quest)) {
                    return 0xFF777777;
                }

                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

                // Re-offered case, as in the text method: a different quest id already claimed or
                // failed gives yellow, before green is considered.
                if (
                        progress != null
                                && !progress.getQuestId().equals(questGiver.norsario$getQuestId())
                                && (progress.isClaimed() || progress.isFailed())
                ) {
                    return 0xFFFF55;
                }
            }

            // Reached for any villager, even one that gives no quest, so a ready progress entry
            // under its UUID still turns it green.
            PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

            if (
                    progress != null
                            && !progress.isClaimed()
                            && !progress.isFailed()
                            && isReadyForGreenQuestionMark(progress)
            ) {
                return 0x55FF55;
            }
        }

        // Mercy-quest entities use the same green rule, keyed by their own UUID.
        if (entity instanceof QuestThreatTarget threatTarget) {
            if (
                    threatTarget.norsario$getMercyQuestId() != null
            ) {
                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(entity.method_5667());

                if (
                        progress != null
                                && !progress.isClaimed()
                                && !progress.isFailed()
                                && isReadyForGreenQuestionMark(progress)
                ) {
                    return 0x55FF55;
                }
            }
        }

        return 0xFFFF55;
    }

    /**
     * Ready when the quest is completed, or when its current sequential stage is done and another
     * stage follows. For example, stage 1 of 3 finished gives true, while stage 3 of 3 finished
     * but not completed gives false.
     */
    private static boolean isReadyForGreenQuestionMark(PlayerQuestProgress progress) {
        if (progress == null) {
            return false;
        }

        if (progress.isCompleted()) {
            return true;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

        return progress.isCurrentSequentialStageComplete(quest)
                && progress.hasNextSequentialStage(quest);
    }
}
