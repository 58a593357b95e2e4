package net.norsario.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

public final class QuestEvents {

    // Escort tracking runs every few ticks so completion, quest-giver recovery and movement stay responsive.
    private static int escortObjectiveTick = 0;

    // Reach-structure checks also run while the server ticks; progress is synced only when the state changes.
    private static int reachStructureObjectiveTick = 0;

    // Dimension tracking polls the player's current world to complete Nether enter/leave objectives.
    private static int dimensionObjectiveTick = 0;

    // Bring-entity tracking counts nearby living entity types around the quest area and stores a baseline per objective.
    private static int bringEntityObjectiveTick = 0;

    // Chunk ticket used to keep the saved quest-giver chunk loaded while the escorted entity is looked up again.
    private static final class_3230<UUID> ESCORT_RECOVERY_CHUNK_TICKET = class_3230.method_20628(
            "norsario_escort_recovery",
            UUID::compareTo,
            120
    );

    private static void registerEscortObjectiveTracking() {
        // Escort progress is not trigger-like; the server checks live positions so both the player and escorted quest giver must arrive together.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            escortObjectiveTick++;

            if (escortObjectiveTick < 5) {
                return;
            }

            escortObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasEscortEntityObjective(quest)) {
                        continue;
                    }

                    class_1297 entity = getLoadedOrForceLoadedQuestGiver(player, progress);

