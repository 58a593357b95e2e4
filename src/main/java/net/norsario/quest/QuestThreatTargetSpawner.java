package net.norsario.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.norsario.Norsario;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1308;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_6872;
import net.minecraft.class_6880;
import net.minecraft.class_9259;
import net.minecraft.server.MinecraftServer;

/**
 * Prepares and places quest threat targets.
 */
public final class QuestThreatTargetSpawner {
    private static final int AMBUSH_FORCE_LOAD_TICKS = 20 * 30;
    private static final int STRUCTURE_LOCATE_CACHE_GRID_BLOCKS = 16;
    private static final int MAX_SYNC_STRUCTURE_LOCATE_RADIUS_BLOCKS = 128;
    private static final int DESTINATION_STRUCTURE_LOCATE_RADIUS_BLOCKS = 16;
    private static final int DESTINATION_STRUCTURE_LOCATE_SPACING_BLOCKS = 512;
    private static final int MAX_PROGRESSIVE_LOCATE_ORIGINS = 1024;
    private static final int MAX_STRUCTURE_START_CANDIDATE_CHECKS_PER_LOCATE = 16;
    private static final int MAX_RANDOM_SPREAD_REGION_CHECKS_PER_LOCATE = 64;
    private static final int MAX_PROGRESSIVE_CANDIDATE_REGION_CHECKS_PER_TICK = 64;
    private static final long PROGRESSIVE_CANDIDATE_REGION_BUDGET_NANOS = 20_000_000L;
    private static final int MAX_THREAT_SPAWN_CANDIDATES = 16;
    private static final int MAX_STRUCTURE_RESOLUTION_COLUMN_CHECKS = 192;
    private static final int MAX_BOUNDED_STRUCTURE_LOCATE_CACHE_ENTRIES = 4096;
    private static final int MAX_PROGRESSIVE_REGION_LOCATE_CACHE_ENTRIES = 16384;
    private static final int PROGRESSIVE_STRUCTURE_LOCATE_HEAVY_SCAN_MS = 150;
    private static final int PROGRESSIVE_STRUCTURE_LOCATE_HEAVY_COOLDOWN_TICKS = 100;
    private static final int PROGRESSIVE_DESTINATION_CHUNK_TIMEOUT_TICKS = 200;
    private static final class_3230<class_1923> PROGRESSIVE_DESTINATION_CHUNK_TICKET = class_3230.method_20628(
        "norsario_progressive_destination",
        Comparator.comparingLong(class_1923::method_8324),
        220
    );
    private static final Map<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> PENDING_AMBUSH_GLOW = new HashMap<>();
    private static final Map<StructureLocateCacheKey, Optional<class_2338>> STRUCTURE_LOCATE_CACHE = new HashMap<>();
    private static final Map<PredictedStructureCacheKey, Optional<class_2338>> PREDICTED_STRUCTURE_CACHE = new HashMap<>();
    private static final Map<BoundedStructureLocateCacheKey, Optional<LocatedStructure>> BOUNDED_STRUCTURE_LOCATE_CACHE =
        new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<BoundedStructureLocateCacheKey, Optional<LocatedStructure>> eldest) {
                return size() > MAX_BOUNDED_STRUCTURE_LOCATE_CACHE_ENTRIES;
            }
        };
    private static final Map<ProgressiveRegionLocateCacheKey, Optional<LocatedStructure>> PROGRESSIVE_REGION_LOCATE_CACHE =
        new LinkedHashMap<>(1024, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ProgressiveRegionLocateCacheKey, Optional<LocatedStructure>> eldest) {
                return size() > MAX_PROGRESSIVE_REGION_LOCATE_CACHE_ENTRIES;
            }
        };
    private static final Map<PendingThreatLocateKey, PendingThreatLocate> PENDING_THREAT_LOCATES = new LinkedHashMap<>();
    private static final Map<UUID, Integer> PENDING_RECONNECT_LOCATE_RESUMES = new HashMap<>();
    private static final class_2960 MINESHAFT_STRUCTURE_ID = class_2960.method_60655("minecraft", "mineshaft");
    private static final class_2960 MINESHAFT_MESA_STRUCTURE_ID = class_2960.method_60655("minecraft", "mineshaft_mesa");
    private static final List<class_2960> MINESHAFT_STRUCTURE_IDS = List.of(
        MINESHAFT_STRUCTURE_ID,
        MINESHAFT_MESA_STRUCTURE_ID
    );
    private static final class_2960 VILLAGES_STRUCTURE_ID = class_2960.method_60655("minecraft", "villages");
    private static final class_2960 RUINED_PORTALS_STRUCTURE_ID = class_2960.method_60655("minecraft", "ruined_portals");
    private static final List<class_2960> VILLAGE_STRUCTURE_IDS = List.of(
        class_2960.method_60655("minecraft", "village_desert"),
        class_2960.method_60655("minecraft", "village_plains"),
        class_2960.method_60655("minecraft", "village_savanna"),
        class_2960.method_60655("minecraft", "village_snowy"),
        class_2960.method_60655("minecraft", "village_taiga")
    );
    private static final List<class_2960> RUINED_PORTAL_STRUCTURE_IDS = List.of(
        class_2960.method_60655("minecraft", "ruined_portal"),
        class_2960.method_60655("minecraft", "ruined_portal_desert"),
        class_2960.method_60655("minecraft", "ruined_portal_jungle"),
        class_2960.method_60655("minecraft", "ruined_portal_swamp"),
        class_2960.method_60655("minecraft", "ruined_portal_mountain"),
        class_2960.method_60655("minecraft", "ruined_portal_ocean")
    );
    private static final Map<class_2960, class_2960> YUNGS_STRUCTURE_REPLACEMENTS = Map.ofEntries(
        Map.entry(class_2960.method_60655("minecraft", "fortress"), class_2960.method_60655("betterfortresses", "fortress")),
        Map.entry(class_2960.method_60655("minecraft", "desert_pyramid"), class_2960.method_60655("betterdeserttemples", "desert_temple")),
        Map.entry(class_2960.method_60655("minecraft", "jungle_pyramid"), class_2960.method_60655("betterjungletemples", "jungle_temple")),
        Map.entry(class_2960.method_60655("minecraft", "monument"), class_2960.method_60655("betteroceanmonuments", "ocean_monument")),
        Map.entry(class_2960.method_60655("minecraft", "stronghold"), class_2960.method_60655("betterstrongholds", "stronghold")),
        Map.entry(class_2960.method_60655("minecraft", "swamp_hut"), class_2960.method_60655("betterwitchhuts", "witch_hut")),
        Map.entry(MINESHAFT_STRUCTURE_ID, class_2960.method_60655("bettermineshafts", "better_mineshafts")),
        Map.entry(MINESHAFT_MESA_STRUCTURE_ID, class_2960.method_60655("bettermineshafts", "better_mineshafts"))
    );
    private static boolean ambushGlowTickerRegistered = false;
    private static boolean progressiveThreatLocateTickerRegistered = false;
    private static boolean progressiveThreatLocateLifecycleRegistered = false;
    private static int progressiveThreatLocateGlobalCooldownTicks = 0;

    private QuestThreatTargetSpawner() {
    }

    public static void replaceConvertedThreatTarget(class_3218 world, java.util.UUID previousUuid, class_1308 convertedMob) {
        if (world == null || previousUuid == null || convertedMob == null) {
            return;
        }

        java.util.UUID replacementUuid = convertedMob.method_5667();
        class_2338 replacementPos = convertedMob.method_24515();
        for (class_3222 player : world.method_8503().method_3760().method_14571()) {
            if (!(player instanceof QuestPlayer questPlayer)) {
                continue;
            }
            for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                if (progress != null && progress.replaceThreatTargetUuid(previousUuid, replacementUuid, replacementPos)) {
                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        }
    }

    public static void validateQuestStructures(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Set<class_2960> unavailable = new HashSet<>();
        for (QuestDefinition quest : QuestManager.INSTANCE.getAllQuests()) {
            Set<class_2960> structureIds = new HashSet<>();
            for (QuestObjective objective : quest.allObjectives()) {
                if (objective != null && objective.getStructureId() != null) {
                    structureIds.add(objective.getStructureId());
                }
            }
            for (QuestThreatTargetData target : quest.allThreatTargets()) {
                if (target != null && target.getStructureId() != null) {
                    structureIds.add(target.getStructureId());
                }
            }
            if (quest.structureSearchPolicy().fallbackStructureId() != null) {
                structureIds.add(quest.structureSearchPolicy().fallbackStructureId());
            }

            for (class_2960 structureId : structureIds) {
                boolean registered = false;
                for (class_3218 world : server.method_3738()) {
                    if (!getStructureEntries(world, structureId).isEmpty()) {
                        registered = true;
                        break;
                    }
                }
                if (!registered) {
                    unavailable.add(quest.id());
                    Norsario.LOGGER.error(
                        "Quest {} disabled from random offers: structure {} is not registered in any server world.",
                        quest.id(),
                        structureId
                    );
                }
            }
        }

        QuestManager.INSTANCE.setUnavailableStructureQuests(unavailable);
        Norsario.LOGGER.info("Quest structure validation complete: {} quest(s) unavailable.", unavailable.size());
    }

    public static boolean prepareThreatTarget(class_3222 player,
                                              class_3218 world,
                                              QuestDefinition quest,
                                              java.util.UUID questGiverUuid,
                                              PlayerQuestProgress progress,
                                              class_2338 fallbackPos,
                                              class_2338 playerPos) {
        if (world == null || quest == null || quest.threatTarget() == null || questGiverUuid == null || progress == null) {
            Norsario.LOGGER.warn(
                "Quest threat prepare aborted: world={}, quest={}, has_primary_threat={}, giver_uuid={}, progress={}.",
                world != null,
                quest == null ? null : quest.id(),
                quest != null && quest.threatTarget() != null,
                questGiverUuid,
                progress != null
            );
            return false;
        }

        List<QuestThreatTargetData> targetDatas = new ArrayList<>();
        for (QuestThreatTargetData targetData : quest.allThreatTargets()) {
            if (targetData != null && targetData.getStage() == progress.getCurrentObjectiveStage()) {
                targetDatas.add(targetData);
            }
        }
        if (targetDatas.isEmpty()) {
            Norsario.LOGGER.debug(
                "Quest threat prepare skipped for {}: no threat target for stage {}.",
                quest.id(),
                progress.getCurrentObjectiveStage()
            );
            return true;
        }

        QuestThreatTargetData primaryTargetData = targetDatas.get(0);
        class_2338 structureSearchOrigin = playerPos == null ? fallbackPos : playerPos;

        Norsario.LOGGER.debug(
            "Quest threat prepare start: quest={}, stage={}, targets={}, entity={}, structure={}, search_radius={}, spawn_on_accept={}, spawn_origin[player={},giver={},target={}], spawn_radius[min={},max={}], fallback_pos={}, player_pos={}, existing_target_pos={}, existing_target_uuids={}.",
            quest.id(),
            progress.getCurrentObjectiveStage(),
            targetDatas.size(),
            primaryTargetData.getEntityId(),
            primaryTargetData.getStructureId(),
            primaryTargetData.getSearchRadius(),
            primaryTargetData.shouldSpawnOnAccept(),
            primaryTargetData.shouldSpawnNearPlayer(),
            primaryTargetData.shouldSpawnNearQuestGiver(),
            primaryTargetData.shouldSpawnNearQuestTarget(),
            primaryTargetData.getSpawnMinRadius(),
            primaryTargetData.getSpawnMaxRadius(),
            fallbackPos,
            playerPos,
            progress.getThreatTargetPos(),
            progress.getThreatTargetUuids().size()
        );

        class_2338 targetPos = primaryTargetData.shouldSpawnNearPlayer()
            ? (playerPos == null ? fallbackPos : playerPos)
            : primaryTargetData.shouldSpawnNearQuestGiver()
                ? fallbackPos
                : primaryTargetData.shouldSpawnNearQuestTarget()
                    ? getQuestTargetSpawnOrigin(progress, fallbackPos, playerPos)
                    : !primaryTargetData.hasStructure()
                        ? playerPos == null ? fallbackPos : playerPos
                        : playerPos != null && isInsideStructure(world, primaryTargetData.getStructureId(), playerPos)
                            ? findLocalStructureAnchor(world, primaryTargetData.getStructureId(), playerPos)
                            : null;
        if (targetPos != null
            && primaryTargetData.hasStructure()
            && primaryTargetData.getMinStructureDistance() > 0
            && isWithinHorizontalDistance(targetPos, structureSearchOrigin, primaryTargetData.getMinStructureDistance())) {
            Norsario.LOGGER.debug(
                "Quest threat ignored local structure inside minimum distance: quest={}, structure={}, target_pos={}, origin={}, min_distance={}.",
                quest.id(),
                primaryTargetData.getStructureId(),
                targetPos,
                structureSearchOrigin,
                primaryTargetData.getMinStructureDistance()
            );
            targetPos = null;
        }
        if (targetPos == null && primaryTargetData.hasStructure()) {
            Norsario.LOGGER.debug(
                "Quest threat scheduling progressive locate: quest={}, structure={}, origin={}, radius={}, min_distance={}.",
                quest.id(),
                primaryTargetData.getStructureId(),
                structureSearchOrigin,
                primaryTargetData.getSearchRadius(),
                primaryTargetData.getMinStructureDistance()
            );
            return scheduleProgressiveThreatLocate(player, world, quest, questGiverUuid, progress, targetDatas, primaryTargetData, structureSearchOrigin);
        }
        if (targetPos == null) {
            targetPos = world.method_43126();
            Norsario.LOGGER.warn("Quest threat prepare using world spawn fallback: quest={}, target_pos={}.", quest.id(), targetPos);
        }

        progress.setThreatTargetPos(targetPos);
        cancelPendingThreatLocates(player.method_5667(), quest.id());
        forceAmbushArea(world, targetPos, AMBUSH_FORCE_LOAD_TICKS);
        Norsario.LOGGER.debug(
            "Quest threat prepared target position: quest={}, target_pos={}, spawn_on_accept={}.",
            quest.id(),
            targetPos,
            primaryTargetData.shouldSpawnOnAccept()
        );
        if (!primaryTargetData.shouldSpawnOnAccept()) {
            return true;
        }
        return spawnPreparedThreatTargets(world, quest, questGiverUuid, progress, targetDatas, targetPos);
    }

    private static class_2338 getQuestTargetSpawnOrigin(PlayerQuestProgress progress, class_2338 fallbackPos, class_2338 playerPos) {
        class_2338 targetPos = progress == null ? null : progress.getThreatTargetPos();
        if (targetPos == null) {
            return playerPos == null ? fallbackPos : playerPos;
        }
        if (playerPos == null) {
            return targetPos;
        }
        return new class_2338(targetPos.method_10263(), playerPos.method_10264(), targetPos.method_10260());
    }

    private record StructureLocateCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originGridX,
        int originGridZ,
        int searchRadiusChunks,
        boolean allowPredictedCandidate
    ) {
    }

    private record PredictedStructureCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originChunkX,
        int originChunkZ,
        int searchRadiusChunks
    ) {
    }

    private record BoundedStructureLocateCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originChunkX,
        int originChunkZ,
        int searchRadiusChunks
    ) {
    }

    private record LocatedStructure(class_2960 structureId, class_2338 pos) {
    }

    private record ProgressiveRegionLocateCacheKey(
        class_5321<class_1937> worldKey,
        long structureSeed,
        class_6872 placement,
        List<class_2960> structureGroup,
        int regionX,
        int regionZ
    ) {
    }

    private record ProgressiveCandidatePlacement(
        List<class_6880.class_6883<class_3195>> structureEntries,
        List<class_2960> structureGroup,
        class_6872 placement,
        int originRegionX,
        int originRegionZ,
        int radiusRegions
    ) {
    }

    private record CandidateRegion(int x, int z) {
    }

    private static final class ProgressivePlacementCursor {
        private final ProgressiveCandidatePlacement search;
        private int ring;
        private int perimeterIndex;
        private boolean exhausted;

        private ProgressivePlacementCursor(ProgressiveCandidatePlacement search) {
            this.search = search;
        }
    }

    private static final class ProgressiveDestinationCandidateBuilder {
        private final class_3218 world;
        private final class_2960 structureId;
        private final class_2338 origin;
        private final int searchRadiusBlocks;
        private final List<ProgressivePlacementCursor> placements;
        private final List<LocatedStructure> candidates = new ArrayList<>();
        private final List<LocatedStructure> stagedCandidates = new ArrayList<>();
        private final Set<Long> seenPositions = new HashSet<>();
        private int placementIndex;
        private int remainingPlacements;
        private int placementsLeftInRound;
        private long cachePositiveHits;
        private long cacheNegativeHits;
        private long cacheMisses;
        private long cacheEvictions;
        private long directCandidateNanos;

        private ProgressiveDestinationCandidateBuilder(
            class_3218 world,
            class_2960 structureId,
            class_2338 origin,
            int searchRadiusBlocks,
            List<ProgressiveCandidatePlacement> placements
        ) {
            this.world = world;
            this.structureId = structureId;
            this.origin = origin;
            this.searchRadiusBlocks = searchRadiusBlocks;
            this.placements = placements.stream().map(ProgressivePlacementCursor::new).toList();
            this.remainingPlacements = placements.size();
            this.placementsLeftInRound = placements.size();
        }
    }

    private record PendingThreatLocateKey(java.util.UUID playerUuid, class_2960 questId, java.util.UUID questGiverUuid) {
    }

    private static final class PendingThreatLocate {
        private final class_3222 player;
        private final QuestDefinition quest;
        private final java.util.UUID questGiverUuid;
        private final PlayerQuestProgress progress;
        private final List<QuestThreatTargetData> targetDatas;
        private class_2960 structureId;
        private final class_2338 fallbackPos;
        private List<class_2338> searchOrigins;
        private List<LocatedStructure> destinationCandidates;
        private ProgressiveDestinationCandidateBuilder destinationCandidateBuilder;
        private int maxRadiusBlocks;
        private final int minDistanceBlocks;
        private final boolean allowPredictedCandidate;
        private final Set<Long> rejectedCandidatePositions = new HashSet<>();
        private final Set<Long> seenLocatedPositions = new HashSet<>();
        private int rejectedCandidateCount;
        private int searchIndex;
        private LocatedStructure locatedCandidateAwaitingChunk;
        private CompletableFuture<class_9259<class_2791>> awaitingChunkFuture;
        private int awaitingChunkTicks;
        private int expansionCount;
        private boolean fallbackStructureTried;
        private class_2338 lastRejectedResolvedPos;

        private PendingThreatLocate(
            class_3222 player,
            QuestDefinition quest,
            java.util.UUID questGiverUuid,
            PlayerQuestProgress progress,
            List<QuestThreatTargetData> targetDatas,
            class_2960 structureId,
            class_2338 fallbackPos,
            List<class_2338> searchOrigins,
            ProgressiveDestinationCandidateBuilder destinationCandidateBuilder,
            int maxRadiusBlocks,
            int minDistanceBlocks,
            boolean allowPredictedCandidate
        ) {
            this.player = player;
            this.quest = quest;
            this.questGiverUuid = questGiverUuid;
            this.progress = progress;
            this.targetDatas = targetDatas;
            this.structureId = structureId;
            this.fallbackPos = fallbackPos;
            this.searchOrigins = searchOrigins;
            this.destinationCandidateBuilder = destinationCandidateBuilder;
            this.destinationCandidates = destinationCandidateBuilder == null
                ? List.of()
                : destinationCandidateBuilder.candidates;
            this.maxRadiusBlocks = maxRadiusBlocks;
            this.minDistanceBlocks = Math.max(0, minDistanceBlocks);
            this.allowPredictedCandidate = allowPredictedCandidate;
        }
    }

    private static final class PendingAmbushGlow {
        private int ticksLeft;

        private PendingAmbushGlow(int ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }

}
