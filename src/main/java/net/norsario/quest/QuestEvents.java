package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.norsario.Norsario;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;

@SuppressWarnings({"resource", "DataFlowIssue"})
public final class QuestEvents {

    private static final class_2960 GUARD_CONVERSION_CAPTURE_PHASE =
            class_2960.method_60655("norsario", "guard_conversion_capture");
    private static int questGiverTrackingTick = 0;
    private static int threatTargetAggressionTick = 0;
    private static int collectItemTrackingTick = 0;
    private static int escortObjectiveTick = 0;
    private static int reachStructureObjectiveTick = 0;
    private static int dimensionObjectiveTick = 0;
    private static int bringEntityObjectiveTick = 0;
    private static int defendRaidObjectiveTick = 0;
    private static int waitTimeObjectiveTick = 0;
    private static final double THREAT_TARGET_AGGRO_RANGE_SQUARED = 9216.0;
    private static final double ESCORT_FOLLOW_DISTANCE_SQUARED = 25.0;
    private static final double ESCORT_TELEPORT_DISTANCE_SQUARED = 576.0;
    private static final double ESCORT_FOLLOW_SPEED = 0.65;
    private static final class_3230<UUID> ESCORT_RECOVERY_CHUNK_TICKET = class_3230.method_20628("norsario_escort_recovery",
            UUID::compareTo, 120);
    private static final Map<UUID, Integer> PENDING_RESPAWN_SYNCS = new HashMap<>();
    private static final Map<UUID, ProcessedBlockBreak> PROCESSED_BLOCK_BREAKS = new HashMap<>();
    private static final Map<Integer, RaidResult> KNOWN_RAID_RESULTS = new HashMap<>();
    private static final List<PendingBlockPlacement> PENDING_BLOCK_PLACEMENTS = new ArrayList<>();
    private static final int GENERATED_SPAWNER_MIN_PLAYER_DISTANCE = 14;
    private static final List<PendingEscortWorldTransfer> PENDING_ESCORT_WORLD_TRANSFERS = new ArrayList<>();
    private static final List<PendingCompanionWorldTransfer> PENDING_COMPANION_WORLD_TRANSFERS = new ArrayList<>();
    private static final List<PendingGuardConversion> PENDING_GUARD_CONVERSIONS = new ArrayList<>();
    private static final Map<UUID, Map<UUID, TrackedCompanion>> TRACKED_COMPANIONS = new HashMap<>();
    private static final int BLOCK_PLACEMENT_SCAN_RADIUS = 2;
    private static final int BLOCK_PLACEMENT_RETRY_TICKS = 2;

    private enum RaidResult {
        WON,
        LOST
    }

    private record PendingBlockPlacement(UUID playerUuid, class_5321<class_1937> worldKey, class_2960 blockId,
            class_2338 clickedPos, class_2338 adjacentPos, Map<class_2338, class_2680> statesBeforePlacement,
            int retryTicks) {
        private PendingBlockPlacement retry() {
            return new PendingBlockPlacement(playerUuid, worldKey, blockId, clickedPos, adjacentPos,
                    statesBeforePlacement, retryTicks - 1);
        }
    }

    private record ProcessedBlockBreak(class_5321<class_1937> worldKey, class_2338 pos, long tick) {}

    private record TrackedCompanion(UUID companionUuid, class_5321<class_1937> worldKey, class_2338 lastKnownPos) {}

    private record PendingGuardConversion(class_5321<class_1937> worldKey, class_2338 pos, long expiresAt,
            class_2960 questId, class_2960 rumorId, boolean questStarted) {}

    private static final class PendingCompanionWorldTransfer {
        private final UUID playerUuid;
        private final UUID companionUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private final class_2338 lastKnownPos;
        private int attemptsRemaining;

        private PendingCompanionWorldTransfer(UUID playerUuid, UUID companionUuid, class_3218 origin,
                class_3218 destination, class_2338 lastKnownPos, int attemptsRemaining) {
            this.playerUuid = playerUuid;
            this.companionUuid = companionUuid;
            this.origin = origin;
            this.destination = destination;
            this.lastKnownPos = lastKnownPos;
            this.attemptsRemaining = attemptsRemaining;
        }
    }

    private static final class PendingEscortWorldTransfer {
        private final UUID playerUuid;
        private final UUID questGiverUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private int attemptsRemaining = 100;

        private PendingEscortWorldTransfer(UUID playerUuid, UUID questGiverUuid, class_3218 origin,
                class_3218 destination) {
            this.playerUuid = playerUuid;
            this.questGiverUuid = questGiverUuid;
            this.origin = origin;
            this.destination = destination;
        }
    }