                    if (entity instanceof class_1308 mob && mob.method_5805()) {
                        if (progress.isFailed()) {
                            clearEscortCombatControl(mob);
                            continue;
                        }

                        if (progress.isCompleted() || progress.isClaimed()) {
                            keepCompletedEscortPassive(player, mob);
                            continue;
                        }

                        boolean hasActiveEscortDestinationObjective = hasUnresolvedActiveEscortEntityObjective(quest, progress);

                        if (!hasActiveEscortDestinationObjective) {
                            refreshCompletedEscortMob(player, mob);
                            continue;
                        }

                        updateEscortCombatControl(player, mob, progress);

                        suppressEscortedVillagerRoutine(mob);

                        class_1309 combatTarget = getEscortCombatTarget(player, mob, progress);
                        updateEscortCombatControl(player, mob, progress);
                        double escortPlayerDistanceSq = mob.method_5858(player);

                        if (combatTarget != null && !canEscortMobAssistInCombat(mob)) {
                            progress.setEscortCombatTargetUuid(null);
                            combatTarget = null;
                            updateEscortCombatControl(player, mob, progress);
                        }

                        if (combatTarget != null) {
                            // Combat has priority over following.
                            if (mob.method_5968() != combatTarget) {
                                mob.method_5980(combatTarget);
                            }

                            if (mob.method_5858(combatTarget) > 4.0D) {
                                mob.method_5942().method_6335(combatTarget, 1.25D);
                            }
                        } else if (escortPlayerDistanceSq > 24.0D * 24.0D) {
                            updateEscortCombatControl(player, mob, progress);
                            teleportEscortNearPlayer(mob, player);
                            continue;
                        } else if (escortPlayerDistanceSq > 5.0D * 5.0D) {
                            // Follow/pathfind gently. Teleporting is reserved for large distances.
                            updateEscortCombatControl(player, mob, progress);
                            mob.method_5942().method_6335(player, 0.65D);
                        }

                        updateQuestGiverPosition(player, progress, mob);

                        class_2338 destination = progress.getThreatTargetPos();

                        if (destination == null) {
                            for (QuestObjective objectiveCandidate : quest.allObjectives()) {
                                if (objectiveCandidate.isEscortEntityObjective()
                                        && progress.isObjectiveActive(objectiveCandidate)
                                        && objectiveCandidate.getStructureId() != null
                                        && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objectiveCandidate.getStructureId(), player.method_24515())
                                        && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objectiveCandidate.getStructureId(), mob.method_24515())) {
                                    destination = player.method_24515().method_10062();
                                    progress.setThreatTargetPos(destination);
                                    QuestThreatTargetSpawner.cancelPendingStructureDestinationLocate(player.method_5667(), quest.id(), objectiveCandidate.getStructureId());
                                    QuestNetworking.syncQuestToClient(player, progress);
                                    break;
                                }
                            }
                        }

                        // The destination can still be null here; ask the async locator again
                        // instead of searching for nearby structures synchronously on the server tick.
                        if (destination == null) {
                            prepareMissingReachStructureDestination(player, quest, progress);
                            destination = progress.getThreatTargetPos();

                            if (destination == null) {
                                continue;
                            }
                        }

                        class_2338 normalizedDestination = normalizeEscortDestination(player, destination);

                        if (!normalizedDestination.equals(destination)) {
                            destination = normalizedDestination;
                            progress.setThreatTargetPos(destination);
                            QuestNetworking.syncQuestToClient(player, progress);
                        }

                        boolean progressChanged = false;

                        for (QuestObjective objective : quest.allObjectives()) {
                            if (!objective.isEscortEntityObjective() || !progress.isObjectiveActive(objective)) {
                                continue;
                            }

                            int effectiveRange = Math.max(32, objective.getCompletionRange());
                            boolean playerAtStructure = isWithinHorizontalDistance(player.method_24515(), destination, effectiveRange);
                            boolean mobAtStructure = isWithinHorizontalDistance(mob.method_24515(), destination, effectiveRange);
                            boolean mobWithPlayer = mob.method_37908() == player.method_37908()
                                    && mob.method_5858(player) <= 16.0D * 16.0D;

                            if (!playerAtStructure || !mobAtStructure || !mobWithPlayer) {
                                continue;
                            }

                            progress.setObjectiveProgress(objective.getId(), objective.getAmount(), objective.getAmount());
                            progressChanged = true;
                        }

                        if (!progressChanged) {
                            continue;
                        }

                        boolean wasCompleted = progress.isCompleted();
                        progress.recomputeCompletion(quest);
                        refreshCompletedEscortMob(player, mob);

                        if (progress.isCompleted() && !wasCompleted) {
                            refreshCompletedEscortMob(player, mob);
                        }

                        if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                            continue;
                        }

                        QuestNetworking.syncQuestToClient(player, progress);

                        if (progress.isCompleted() && !wasCompleted) {
                            player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                    .method_10852(QuestTranslations.text(quest.title()))
                                    .method_10852(class_2561.method_43470(".")), false);
                        }
                    }
                }
            }
        });
    }


    public static void giveActiveStagePlacementMaterials(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }

        // The marker makes sure the materials of a stage are handed out only once.
        String rewardMarker = "placement_materials_stage_" + progress.getCurrentObjectiveStage();

        if (progress.isOptionalObjectiveRewarded(rewardMarker)) {
            return;
        }

        boolean gaveMaterials = false;
        List<String> materialDescriptions = new ArrayList<>();

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isPlaceBlockObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getBlockId() == null) {
                continue;
            }

            class_1792 item = player.method_51469().method_30349()
                    .method_30530(class_7924.field_41197)
                    .method_10223(objective.getBlockId());

            if (item == null) {
                continue;
            }

            class_1799 stack = new class_1799(item, objective.getAmount());

            if (!objective.getQuestItemName().isBlank()) {
                stack.method_57379(class_9334.field_49631, QuestTranslations.text(objective.getQuestItemName()));
            }

            // Whatever does not fit into the inventory is dropped at the player.
            if (!player.method_31548().method_7394(stack) || !stack.method_7960()) {
                player.method_7328(stack, false);
            }

            String itemName = objective.getQuestItemName().isBlank()
                    ? item.method_7848().getString()
                    : objective.getQuestItemName();
            materialDescriptions.add(objective.getAmount() + " " + itemName);
            gaveMaterials = true;
        }

        if (gaveMaterials) {
            progress.markOptionalObjectiveRewarded(rewardMarker);
            player.method_7353(class_2561.method_43470("The quest giver gives you the materials for the next objective: "
                    + String.join(", ", materialDescriptions) + "."), false);
        }
    }

    private static class_1297 getLoadedOrForceLoadedQuestGiver(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null || progress.getQuestGiverUuid() == null) {
            return null;
        }

        class_1297 loadedEntity = player.method_51469().method_14190(progress.getQuestGiverUuid());

        if (loadedEntity != null) {
            releaseEscortRecoveryChunk(player.method_51469(), progress);
            return loadedEntity;
        }

        class_2338 questGiverPos = progress.getQuestGiverPos();

        if (questGiverPos == null) {
            return null;
        }

        // If the quest giver was unloaded, load its saved chunk and look it up by UUID again.
        class_1923 questGiverChunk = new class_1923(questGiverPos);
        player.method_51469().method_14178().method_17297(
                ESCORT_RECOVERY_CHUNK_TICKET,
                questGiverChunk,
                0,
                progress.getQuestGiverUuid()
        );
        player.method_51469().method_8497(questGiverChunk.field_9181, questGiverChunk.field_9180);

        loadedEntity = player.method_51469().method_14190(progress.getQuestGiverUuid());

        if (loadedEntity != null) {
            releaseEscortRecoveryChunk(player.method_51469(), progress);
        }

        return loadedEntity;
    }

    private static void releaseEscortRecoveryChunk(class_3218 world, PlayerQuestProgress progress) {
        if (world == null || progress == null || progress.getQuestGiverUuid() == null || progress.getQuestGiverPos() == null) {
            return;
        }

        class_1923 questGiverChunk = new class_1923(progress.getQuestGiverPos());
        world.method_14178().method_17300(
                ESCORT_RECOVERY_CHUNK_TICKET,
                questGiverChunk,
                0,
                progress.getQuestGiverUuid()
        );
    }

    private static void registerReachStructureObjectiveTracking() {
        // Reach-structure is also not trigger-like; it is a position/range objective based on a generated structure area.
        // The threat target position is used as the target location.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            reachStructureObjectiveTick++;

            if (reachStructureObjectiveTick < 20) {
                return;
            }

            reachStructureObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasReachStructureObjective(quest)) {
                        continue;
                    }

                    class_2338 destination = progress.getThreatTargetPos();

                    // The destination is located asynchronously and stored as threatTargetPos.
                    // The server tick only checks the distance and never synchronously searches for a structure.
                    if (destination == null) {
                        continue;
                    }

                    class_2338 normalizedDestination = normalizeEscortDestination(player, destination);

                    if (!normalizedDestination.equals(destination)) {
                        destination = normalizedDestination;
                        progress.setThreatTargetPos(destination);
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isReachStructureObjective() || !progress.isObjectiveActive(objective)) {
                            continue;
                        }

                        int effectiveRange = Math.max(8, objective.getCompletionRange());
                        int requiredAmount = progress.getObjectiveRequiredAmount(objective);

                        if (progress.getObjectiveProgress(objective.getId()) >= requiredAmount) {
                            continue;
                        }


                        // A loaded destination that is not the requested structure is stale:
                        // clear that marker and start the async locator again.
                        if (objective.getStructureId() != null
                                && destination != null
                                && progress.getObjectiveTargetPos(objective.getId()) == null
                                && player.method_51469().method_14178().method_12123(destination.method_10263() >> 4, destination.method_10260() >> 4)
                                && !QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objective.getStructureId(), destination)
                                && !QuestThreatTargetSpawner.isLikelyLocalStructureArea(player.method_51469(), objective.getStructureId(), destination)) {
                            Norsario.LOGGER.warn(
                                    "Quest {} objective {} cleared stale structure destination {} for {}.",
                                    quest.id(),
                                    objective.getId(),
                                    destination,
                                    objective.getStructureId()
                            );

                            progress.setThreatTargetPos(null);
                            QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                                    player,
                                    quest,
                                    progress.getQuestGiverUuid(),
                                    progress,
                                    objective.getStructureId(),
                                    player.method_24515(),
                                    objective.getSearchRadius()
                            );
                            progressChanged = true;
                            continue;
                        }

                        // If the player is already inside the requested structure, do not keep focusing a faraway stale target.
                        boolean playerInsideTargetStructure = objective.getStructureId() != null
                                && (QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objective.getStructureId(), player.method_24515())
                                || QuestThreatTargetSpawner.isLikelyLocalStructureArea(player.method_51469(), objective.getStructureId(), player.method_24515()));

                        if (playerInsideTargetStructure) {
                            class_2338 localDestination = QuestThreatTargetSpawner.findLocalStructureAnchor(player.method_51469(), objective.getStructureId(), player.method_24515());
                            destination = localDestination == null ? player.method_24515() : localDestination;
                            progress.setThreatTargetPos(destination);
                            progress.setObjectiveTargetPos(objective.getId(), destination);

                            // Spawn the stage's threat at this structure if none is tracked yet.
                            QuestThreatTargetData activeStageThreat = quest.threatTargetForStage(progress.getCurrentObjectiveStage());

                            if (activeStageThreat != null
                                    && activeStageThreat.shouldSpawnOnAccept()
                                    && objective.getStructureId().equals(activeStageThreat.getStructureId())
                                    && progress.getThreatTargetUuids().isEmpty()) {
                                QuestThreatTargetSpawner.prepareThreatTarget(
                                        player,
                                        player.method_51469(),
                                        quest,
                                        progress.getQuestGiverUuid(),
                                        progress,
                                        progress.getQuestGiverPos(),
                                        player.method_24515()
                                );
                            }
                        }

                        boolean completedNow = playerInsideTargetStructure
                                || isWithinHorizontalDistance(player.method_24515(), destination, effectiveRange);

                        if (!completedNow) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), requiredAmount, requiredAmount);
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    boolean wasCompleted = progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }

                    QuestNetworking.syncQuestToClient(player, progress);

                    if (progress.isCompleted() && !wasCompleted) {
                        player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                .method_10852(QuestTranslations.text(quest.title()))
                                .method_10852(class_2561.method_43470(".")), false);
                    }
                }
            }
        });


    }

    private static void prepareMissingReachStructureDestination(
            class_3222 player,
            QuestDefinition quest,
            PlayerQuestProgress progress
    ) {
        if (player == null || quest == null || progress == null || progress.getThreatTargetPos() != null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isReachStructureObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getStructureId() == null) {
                continue;
            }

            class_2338 origin = player.method_24515();
            QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    origin,
                    objective.getSearchRadius()
            );
            return;
        }
    }


    private static void registerDimensionObjectiveTracking() {
        // Dimension objectives are player-world checks, not entity tracking or trigger matching.
        // Enter Nether completes when the player is in the Nether; Leave Nether completes when the player is back outside it.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            dimensionObjectiveTick++;

            if (dimensionObjectiveTick < 20) {
                return;
            }

            dimensionObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                boolean inNether = player.method_51469().method_27983() == class_1937.field_25180;
                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasDimensionObjective(quest)) {
                        continue;
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isEnterNetherObjective() && !objective.isLeaveNetherObjective()) {
                            continue;
                        }

                        if (!progress.isObjectiveActive(objective) || objective.isEnterNetherObjective() != inNether) {
                            continue;
                        }

                        int requiredAmount = progress.getObjectiveRequiredAmount(objective);

                        if (progress.getObjectiveProgress(objective.getId()) >= requiredAmount) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), requiredAmount, requiredAmount);
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    boolean wasCompleted = progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }

                    QuestNetworking.syncQuestToClient(player, progress);

                    if (progress.isCompleted() && !wasCompleted) {
                        player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                .method_10852(QuestTranslations.text(quest.title()))
                                .method_10852(class_2561.method_43470(".")), false);
                    }
                }
            }
        });
    }

    private static void registerBringEntityObjectiveTracking() {
        // Bring-entity objectives count loaded living entities of a specific type near the quest area.
        // The first observed count becomes a baseline, so pre-existing entities do not satisfy the objective.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            bringEntityObjectiveTick++;

            if (bringEntityObjectiveTick < 20) {
                return;
            }

            bringEntityObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasBringEntityObjective(quest)) {
                        continue;
                    }

                    class_2338 scanCenter = progress.getThreatTargetPos();

                    // Village protection contracts are only counted once a target position has been set.
                    if (isVillageProtectionContract(quest) && scanCenter == null) {
                        continue;
                    }

                    if (scanCenter == null) {
                        scanCenter = progress.getQuestGiverPos();
                    }

                    if (scanCenter == null) {
                        scanCenter = player.method_24515();
                    }

                    if (!player.method_51469().method_14178().method_12123(scanCenter.method_10263() >> 4, scanCenter.method_10260() >> 4)) {
                        continue;
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isBringEntityObjective() || !progress.isObjectiveActive(objective)) {
                            continue;
                        }

                        int range = Math.max(16, objective.getCompletionRange());
                        class_238 searchBox = new class_238(scanCenter).method_1014(range);
                        int currentCount = player.method_51469().method_18023(objective.getEntityType(), searchBox, class_1297::method_5805).size();

                        if (!progress.hasObjectiveBaseline(objective.getId())) {
                            progress.setObjectiveBaseline(objective.getId(), currentCount);
                        }

                        int relativeProgress = Math.max(0, currentCount - progress.getObjectiveBaseline(objective.getId()));
                        relativeProgress = Math.min(relativeProgress, objective.getAmount());

                        if (progress.getObjectiveProgress(objective.getId()) == relativeProgress) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), relativeProgress, objective.getAmount());
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        });
    }

}
