package net.norsario.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.norsario.Norsario;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5321;

/**
 * Spawns quest ambushes, schedules their glow effect, and queues progressive searches for quest
 * structure destinations.
 */
public final class QuestThreatTargetSpawner {
    private static final Map<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> PENDING_AMBUSH_GLOW = new HashMap<>();
    private static final Map<PendingThreatLocateKey, PendingThreatLocate> PENDING_THREAT_LOCATES = new LinkedHashMap<>();

    private record PendingThreatLocateKey(UUID playerUuid, class_2960 questId, UUID questGiverUuid) {}

    private static final class PendingAmbushGlow {
        private int ticksLeft;

        private PendingAmbushGlow(int ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }

    public static int spawnQuestAmbush(
            class_3218 world,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 entityId,
            String customName,
            int count,
            class_2338 origin,
            class_1309 target,
            UUID ownerPlayerUuid,
            double maxHealth,
            Map<String, QuestItemStackData> equipment,
            class_2960 mountEntityId,
            String mountName,
            double mountMaxHealth,
            Map<String, QuestItemStackData> mountEquipment
    ) {
        if (world == null || quest == null || questGiverUuid == null || progress == null || entityId == null || count <= 0 || origin == null) {
            return 0;
        }

        int spawned = 0;
        int attempts = 0;
        int maxAttempts = Math.max(count * 24, count);
        List<class_2338> validCaveSpawnPositions = new ArrayList<>();
        forceAmbushArea(world, origin, 600);

        while (spawned < count && attempts < maxAttempts) {
            class_1297 entity = createEntity(world, entityId);
            if (!(entity instanceof class_1308 mob)) {
                attempts++;
                continue;
            }

            class_2338 spawnPos = findQuestAmbushSpawnPos(world, origin, attempts, validCaveSpawnPositions);
            forceAmbushArea(world, spawnPos, 600);
            mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
            mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
            applyMobStats(world, mob, maxHealth, equipment);
            QuestEntityNames.setConfiguredQuestName(mob, customName);
            mob.method_5971();

            class_1308 mount = null;
            if (mountEntityId != null) {
                class_1297 mountEntity = createEntity(world, mountEntityId);
                if (mountEntity instanceof class_1308 createdMount) {
                    mount = createdMount;
                    int mountYOffset = net.minecraft.class_2960.method_60655("minecraft", "ghast").equals(mountEntityId) ? 8
                            : net.minecraft.class_2960.method_60655("minecraft", "phantom").equals(mountEntityId) ? 5 : 0;
                    mount.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264() + mountYOffset, spawnPos.method_10260() + 0.5D, mob.method_36454(), 0.0F);
                    mount.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
                    applyMobStats(world, mount, mountMaxHealth, mountEquipment);
                    QuestEntityNames.setConfiguredQuestName(mount, mountName);
                    mount.method_5971();
                }
            }

            if (mob instanceof QuestThreatTarget threatTarget) {
                threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, false);
                threatTarget.norsario$setAmbushSpawned(true);
                threatTarget.norsario$setAmbushTargetUuid(target == null ? null : target.method_5667());
                threatTarget.norsario$setAmbushOwnerPlayerUuid(ownerPlayerUuid);
            }

            boolean mountSpawned = mount == null || world.method_8649(mount);
            if (mountSpawned && world.method_8649(mob)) {
                if (mount != null) {
                    mob.method_5873(mount, true);
                    if (target != null && target.method_5805()) mount.method_5980(target);
                }

                progress.addThreatTargetUuid(mob.method_5667());
                if (target != null && target.method_5805()) {
                    mob.method_5980(target);
                }
                scheduleAmbushGlow(world, mob.method_5667(), 600);
                spawned++;
            }
            attempts++;
        }