    private QuestEvents() {}

    public static void register() {
        registerVillagerQuestRoll();
        registerGuardVillagerQuestRoll();
        registerQuestInteraction();
        registerThreatTargetProvocation();
        registerEscortCompanionCombatAssist();
        registerCompanionTracking();
        registerThreatTargetAggressionTracking();
        registerKillProgression();
        registerBlockBreakProgression();
        registerBlockPlaceProgression();
        registerReadBookProgression();
        registerQuestGiverDeathFail();

        registerQuestGiverPositionTracking();
        registerCollectItemObjectiveTracking();
        registerBringEntityObjectiveTracking();
        registerEscortObjectiveTracking();
        registerReachStructureObjectiveTracking();
        registerDimensionObjectiveTracking();
        registerDefendRaidObjectiveTracking();
        registerWaitTimeObjectiveTracking();
        registerPlayerCopy();
        registerPlayerWorldChangeSync();
        registerPendingEscortWorldTransfers();
        registerDelayedRespawnSync();
        registerJoinSync();
    }

    private static void registerVillagerQuestRoll() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!(entity instanceof class_1646 villager)) return;

            if (villager instanceof QuestGiver qg) {
                if (qg.norsario$isQuestRollDone()) return;

                qg.norsario$setQuestRollDone(true);

                // A villager that already has a quest is not rolled again.
                if (qg.norsario$hasQuest()) return;

                switch (QuestConfig.INSTANCE.chooseVillagerAssignment(world.method_8409())) {
                    case QUEST -> assignRandomQuest(villager, qg, world.method_8409());
                    case RUMOR -> assignRandomRumor(villager, qg);
                    default -> {
                    }
                }
            } else {
                Norsario.LOGGER.warn("Villager {} is not a QuestGiver. VillagerEntityMixin may not be applied.", villager.method_5667());
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerQuestInteraction() {
        UseEntityCallback.EVENT.addPhaseOrdering(GUARD_CONVERSION_CAPTURE_PHASE, Event.DEFAULT_PHASE);
        UseEntityCallback.EVENT.register(GUARD_CONVERSION_CAPTURE_PHASE, (player, world, hand, entity, hitResult) -> {
            if (world.method_8608()) return class_1269.field_5811;
            if (!(entity instanceof class_1646 villager)) return class_1269.field_5811;
            if (!(villager instanceof QuestGiver questGiver)) return class_1269.field_5811;
            if (!GuardVillagersCompat.isGuardConversionInteraction(player, hand, villager)) return class_1269.field_5811;

            rememberGuardConversion(world, villager, questGiver);
            return class_1269.field_5811;
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (entity instanceof class_1309 companionEntity && entity instanceof QuestCompanion companion && companion.norsario$isCompanion()) {
                if (world.method_8608()) return class_1269.field_21466;

                if (player instanceof class_3222 serverPlayer) {
                    if (QuestCompanionManager.isOwnedCompanion(serverPlayer, entity)) {
                        QuestDialogueNetworking.openCompanionDialogue(serverPlayer, companionEntity);
                        return class_1269.field_21466;
                    }
                    return class_1269.field_5811;
                }

                return class_1269.field_5811;
            }

            if (entity instanceof class_1309 threatEntity && entity instanceof QuestThreatTarget threatTarget) {
                if (threatTarget.norsario$getMercyQuestId() != null) {
                    if (world.method_8608()) return class_1269.field_21466;

                    if (player instanceof class_3222 serverPlayer) {
                        return openMercyQuestDialogue(serverPlayer, threatEntity, threatTarget)
                                ? class_1269.field_21466
                                : class_1269.field_5811;
                    }

                    return class_1269.field_5811;
                }

                if (threatTarget.norsario$isQuestThreatTarget()) {
                    if (world.method_8608()) return class_1269.field_21466;

                    if (player instanceof class_3222 serverPlayer) {
                        return openThreatTargetDialogue(serverPlayer, threatEntity, threatTarget)
                                ? class_1269.field_21466
                                : class_1269.field_5811;
                    }

                    return class_1269.field_5811;
                }
            }

            if (player.method_5715() && (entity instanceof class_1646 || GuardVillagersCompat.isGuardVillager(entity))) return class_1269.field_5811;

            if (entity instanceof class_1309 guardEntity && GuardVillagersCompat.isGuardVillager(entity)) {
                if (!GuardVillagersCompat.hasQuest(entity)) {
                    if (!GuardVillagersCompat.hasRumor(entity)) return class_1269.field_5811;

                    if (world.method_8608()) return class_1269.field_21466;
                    if (player instanceof class_3222 serverPlayer) {
                        openAssignedGuardVillagerRumor(serverPlayer, guardEntity);
                        return class_1269.field_21466;
                    }

                    return class_1269.field_5811;
                }

                if (world.method_8608()) return class_1269.field_21466;

                if (player instanceof class_3222 serverPlayer) {
                    return openGuardVillagerQuestDialogue(serverPlayer, guardEntity) ? class_1269.field_21466 : class_1269.field_5811;
                }

                return class_1269.field_5811;
            }

            if (!(entity instanceof class_1646 villager)) return class_1269.field_5811;

            if (GuardVillagersCompat.isGuardConversionInteraction(player, hand, villager)) {
                // Let Guard Villagers handle the conversion interaction.
                return class_1269.field_5811;
            }

            if (!(villager instanceof QuestGiver qg)) return class_1269.field_5811;

            // ------------------ Quest mode ------------------
            if (!qg.norsario$hasQuest()) {
                if (world.method_8608()) return class_1269.field_5811;

                if (player instanceof class_3222 serverPlayer && qg.norsario$hasRumor()) {
                    openAssignedRumor(serverPlayer, villager, qg);
                    return class_1269.field_21466;
                }

                return class_1269.field_5811;
            }

            if (world.method_8608()) return class_1269.field_21466;

            if (player instanceof class_3222 serverPlayer) {
                class_2960 questId = qg.norsario$getQuestId();
                if (questId == null) {
                    serverPlayer.method_7353(class_2561.method_43470("This villager has no valid quest id."), false);
                    return class_1269.field_21466;
                }

                QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
                if (quest == null) {
                    if (isTemporaryQuestBoardContract(questId)) {
                        qg.norsario$setQuestId(null);
                        qg.norsario$setQuestClaimed(false);
                        return class_1269.field_5811;
                    }

                    serverPlayer.method_7353(class_2561.method_43470("This villager has an invalid quest: " + questId), false);
                    return class_1269.field_21466;
                }

                QuestPlayer qp = (QuestPlayer) serverPlayer;
                PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(villager.method_5667());

                boolean existingProgressBelongsToDifferentFinishedQuest = prog != null
                        && !prog.getQuestId().equals(questId)
                        && (prog.isClaimed() || prog.isCompleted() || prog.isFailed());
                if (existingProgressBelongsToDifferentFinishedQuest) {
                    prog = null;
                }

                if (prog != null && prog.isFailed() && prog.getQuestId().equals(questId)) {
                    prog = null;
                }

                if (prog == null && !QuestAvailability.canSeeQuest(serverPlayer, quest)) {
                    villager.method_5992(serverPlayer, hand);
                    return class_1269.field_21466;
                }

                if (prog == null) {
                    QuestDialogueNetworking.openQuestOffer(serverPlayer, villager, quest);
                    return class_1269.field_21466;
                }

                updateQuestGiverPosition(serverPlayer, prog, villager);
                updateCollectItemObjectives(serverPlayer, quest, prog);

                // If the villager changed, the active quest should be turned in by the villager who originally gave it.
                if (!prog.getQuestGiverUuid().equals(villager.method_5667())) {
                    serverPlayer.method_7353(
                            class_2561.method_43470("You must return to the villager who gave you this quest."),
                            false
                    );

                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (!prog.getQuestId().equals(questId)) {
                    serverPlayer.method_7353(
                            class_2561.method_43470("This villager's quest changed and no longer matches your quest."),
                            false
                    );

                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                completeReturnToQuestGiverObjectives(prog, quest);
                prog.recomputeCompletion(quest);

                if (prog.isFailed()) {
                    QuestDialogueNetworking.openQuestFailed(serverPlayer, villager, quest);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (prog.isClaimed()) {
                    QuestDialogueNetworking.openQuestAlreadyClaimed(serverPlayer, villager, quest);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (!prog.isCompleted()) {
                    if (prog.isCurrentSequentialStageComplete(quest) && prog.hasNextSequentialStage(quest)) {
                        QuestDialogueNetworking.openQuestObjectiveAdvance(serverPlayer, villager, quest, prog);
                        QuestNetworking.syncQuestToClient(serverPlayer, prog);
                        return class_1269.field_21466;
                    }

                    QuestDialogueNetworking.openQuestInProgress(serverPlayer, villager, quest, prog);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (quest.hasThreatTarget()
                        && prog.isThreatTargetSpared()
                        && !quest.threatTargetForStage(prog.getCurrentObjectiveStage()).shouldGiveSpareRewardsFromGiver()) {
                    QuestDialogueNetworking.openQuestSpared(serverPlayer, villager, quest, prog);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                QuestDialogueNetworking.openQuestReward(serverPlayer, villager, quest, prog);
                QuestNetworking.syncQuestToClient(serverPlayer, prog);

                return class_1269.field_21466;
            }

            return class_1269.field_21466;
        });
    }

    private static void completeReturnToQuestGiverObjectives(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress == null || quest == null) return;
        if (progress.isClaimed() || progress.isFailed()) return;

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isReturnToQuestGiverObjective()) continue;
            if (!progress.isObjectiveActive(objective)) continue;

            int required = progress.getObjectiveRequiredAmount(objective);
            progress.setObjectiveProgress(objective.getId(), required, required);
        }
    }


    private static boolean openGuardVillagerQuestDialogue(class_3222 player, class_1309 guard) {
        class_2960 questId = GuardVillagersCompat.getQuestId(guard);
        if (questId == null) return false;

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null) {
            player.method_7353(class_2561.method_43470("This guard has an invalid quest: " + questId), false);
            return true;
        }

        QuestPlayer qp = (QuestPlayer) player;
        PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(guard.method_5667());

        boolean existingProgressBelongsToDifferentFinishedQuest = prog != null
                && !prog.getQuestId().equals(questId)
                && (prog.isClaimed() || prog.isCompleted() || prog.isFailed());
        if (existingProgressBelongsToDifferentFinishedQuest) {
            prog = null;
        }

        if (prog != null && prog.isFailed() && prog.getQuestId().equals(questId)) {
            prog = null;
        }

        if (prog == null && !QuestAvailability.canSeeQuest(player, quest)) return false;

        if (prog == null) {
            QuestDialogueNetworking.openMobQuestOffer(player, guard, quest, "");
            return true;
        }

        updateQuestGiverPosition(player, prog, guard);
        updateCollectItemObjectives(player, quest, prog);

        if (!prog.getQuestGiverUuid().equals(guard.method_5667())) {
            player.method_7353(class_2561.method_43470("You must return to the guard who gave you this quest."), false);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        if (!prog.getQuestId().equals(questId)) {
            player.method_7353(class_2561.method_43470("This guard's quest changed and no longer matches your quest."), false);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        completeReturnToQuestGiverObjectives(prog, quest);
        prog.recomputeCompletion(quest);

        if (prog.isFailed() || prog.isClaimed()) {
            QuestDialogueNetworking.openMobQuestAlreadyClaimed(player, guard, quest);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        if (!prog.isCompleted()) {
            QuestDialogueNetworking.openMobQuestInProgress(player, guard, quest, prog);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        QuestDialogueNetworking.openMobQuestReward(player, guard, quest, prog);
        QuestNetworking.syncQuestToClient(player, prog);
        return true;
    }

    private static boolean openThreatTargetDialogue(class_3222 player, class_1309 entity, QuestThreatTarget threatTarget) {
        if (!(player instanceof QuestPlayer qp)) return false;

        PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(threatTarget.norsario$getThreatQuestGiverUuid());
        if (prog == null || prog.isClaimed() || prog.isFailed()) return false;

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(prog.getQuestId());
        if (quest == null || !quest.hasThreatTarget()) return false;
        if (!quest.id().equals(threatTarget.norsario$getThreatQuestId())) return false;

        QuestThreatTargetData activeTargetData = findThreatTargetDataForEntity(quest, entity, prog.getCurrentObjectiveStage());
        if (activeTargetData == null || (!activeTargetData.isSpareEnabled() && !activeTargetData.hasDelivery())) return false;

        if (activeTargetData.isSpareEnabled()
                && !prog.isThreatTargetAttackTriggered()
                && !prog.isThreatTargetSpared()
                && !threatTarget.norsario$isThreatPacified()) {
            threatTarget.norsario$setThreatTarget(quest.id(), prog.getQuestGiverUuid(), true);

            if (entity instanceof class_1308 mob) {
                mob.method_5980(null);
                mob.method_5942().method_6340();
            }
        }

        prog.setThreatTargetUuid(entity.method_5667());
        prog.setThreatTargetPos(entity.method_24515());

        if (!activeTargetData.hasDelivery()
                && shouldCompleteTalkOnThreatInteraction(quest, prog, activeTargetData)) {
            completeTalkToEntityObjectives(prog, quest, entity);
        }

        QuestNetworking.syncQuestToClient(player, prog);
        QuestDialogueNetworking.openThreatTargetDialogue(player, entity, quest, prog);
        return true;
    }

}
