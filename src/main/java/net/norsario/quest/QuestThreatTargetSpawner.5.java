package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9259;

public final class QuestThreatTargetSpawner {
    private record LocatedStructure(class_2960 structureId, class_2338 pos) {}

    private record PendingThreatLocateKey(UUID playerUuid, class_2960 questId, UUID questGiverUuid) {}

    private static final Map<PendingThreatLocateKey, PendingThreatLocate> PENDING_THREAT_LOCATES = new LinkedHashMap<>();
    private static final Map<UUID, Integer> PENDING_RECONNECT_LOCATE_RESUMES = new HashMap<>();
    private static boolean progressiveThreatLocateTickerRegistered = false;
    private static int progressiveThreatLocateGlobalCooldownTicks = 0;

    // Registers the server tick handler that advances pending structure locates, performing at most
    // one search step per tick across all pending entries.
    private static void ensureProgressiveThreatLocateTickerRegistered() {
        if (progressiveThreatLocateTickerRegistered) {
            return;
        }
        progressiveThreatLocateTickerRegistered = true;
        ensureProgressiveThreatLocateLifecycleRegistered();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_16043()) {
                PENDING_THREAT_LOCATES.clear();
                PENDING_RECONNECT_LOCATE_RESUMES.clear();
                progressiveThreatLocateGlobalCooldownTicks = 0;
                return;
            }
            if (!PENDING_RECONNECT_LOCATE_RESUMES.isEmpty()) {
                Iterator<Map.Entry<UUID, Integer>> resumeIterator = PENDING_RECONNECT_LOCATE_RESUMES.entrySet().iterator();
                while (resumeIterator.hasNext()) {
                    Map.Entry<UUID, Integer> entry = resumeIterator.next();
                    int ticksLeft = entry.getValue() - 1;
                    if (ticksLeft > 0) {
                        entry.setValue(ticksLeft);
                        continue;
                    }
                    class_3222 reconnectingPlayer = server.method_3760().method_14602(entry.getKey());
                    if (reconnectingPlayer != null && !reconnectingPlayer.method_14239()) {
                        resumeProgressiveStructureLocates(reconnectingPlayer);
                    }
                    resumeIterator.remove();
                }
            }
            if (PENDING_THREAT_LOCATES.isEmpty()) {
                return;
            }
            if (progressiveThreatLocateGlobalCooldownTicks > 0) {
                progressiveThreatLocateGlobalCooldownTicks--;
                return;
            }