        return spawned;
    }

    private static void scheduleAmbushGlow(class_3218 world, UUID entityUuid, int delayTicks) {
        if (world == null || entityUuid == null || delayTicks <= 0) return;
        ensureAmbushGlowTickerRegistered();
        Map<UUID, PendingAmbushGlow> pendingGlow = PENDING_AMBUSH_GLOW.computeIfAbsent(world.method_27983(), key -> new HashMap<>());
        pendingGlow.put(entityUuid, new PendingAmbushGlow(delayTicks));
    }

    private static boolean scheduleProgressiveThreatLocate(
            net.minecraft.class_3222 player,
            class_3218 world,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            List<QuestThreatTargetData> targetDatas,
            QuestThreatTargetData primaryTargetData,
            class_2338 fallbackPos
    ) {
        if (player == null || world == null || quest == null || questGiverUuid == null || progress == null || targetDatas == null || targetDatas.isEmpty() || primaryTargetData == null || !primaryTargetData.hasStructure()) {
            return false;
        }

        if (getStructureEntries(world, primaryTargetData.getStructureId()).isEmpty()) {
            Norsario.LOGGER.error(
                    "Quest threat locate rejected before search: quest={}, structure={} is not registered in world={}.",
                    quest.id(),
                    primaryTargetData.getStructureId(),
                    world.method_27983().method_29177()
            );
            markStructureLocateFailed(player, progress, primaryTargetData.getStructureId(), 0, "unregistered_structure");
            return true;
        }

        ensureProgressiveThreatLocateTickerRegistered();
        class_2338 origin = fallbackPos == null ? world.method_43126() : fallbackPos;
        int maxRadiusBlocks = Math.max(128, primaryTargetData.getSearchRadius());
        ProgressiveDestinationCandidateBuilder candidateBuilder = createProgressiveDestinationCandidateBuilder(
                world,
                primaryTargetData.getStructureId(),
                origin,
                maxRadiusBlocks
        );
        long originBuildStartedAt = System.currentTimeMillis();
        Norsario.LOGGER.debug(
                "Quest progressive locate origin build START: quest={}, radius={}, spacing={}.",
                quest.id(),
                maxRadiusBlocks,
                512
        );
        boolean predictablePlacement = hasOnlyPredictableRandomSpreadPlacements(world, primaryTargetData.getStructureId());
        List<class_2338> searchOrigins = predictablePlacement
                ? List.of()
                : buildProgressiveLocateOrigins(
                        origin,
                        maxRadiusBlocks,
                        512
                );
        Norsario.LOGGER.debug(
                "Quest progressive locate origin build END: quest={}, origins={}, elapsed_ms={}.",
                quest.id(),
                searchOrigins.size(),
                System.currentTimeMillis() - originBuildStartedAt
        );
        if (!predictablePlacement && candidateBuilder == null && searchOrigins.isEmpty()) {
            return false;
        }

        UUID playerUuid = player.method_5667();
        cancelPendingThreatLocates(playerUuid, quest.id());
        PendingThreatLocateKey key = new PendingThreatLocateKey(playerUuid, quest.id(), questGiverUuid);
        PendingThreatLocate pending = new PendingThreatLocate(
                player,
                quest,
                questGiverUuid,
                progress,
                List.copyOf(targetDatas),
                primaryTargetData.getStructureId(),
                origin,
                searchOrigins,
                candidateBuilder,
                maxRadiusBlocks,
                primaryTargetData.getMinStructureDistance(),
                true
        );
        PENDING_THREAT_LOCATES.put(key, pending);
        progress.setStructureLocateSearching(primaryTargetData.getStructureId(), maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(player, progress);
        Norsario.LOGGER.debug(
                "Quest progressive locate QUEUED: quest={}, candidate_build_pending={}, origins={}.",
                quest.id(),
                candidateBuilder != null,
                searchOrigins.size()
        );
        return true;
    }

    public static boolean startProgressiveStructureDestinationLocate(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius
    ) {
        return startProgressiveStructureDestinationLocateInternal(player, quest, questGiverUuid, progress, structureId, origin, searchRadius, 0);
    }

    private static boolean isFlyingThreat(class_2960 entityId) {
        return net.minecraft.class_2960.method_60655("minecraft", "ghast").equals(entityId)
                || net.minecraft.class_2960.method_60655("minecraft", "phantom").equals(entityId);
    }

    private static boolean startProgressiveStructureDestinationLocateInternal(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius,
            int minStructureDistance
    ) {
        if (player == null || quest == null || questGiverUuid == null || progress == null || structureId == null) return false;
        class_3218 world = player.method_51469();
        if (getStructureEntries(world, structureId).isEmpty()) {
            Norsario.LOGGER.error(
                    "Quest destination locate rejected before search: quest={}, structure={} is not registered in world={}.",
                    quest.id(),
                    structureId,
                    world.method_27983().method_29177()
            );
            markStructureLocateFailed(player, progress, structureId, 0, "unregistered_structure");
            return true;
        }
        ensureProgressiveThreatLocateTickerRegistered();
        class_2338 safeOrigin = origin == null ? player.method_24515() : origin;
        int maxRadiusBlocks = Math.max(128, searchRadius);
        ProgressiveDestinationCandidateBuilder candidateBuilder = createProgressiveDestinationCandidateBuilder(world, structureId, safeOrigin, maxRadiusBlocks);
        boolean predictablePlacement = hasOnlyPredictableRandomSpreadPlacements(world, structureId);
        List<class_2338> searchOrigins = predictablePlacement ? List.of() : buildProgressiveLocateOrigins(safeOrigin, maxRadiusBlocks, 512);
        if (!predictablePlacement && candidateBuilder == null && searchOrigins.isEmpty()) return false;
        UUID playerUuid = player.method_5667();
        if (hasPendingStructureDestinationLocate(playerUuid, quest.id(), structureId)) {
            return true;
        }
        cancelPendingThreatLocates(playerUuid, quest.id());
        PendingThreatLocateKey key = new PendingThreatLocateKey(playerUuid, quest.id(), questGiverUuid);
        PENDING_THREAT_LOCATES.put(key, new PendingThreatLocate(player, quest, questGiverUuid, progress, List.of(), structureId, safeOrigin, searchOrigins, candidateBuilder, maxRadiusBlocks, Math.max(0, minStructureDistance), true));
        progress.setStructureLocateSearching(structureId, maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(player, progress);
        Norsario.LOGGER.debug(
                "Quest progressive locate QUEUED: quest={}, candidate_build_pending={}, origins={}.",
                quest.id(),
                candidateBuilder != null,
                searchOrigins.size()
        );
        return true;
    }

    public static boolean startProgressiveStructureDestinationLocate(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius,
            int minStructureDistance
    ) {
        return startProgressiveStructureDestinationLocateInternal(player, quest, questGiverUuid, progress, structureId, origin, searchRadius, minStructureDistance);
    }

    private static boolean hasPendingStructureDestinationLocate(UUID playerUuid, class_2960 questId, class_2960 structureId) {
        if (playerUuid == null || questId == null || structureId == null || PENDING_THREAT_LOCATES.isEmpty()) {
            return false;
        }

        for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : PENDING_THREAT_LOCATES.entrySet()) {
            PendingThreatLocateKey key = entry.getKey();
            PendingThreatLocate pending = entry.getValue();
            if (playerUuid.equals(key.playerUuid())
                    && questId.equals(key.questId())
                    && pending.targetDatas.isEmpty()
                    && structureId.equals(pending.structureId)) {
                return true;
            }
        }
        return false;
    }

    private static void cancelPendingThreatLocates(UUID playerUuid, class_2960 questId) {
        if (playerUuid == null || questId == null || PENDING_THREAT_LOCATES.isEmpty()) return;
        PENDING_THREAT_LOCATES.entrySet().removeIf(entry -> playerUuid.equals(entry.getKey().playerUuid()) && questId.equals(entry.getKey().questId()));
    }

    private static List<class_2338> buildProgressiveLocateOrigins(class_2338 origin, int maxRadiusBlocks) {
        return buildProgressiveLocateOrigins(origin, maxRadiusBlocks, 128);
    }

    private static List<class_2338> buildProgressiveLocateOrigins(class_2338 origin, int maxRadiusBlocks, int spacingBlocks) {
        List<class_2338> origins = new ArrayList<>();
        if (origin == null) {
            return origins;
        }

        origins.add(origin);
        int spacing = Math.max(16, spacingBlocks);
        int radiusWithValidationMargin = Math.max(1, maxRadiusBlocks + 128);
        // Widen the spacing so the origin grid stays within the search budget.
        int minimumSpacingForBudget = class_3532.method_15384(
                radiusWithValidationMargin * Math.sqrt(0.0030679615757712823)
        );
        spacing = Math.max(spacing, class_3532.method_15386(minimumSpacingForBudget / 16.0F) * 16);
        int maxGridRadius = class_3532.method_15386((float) maxRadiusBlocks / spacing);

        for (int ring = 1; ring <= maxGridRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                addProgressiveLocateOrigin(origins, origin, dx, -ring, spacing, maxRadiusBlocks);
                addProgressiveLocateOrigin(origins, origin, dx, ring, spacing, maxRadiusBlocks);
            }
            for (int dz = -ring + 1; dz <= ring - 1; dz++) {
                addProgressiveLocateOrigin(origins, origin, -ring, dz, spacing, maxRadiusBlocks);
                addProgressiveLocateOrigin(origins, origin, ring, dz, spacing, maxRadiusBlocks);
            }
        }

        origins.sort(Comparator.comparingLong(pos -> getHorizontalDistanceSquared(pos, origin)));
        if (origins.size() > 1024) {
            List<class_2338> sampled = new ArrayList<>(1024);
            for (int i = 0; i < 1024; i++) {
                int sourceIndex = (int) ((long) i * (origins.size() - 1) / 1023L);
                sampled.add(origins.get(sourceIndex));
            }
            return sampled;
        }
        return origins;
    }

    private static void addProgressiveLocateOrigin(List<class_2338> origins, class_2338 origin, int gridX, int gridZ, int spacing, int maxRadiusBlocks) {
        int x = origin.method_10263() + gridX * spacing;
        int z = origin.method_10260() + gridZ * spacing;
        double maxSearchDistance = maxRadiusBlocks + 128;
        if (class_3532.method_33723((double) x - origin.method_10263()) + class_3532.method_33723((double) z - origin.method_10260()) > maxSearchDistance * maxSearchDistance) {
            return;
        }
        origins.add(new class_2338(x, origin.method_10264(), z));
    }

    private static boolean isWithinHorizontalDistance(class_2338 first, class_2338 second, int maxDistance) {
        if (first == null || second == null) return false;
        long dx = (long) first.method_10263() - second.method_10263();
        long dz = (long) first.method_10260() - second.method_10260();
        long distanceSquared = dx * dx + dz * dz;
        long maxDistanceSquared = (long) Math.max(1, maxDistance) * Math.max(1, maxDistance);
        return distanceSquared <= maxDistanceSquared;
    }
}