            boolean searchedThisTick = false;
            for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : new ArrayList<>(PENDING_THREAT_LOCATES.entrySet())) {
                PendingThreatLocateKey key = entry.getKey();
                PendingThreatLocate pending = entry.getValue();
                if (pending.player == null || pending.player.method_14239()
                    || pending.progress.isFailed() || pending.progress.isClaimed() || pending.progress.isCompleted()) {
                    PENDING_THREAT_LOCATES.remove(key, pending);
                    continue;
                }

                class_3218 world = pending.player.method_51469();
                LocatedStructure located = null;
                class_2791 completedChunk = null;
                boolean resumedFromChunkLoad = false;
                if (pending.destinationCandidateBuilder != null
                    && pending.locatedCandidateAwaitingChunk == null
                    && pending.searchIndex >= pending.destinationCandidates.size()) {
                    if (searchedThisTick) {
                        continue;
                    }
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    if (pending.searchIndex > 0) {
                        pending.destinationCandidates.clear();
                        pending.searchIndex = 0;
                    }
                    if (advanceProgressiveDestinationCandidates(pending.destinationCandidateBuilder)) {
                        logProgressiveRegionCacheStats(pending, "candidate_scan_complete");
                        pending.destinationCandidateBuilder = null;
                        Norsario.LOGGER.debug(
                            "Quest progressive locate candidate build COMPLETE: quest={}, candidates={}.",
                            pending.quest.id(),
                            pending.destinationCandidates.size()
                        );
                    }
                    continue;
                }
                if (pending.locatedCandidateAwaitingChunk != null) {
                    if (searchedThisTick) {
                        continue;
                    }
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    LocatedStructure waitingCandidate = pending.locatedCandidateAwaitingChunk;
                    class_2806 awaitedStatus = class_2806.field_12803;
                    if (pending.awaitingChunkFuture == null) {
                        holdProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.awaitingChunkFuture = requestProgressiveChunkLoad(world, waitingCandidate.pos(), awaitedStatus);
                    }
                    if (!pending.awaitingChunkFuture.isDone()) {
                        pending.awaitingChunkTicks++;
                        if (pending.awaitingChunkTicks >= 200) {
                            releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                            pending.locatedCandidateAwaitingChunk = null;
                            pending.awaitingChunkFuture = null;
                            pending.awaitingChunkTicks = 0;
                            rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                            Norsario.LOGGER.warn(
                                "Quest progressive locate destination chunk timed out: quest={}, structure={}, pos={}, status={}.",
                                pending.quest.id(),
                                waitingCandidate.structureId(),
                                waitingCandidate.pos(),
                                awaitedStatus
                            );
                        }
                        continue;
                    }
                    if (pending.awaitingChunkFuture.isCompletedExceptionally()) {
                        releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.locatedCandidateAwaitingChunk = null;
                        pending.awaitingChunkFuture = null;
                        pending.awaitingChunkTicks = 0;
                        rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                        Norsario.LOGGER.warn(
                            "Quest progressive locate destination chunk failed: quest={}, structure={}, pos={}, status={}.",
                            pending.quest.id(),
                            waitingCandidate.structureId(),
                            waitingCandidate.pos(),
                            awaitedStatus
                        );
                        continue;
                    }

                    class_9259<class_2791> optionalChunk = pending.awaitingChunkFuture.getNow(null);
                    completedChunk = optionalChunk == null ? null : optionalChunk.method_57130(null);
                    if (completedChunk == null) {
                        releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.locatedCandidateAwaitingChunk = null;
                        pending.awaitingChunkFuture = null;
                        pending.awaitingChunkTicks = 0;
                        rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                        Norsario.LOGGER.warn(
                            "Quest {} progressive locate FULL chunk unavailable for {} at {}; candidate rejected.",
                            pending.quest.id(),
                            waitingCandidate.structureId(),
                            waitingCandidate.pos()
                        );
                        continue;
                    }

                    releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                    pending.awaitingChunkFuture = null;
                    located = waitingCandidate;
                    pending.locatedCandidateAwaitingChunk = null;
                    pending.awaitingChunkTicks = 0;
                    resumedFromChunkLoad = true;
                    Norsario.LOGGER.info(
                        "Quest {} progressive locate FULL chunk ready for {} at {}.",
                        pending.quest.id(),
                        waitingCandidate.structureId(),
                        waitingCandidate.pos()
                    );
                }

                if (located == null && searchedThisTick) {
                    continue;
                }
                QuestThreatTargetData primaryTargetData = pending.targetDatas.isEmpty() ? null : pending.targetDatas.get(0);
                int totalSearchSteps = pending.destinationCandidates.size() + pending.searchOrigins.size();
                if (located == null) {
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    if (pending.searchIndex >= pending.destinationCandidates.size() && pending.destinationCandidateBuilder != null) {
                        continue;
                    }
                    if (pending.searchIndex >= totalSearchSteps) {
                        handleExhaustedStructureLocate(key, pending, world);
                        continue;
                    }
                    long startedAt = System.currentTimeMillis();
                    if (pending.searchIndex < pending.destinationCandidates.size()) {
                        LocatedStructure candidate = pending.destinationCandidates.get(pending.searchIndex++);
                        located = candidate;
                    } else {
                        int originIndex = pending.searchIndex++ - pending.destinationCandidates.size();
                        class_2338 searchOrigin = pending.searchOrigins.get(originIndex);
                        located = locateStructureVanillaBounded(world, pending.structureId, searchOrigin, 16);
                    }
                    long elapsed = System.currentTimeMillis() - startedAt;
                    if (elapsed >= 150L) {
                        progressiveThreatLocateGlobalCooldownTicks = progressiveLocateCooldownTicks(elapsed);
                        Norsario.LOGGER.warn(
                            "Quest progressive locate heavy fallback scan: quest={}, elapsed_ms={}, cooldown_ticks={}.",
                            pending.quest.id(),
                            elapsed,
                            progressiveThreatLocateGlobalCooldownTicks
                        );
                    }
                }

                if (located == null
                    || !isWithinHorizontalDistance(located.pos(), pending.fallbackPos, pending.maxRadiusBlocks)
                    || (pending.minDistanceBlocks > 0
                        && isWithinHorizontalDistance(located.pos(), pending.fallbackPos, pending.minDistanceBlocks))
                    || (!resumedFromChunkLoad && !pending.seenLocatedPositions.add(located.pos().method_10063()))
                    || pending.rejectedCandidatePositions.contains(located.pos().method_10063())) {
                    continue;
                }
                if (!resumedFromChunkLoad && !canResolveDestinationFromStructureMetadata(pending)) {
                    pending.locatedCandidateAwaitingChunk = located;
                    holdProgressiveDestinationChunk(world, located.pos());
                    pending.awaitingChunkFuture = requestProgressiveChunkLoad(world, located.pos(), class_2806.field_12803);
                    pending.awaitingChunkTicks = 0;
                    continue;
                }
                boolean metadataOnly = canResolveDestinationFromStructureMetadata(pending);
                long resolveStartedAt = System.currentTimeMillis();
                Norsario.LOGGER.debug(
                    "Quest progressive locate resolution START: quest={}, structure={}, located_pos={}, target_mode={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    metadataOnly ? "destination" : "spawn_target"
                );
                class_2338 targetPos = !metadataOnly && primaryTargetData == null
                    ? resolveConfirmedStructureDestinationPos(world, located.structureId(), located.pos())
                    : resolveStructureMetadataDestinationPos(world, located.structureId(), located.pos());
                Norsario.LOGGER.debug(
                    "Quest progressive locate resolution END: quest={}, structure={}, located_pos={}, resolved_pos={}, elapsed_ms={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    targetPos,
                    System.currentTimeMillis() - resolveStartedAt
                );
                if (targetPos == null
                    || (!metadataOnly && primaryTargetData == null
                        && !isConfirmedStructureTarget(world, located.structureId(), targetPos))) {
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                pending.progress.setThreatTargetPos(targetPos);
                if (primaryTargetData == null) {
                    setActiveReachStructureTargetPos(pending.progress, pending.quest, targetPos);
                }
                QuestEvents.prepareBreakBlockObjectives(
                    pending.player,
                    pending.quest,
                    pending.progress,
                    targetPos,
                    targetPos.method_10264()
                );
                for (QuestObjective objective : pending.quest.allObjectives()) {
                    if (objective != null
                        && objective.isGeneratedBlockObjective()
                        && pending.progress.isObjectiveActive(objective)) {
                        class_2338 generatedTarget = pending.progress.getObjectiveTargetPos(objective.getId());
                        if (generatedTarget != null) {
                            targetPos = generatedTarget;
                            pending.progress.setThreatTargetPos(generatedTarget);
                            break;
                        }
                    }
                }
                boolean chestRequired = QuestItemChestSpawner.hasUnpreparedActiveChestItemObjective(pending.quest, pending.progress);
                QuestItemChestSpawner.prepareQuestItemChestAtConfirmedTarget(
                    pending.player,
                    pending.progress.getQuestGiverPos() == null ? pending.fallbackPos : pending.progress.getQuestGiverPos(),
                    pending.quest,
                    pending.progress,
                    completedChunk
                );
                if (pending.progress.getQuestItemChestPos() != null) {
                    targetPos = pending.progress.getQuestItemChestPos();
                    pending.progress.setThreatTargetPos(targetPos);
                } else if (chestRequired) {
                    pending.progress.setThreatTargetPos(null);
                    Norsario.LOGGER.warn(
                        "Quest progressive locate candidate rejected: quest={}, reason=required_container_not_placed, structure={}, located_pos={}, resolved_pos={}; search will continue.",
                        pending.quest.id(),
                        located.structureId(),
                        located.pos(),
                        targetPos
                    );
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                if (!metadataOnly) {
                    forceAmbushArea(world, targetPos, 600);
                }
                class_2960 activeStructureId = located.structureId();
                boolean spawned = primaryTargetData == null || !primaryTargetData.shouldSpawnOnAccept() || spawnPreparedThreatTargets(
                    world,
                    pending.quest,
                    pending.questGiverUuid,
                    pending.progress,
                    pending.targetDatas.stream()
                        .map(target -> target.getStructureId() == null || target.getStructureId().equals(activeStructureId)
                            ? target
                            : target.withStructure(activeStructureId))
                        .toList(),
                    targetPos
                );
                if (!spawned) {
                    Norsario.LOGGER.warn(
                        "Quest progressive locate candidate rejected: quest={}, reason=target_spawn_failed, structure={}, located_pos={}, resolved_pos={}; search will continue.",
                        pending.quest.id(),
                        located.structureId(),
                        located.pos(),
                        targetPos
                    );
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                QuestNetworking.syncQuestToClient(pending.player, pending.progress);
                logProgressiveRegionCacheStats(pending, "accepted");
                Norsario.LOGGER.debug(
                    "Quest progressive locate ACCEPTED: quest={}, structure={}, located_pos={}, target_pos={}, distance={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    targetPos,
                    Math.round(Math.sqrt(located.pos().method_40081(
                        pending.fallbackPos.method_10263(),
                        located.pos().method_10264(),
                        pending.fallbackPos.method_10260()
                    )))
                );
                PENDING_THREAT_LOCATES.remove(key, pending);
            }
        });
    }

    // 20 ticks of global cooldown per started 150 ms of scan time, capped at 100 ticks.
    private static int progressiveLocateCooldownTicks(long elapsedMs) {
        long multiples = Math.max(1L, (elapsedMs + 150L - 1L) / 150L);
        return (int) Math.min(100L, multiples * 20L);
    }

    // Moves the entry to the end of the insertion order so pending locates are served round-robin.
    private static void rotatePendingLocate(PendingThreatLocateKey key, PendingThreatLocate pending) {
        if (PENDING_THREAT_LOCATES.remove(key, pending)) {
            PENDING_THREAT_LOCATES.put(key, pending);
        }
    }

    private static boolean canResolveDestinationFromStructureMetadata(PendingThreatLocate pending) {
        if (pending == null || !pending.targetDatas.isEmpty()) {
            return false;
        }
        for (QuestObjective objective : pending.quest.allObjectives()) {
            if (objective != null && pending.progress.isObjectiveActive(objective) && objective.isEscortEntityObjective()) {
                return false;
            }
        }
        if (QuestItemChestSpawner.hasUnpreparedActiveChestItemObjective(pending.quest, pending.progress)) {
            return false;
        }
        for (QuestObjective objective : pending.quest.allObjectives()) {
            if (objective != null && pending.progress.isObjectiveActive(objective) && objective.isGeneratedBlockObjective()) {
                return false;
            }
        }
        return true;
    }

    private static void handleExhaustedStructureLocate(
        PendingThreatLocateKey key,
        PendingThreatLocate pending,
        class_3218 world
    ) {
        QuestStructureSearchPolicy policy = pending.quest.structureSearchPolicy();
        if (!pending.fallbackStructureTried && policy.fallbackStructureId() != null
            && !policy.fallbackStructureId().equals(pending.structureId)
            && !getStructureEntries(world, policy.fallbackStructureId()).isEmpty()) {
            class_2960 previousStructureId = pending.structureId;
            pending.fallbackStructureTried = true;
            restartPendingLocate(pending, world, policy.fallbackStructureId(), pending.maxRadiusBlocks);
            Norsario.LOGGER.debug(
                "Quest structure search switched to fallback: quest={}, previous_structure={}, fallback_structure={}, radius={}.",
                pending.quest.id(),
                previousStructureId,
                policy.fallbackStructureId(),
                pending.maxRadiusBlocks
            );
            return;
        }

        int nextRadius = policy.nextRadius(pending.maxRadiusBlocks, pending.expansionCount);
        if (nextRadius > pending.maxRadiusBlocks) {
            pending.expansionCount++;
            restartPendingLocate(pending, world, pending.structureId, nextRadius);
            return;
        }

        QuestThreatTargetData primary = pending.targetDatas.isEmpty() ? null : pending.targetDatas.get(0);
        class_2338 fallbackTarget = policy.mode() == QuestStructureSearchPolicy.Mode.SPAWN_NEAR_STRUCTURE
            ? pending.lastRejectedResolvedPos
            : policy.mode() == QuestStructureSearchPolicy.Mode.SPAWN_NEAR_ORIGIN
                ? findUsableSurfacePosLoadedOnly(world, pending.fallbackPos)
                : null;
        if (primary != null && fallbackTarget != null) {
            List<QuestThreatTargetData> targets = pending.targetDatas.stream()
                .map(target -> target.withStructure(null))
                .toList();
            pending.progress.setThreatTargetPos(fallbackTarget);
            if (spawnPreparedThreatTargets(world, pending.quest, pending.questGiverUuid, pending.progress, targets, fallbackTarget)) {
                pending.progress.clearStructureLocateFailure();
                pending.player.method_7353(
                    class_2561.method_43470("The target could not be placed in the requested structure and was moved to a safe fallback location."),
                    false
                );
                QuestNetworking.syncQuestToClient(pending.player, pending.progress);
                PENDING_THREAT_LOCATES.remove(key, pending);
                return;
            }
        }
        PENDING_THREAT_LOCATES.remove(key, pending);
        markStructureLocateFailed(pending.player, pending.progress, pending.structureId, pending.maxRadiusBlocks, "not_found_in_radius");
    }

    private static void restartPendingLocate(
        PendingThreatLocate pending,
        class_3218 world,
        class_2960 structureId,
        int radius
    ) {
        boolean structureChanged = !Objects.equals(pending.structureId, structureId);
        pending.structureId = structureId;
        pending.maxRadiusBlocks = Math.max(128, radius);
        pending.destinationCandidateBuilder = createProgressiveDestinationCandidateBuilder(
            world,
            structureId,
            pending.fallbackPos,
            pending.maxRadiusBlocks
        );
        pending.destinationCandidates = pending.destinationCandidateBuilder == null
            ? List.of()
            : pending.destinationCandidateBuilder.candidates;
        pending.searchOrigins = hasOnlyPredictableRandomSpreadPlacements(world, structureId)
            ? List.of()
            : buildProgressiveLocateOrigins(pending.fallbackPos, pending.maxRadiusBlocks, 512);
        pending.searchIndex = 0;
        pending.seenLocatedPositions.clear();
        if (structureChanged) {
            pending.rejectedCandidatePositions.clear();
            pending.rejectedCandidateCount = 0;
        }
        pending.locatedCandidateAwaitingChunk = null;
        pending.awaitingChunkFuture = null;
        pending.awaitingChunkTicks = 0;
        pending.progress.setStructureLocateSearching(structureId, pending.maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(pending.player, pending.progress);
    }
}
