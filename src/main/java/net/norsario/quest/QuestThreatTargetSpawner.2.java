package net.norsario.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.norsario.Norsario;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

public final class QuestThreatTargetSpawner {

    private static boolean spawnPreparedThreatTargets(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                      PlayerQuestProgress progress, List<QuestThreatTargetData> targetDatas,
                                                      class_2338 targetPos) {
        QuestThreatTargetData firstTarget = targetDatas == null || targetDatas.isEmpty() ? null : targetDatas.get(0);
        if (firstTarget != null && firstTarget.hasStructure()
            && firstTarget.getMinStructureDistance() > 0
            && progress.getQuestGiverPos() != null
            && isWithinHorizontalDistance(targetPos, progress.getQuestGiverPos(), firstTarget.getMinStructureDistance())) {
            Norsario.LOGGER.warn("Quest {} refused to spawn structured target at {} because it is within {} blocks of giver {}.",
                quest.id(), targetPos, firstTarget.getMinStructureDistance(), progress.getQuestGiverPos());
            return false;
        }

        boolean[] spawnedTargets = new boolean[targetDatas.size()];
        List<class_1308> spawnedMobs = new ArrayList<>();
        int spawnedCount = 0;
        for (int pass = 0; pass < 4 && spawnedCount < targetDatas.size(); pass++) {
            for (int i = 0; i < targetDatas.size(); i++) {
                if (spawnedTargets[i]) {
                    continue;
                }

                QuestThreatTargetData targetData = targetDatas.get(i);
                class_2960 spawnStructureId = targetData.hasStructure() && !targetData.shouldSpawnNearQuestTarget()
                    ? resolveSpawnStructureId(world, targetData.getStructureId(), targetPos)
                    : null;
                int spawnIndex = i + (pass * targetDatas.size());
                Norsario.LOGGER.debug("Quest threat spawn attempt: quest={}, pass={}, target_index={}, entity={}, target_pos={}, requested_structure={}, spawn_structure={}.",
                    quest.id(), pass, i, targetData.getEntityId(), targetPos, targetData.getStructureId(), spawnStructureId);
                class_1308 mob = spawnThreatTarget(world, quest, questGiverUuid, targetData, targetPos,
                    spawnStructureId, spawnIndex);
                if (mob == null) {
                    if (pass == 3) {
                        Norsario.LOGGER.warn("Quest {} failed to spawn threat target {}.", quest.id(), targetData.getEntityId());
                    }
                    continue;
                }

                progress.addThreatTargetUuid(mob.method_5667());
                progress.setThreatTargetPosition(mob.method_5667(), mob.method_24515());
                if (mob.method_5854() != null) {
                    progress.addThreatTargetUuid(mob.method_5854().method_5667());
                    progress.setThreatTargetPosition(mob.method_5854().method_5667(), mob.method_5854().method_24515());
                }
                spawnedMobs.add(mob);
                if (spawnedCount == 0) {
                    progress.setThreatTargetUuid(mob.method_5667());
                    progress.setThreatTargetPos(mob.method_24515());
                }
                if (targetData.shouldGlow()) {
                    scheduleAmbushGlow(world, mob.method_5667(), 600);
                }
                Norsario.LOGGER.debug("Quest threat spawned: quest={}, entity={}, uuid={}, pos={}, total_registered={}.",
                    quest.id(), targetData.getEntityId(), mob.method_5667(), mob.method_24515(),
                    progress.getThreatTargetUuids().size());
                spawnedTargets[i] = true;
                spawnedCount++;
            }
        }

        if (spawnedCount < targetDatas.size()) {
            // Roll back partial spawns so the preparation fails as a whole.
            for (class_1308 spawnedMob : spawnedMobs) {
                if (spawnedMob == null) {
                    continue;
                }
                progress.removeThreatTargetUuid(spawnedMob.method_5667());
                if (spawnedMob.method_5854() != null) {
                    progress.removeThreatTargetUuid(spawnedMob.method_5854().method_5667());
                    spawnedMob.method_5854().method_31472();
                }
                spawnedMob.method_31472();
            }
            progress.setThreatTargetUuid(null);
            Norsario.LOGGER.error("Quest {} prepared only {}/{} threat target(s); preparation is treated as failed.",
                quest.id(), spawnedCount, targetDatas.size());
            return false;
        }

        return true;
    }

    private static class_2960 resolveSpawnStructureId(class_3218 world, class_2960 requestedStructureId, class_2338 targetPos) {
        if (world == null || requestedStructureId == null || targetPos == null) {
            return requestedStructureId;
        }

        for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, requestedStructureId)) {
            class_2960 concreteId = entry.method_40230().map(class_5321::method_29177).orElse(null);
            class_5321<class_3195> key = entry.method_40230().orElse(null);
            if (concreteId != null && key != null && isInsideStructure(world, targetPos, key)) {
                return concreteId;
            }
        }
        return requestedStructureId;
    }

    private static class_1308 spawnThreatTarget(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                QuestThreatTargetData targetData, class_2338 targetPos,
                                                class_2960 structureId, int targetIndex) {
        class_1297 entity = createEntity(world, targetData.getEntityId());
        if (!(entity instanceof class_1308 mob)) {
            Norsario.LOGGER.warn("Quest {} threat target {} is not a mob.", quest.id(), targetData.getEntityId());
            return null;
        }

        List<class_2338> candidates = findThreatTargetSpawnCandidates(world, targetPos, structureId, targetIndex, mob,
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius(), targetData.shouldSpawnNearQuestTarget());
        Norsario.LOGGER.debug("Quest threat spawn candidates: quest={}, entity={}, target_pos={}, structure={}, count={}, min_radius={}, max_radius={}.",
            quest.id(), targetData.getEntityId(), targetPos, structureId, candidates.size(),
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius());
        for (class_2338 candidate : candidates) {
            class_2338 spawnCandidate = applySpawnYOffset(world, candidate, targetData.getSpawnYOffset());
            class_1308 candidateMob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, spawnCandidate);
            if (spawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, candidateMob, spawnCandidate)) {
                return candidateMob;
            }
        }

        if (structureId != null) {
            Norsario.LOGGER.warn("Quest {} found no compatible remaining spawn position for threat target {} inside structure {}; rejecting this structure candidate.",
                quest.id(), targetData.getEntityId(), structureId);
            return null;
        }

        class_2338 forcedPos = findForcedSpawnPosInRadius(world, mob, targetPos, null,
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius(), targetIndex, targetData.shouldSpawnNearQuestTarget());
        class_2338 adjustedForcedPos = applySpawnYOffset(world, forcedPos, targetData.getSpawnYOffset());
        class_1308 forcedMob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, adjustedForcedPos);
        Norsario.LOGGER.warn("Quest threat trying forced spawn: quest={}, entity={}, forced_pos={}, adjusted_pos={}, structure=null.",
            quest.id(), targetData.getEntityId(), forcedPos, adjustedForcedPos);
        if (spawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, forcedMob, adjustedForcedPos)) {
            return forcedMob;
        }

        return forceSpawnThreatTargetFallback(world, quest, questGiverUuid, targetData, targetPos, targetIndex);
    }

    private static class_1308 forceSpawnThreatTargetFallback(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                             QuestThreatTargetData targetData, class_2338 targetPos,
                                                             int targetIndex) {
        if (world == null || quest == null || targetData == null) {
            return null;
        }

        List<class_2338> fallbackPositions = new ArrayList<>();
        class_2338 safeTargetPos = targetPos == null ? world.method_43126() : targetPos;
        fallbackPositions.add(applySpawnYOffset(world, safeTargetPos, targetData.getSpawnYOffset()));
        fallbackPositions.add(applySpawnYOffset(world, toSurfacePos(world, safeTargetPos), targetData.getSpawnYOffset()));
        fallbackPositions.add(applySpawnYOffset(world, findUsableSurfacePos(world, safeTargetPos), targetData.getSpawnYOffset()));
        fallbackPositions.add(applySpawnYOffset(world, world.method_43126(), targetData.getSpawnYOffset()));
        fallbackPositions.add(toSurfacePos(world, world.method_43126()));

        for (class_2338 fallbackPos : fallbackPositions) {
            if (fallbackPos == null) {
                continue;
            }
            class_1308 mob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, fallbackPos);
            if (forceSpawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, mob, fallbackPos)) {
                Norsario.LOGGER.warn("Quest {} force-spawned threat target {} at fallback position {}.",
                    quest.id(), targetData.getEntityId(), fallbackPos);
                return mob;
            }
        }

        Norsario.LOGGER.error("Quest {} could not force-spawn threat target {} after all fallbacks.", quest.id(), targetData.getEntityId());
        return null;
    }

    private static class_2338 applySpawnYOffset(class_3218 world, class_2338 spawnPos, int spawnYOffset) {
        if (world == null || spawnPos == null || spawnYOffset == 0) {
            return spawnPos;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 2;
        int y = class_3532.method_15340(spawnPos.method_10264() + spawnYOffset, minY, maxY);
        return new class_2338(spawnPos.method_10263(), y, spawnPos.method_10260());
    }

    private static boolean spawnThreatTargetMobWithMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                         QuestThreatTargetData targetData, int targetIndex, class_1308 mob,
                                                         class_2338 spawnPos) {
        if (world == null || targetData == null || mob == null || spawnPos == null) {
            Norsario.LOGGER.warn("Quest threat spawnEntity skipped: world={}, target_data={}, mob={}, spawn_pos={}.",
                world != null, targetData != null, mob != null, spawnPos);
            return false;
        }

        if (!isUsableThreatSpawnPos(world, mob, spawnPos, targetData.getEntityId())) {
            Norsario.LOGGER.warn("Quest threat spawnEntity rejected unsafe position: entity={}, pos={}, block={}, head_block={}, world={}.",
                targetData.getEntityId(), spawnPos, world.method_8320(spawnPos),
                world.method_8320(spawnPos.method_10084()), world.method_27983().method_29177());
            return false;
        }

        if (!targetData.hasMount()) {
            boolean spawned = world.method_8649(mob);
            if (!spawned) {
                Norsario.LOGGER.warn("Quest threat spawnEntity returned false: entity={}, pos={}, block={}, head_block={}, world={}.",
                    targetData.getEntityId(), spawnPos, world.method_8320(spawnPos),
                    world.method_8320(spawnPos.method_10084()), world.method_27983().method_29177());
            }
            return spawned;
        }

        class_2338 mountSpawnPos = applySpawnYOffset(world, spawnPos, getMountSpawnYOffset(targetData.getMountEntityId()));
        class_1308 mount = createThreatTargetMount(world, quest, questGiverUuid, targetData, targetIndex, mountSpawnPos);
        if (mount != null && !isUsableMountSpawnPos(world, mount, mountSpawnPos, targetData.getMountEntityId())) {
            Norsario.LOGGER.warn("Quest threat mount spawnEntity rejected unsafe position: entity={}, mount={}, pos={}, block={}, head_block={}, world={}.",
                targetData.getEntityId(), targetData.getMountEntityId(), mountSpawnPos,
                world.method_8320(mountSpawnPos), world.method_8320(mountSpawnPos.method_10084()),
                world.method_27983().method_29177());
            return false;
        }
        if (mount == null || !world.method_8649(mount)) {
            return world.method_8649(mob);
        }
        if (!world.method_8649(mob)) {
            mount.method_31472();
            return false;
        }
        mob.method_5873(mount, true);
        return true;
    }

    private static boolean forceSpawnThreatTargetMobWithMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                              QuestThreatTargetData targetData, int targetIndex,
                                                              class_1308 mob, class_2338 spawnPos) {
        if (world == null || targetData == null || mob == null || spawnPos == null) {
            return false;
        }

        // Load the chunk fully before placing the mob there.
        world.method_8402(spawnPos.method_10263() >> 4, spawnPos.method_10260() >> 4, class_2806.field_12803, true);
        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D,
            mob.method_36454(), mob.method_36455());
        if (!targetData.hasMount()) {
            return world.method_8649(mob);
        }

        class_2338 mountSpawnPos = applySpawnYOffset(world, spawnPos, getMountSpawnYOffset(targetData.getMountEntityId()));
        class_1308 mount = createThreatTargetMount(world, quest, questGiverUuid, targetData, targetIndex, mountSpawnPos);
        if (mount == null) {
            return world.method_8649(mob);
        }
        world.method_8402(mountSpawnPos.method_10263() >> 4, mountSpawnPos.method_10260() >> 4, class_2806.field_12803, true);
        mount.method_5808(mountSpawnPos.method_10263() + 0.5D, mountSpawnPos.method_10264(), mountSpawnPos.method_10260() + 0.5D,
            mount.method_36454(), mount.method_36455());
        if (!world.method_8649(mount)) {
            return world.method_8649(mob);
        }
        if (!world.method_8649(mob)) {
            mount.method_31472();
            return false;
        }
        mob.method_5873(mount, true);
        return true;
    }

    private static int getMountSpawnYOffset(class_2960 mountEntityId) {
        if (class_2960.method_60655("minecraft", "ghast").equals(mountEntityId)) {
            return 8;
        }
        if (class_2960.method_60655("minecraft", "phantom").equals(mountEntityId)) {
            return 5;
        }
        return 0;
    }

    private static boolean isUsableMountSpawnPos(class_3218 world, class_1308 mount, class_2338 pos, class_2960 mountEntityId) {
        if (!isFlyingMount(mountEntityId)) {
            return isUsableSpawnPosForMob(world, mount, pos, null);
        }
        if (world == null || mount == null || pos == null) {
            return false;
        }
        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        return world.method_8316(pos).method_15769() && isSpawnSpaceClearAllowingSoftBlocks(world, mount, pos);
    }

    private static boolean isUsableThreatSpawnPos(class_3218 world, class_1308 mob, class_2338 pos, class_2960 entityId) {
        if (!isFlyingThreat(entityId)) {
            return isUsableSpawnPosForMob(world, mob, pos, null);
        }
        if (world == null || mob == null || pos == null) {
            return false;
        }
        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        return world.method_8316(pos).method_15769() && isSpawnSpaceClearAllowingSoftBlocks(world, mob, pos);
    }

    private static boolean isFlyingMount(class_2960 mountEntityId) {
        return class_2960.method_60655("minecraft", "ghast").equals(mountEntityId)
            || class_2960.method_60655("minecraft", "phantom").equals(mountEntityId);
    }

    private static List<class_2338> findThreatTargetSpawnCandidates(class_3218 world, class_2338 targetPos,
                                                                    class_2960 structureId, int targetIndex,
                                                                    class_1308 probeMob, int spawnMinRadius, int spawnMaxRadius,
                                                                    boolean preferTargetHeightOnly) {
        long totalStartedAt = System.nanoTime();
        List<class_2338> candidates = new ArrayList<>();
        int minRadius = Math.max(0, spawnMinRadius);
        int maxRadius = Math.max(minRadius, spawnMaxRadius);
        class_3449 structureStart = structureId == null
            ? null
            : findStructureStartForResolution(world, targetPos, structureId);

        long originsStartedAt = System.nanoTime();
        List<class_2338> origins = buildThreatSpawnOrigins(targetPos, minRadius, maxRadius, targetIndex);
        long originsElapsedUs = (System.nanoTime() - originsStartedAt) / 1000L;

        long preferredHeightStartedAt = System.nanoTime();
        for (class_2338 origin : origins) {
            if (candidates.size() >= 16) {
                break;
            }
            addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                origin, structureId, targetPos.method_10264(), minRadius, maxRadius, structureStart);
        }
        long preferredHeightElapsedUs = (System.nanoTime() - preferredHeightStartedAt) / 1000L;

        long structureStartedAt = System.nanoTime();
        if (structureId != null && candidates.isEmpty()) {
            class_2338 candidate = findSpawnPos(world, targetPos, structureId);
            addClearCandidateIfInRadius(candidates, world, probeMob, targetPos, candidate, structureId, minRadius, maxRadius);
        }
        long structureElapsedUs = (System.nanoTime() - structureStartedAt) / 1000L;

        long centerStartedAt = System.nanoTime();
        if (minRadius <= 0 && candidates.size() < 16) {
            addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                targetPos, structureId, targetPos.method_10264(), minRadius, maxRadius, structureStart);
        }
        long centerElapsedUs = (System.nanoTime() - centerStartedAt) / 1000L;

        long surfaceStartedAt = System.nanoTime();
        if (!preferTargetHeightOnly && candidates.size() < 16) {
            for (class_2338 origin : origins) {
                if (candidates.size() >= 16) {
                    break;
                }
                class_2338 surface = findUsableSurfacePosLoadedOnly(world, origin);
                if (surface == null) {
                    continue;
                }
                addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                    surface, structureId, surface.method_10264(), minRadius, maxRadius, structureStart);
            }
        }
        long surfaceElapsedUs = (System.nanoTime() - surfaceStartedAt) / 1000L;

        Norsario.LOGGER.debug("Quest threat spawn candidate build END: target_pos={}, structure={}, origins={}, candidates={}, origin_us={}, preferred_height_us={}, structure_us={}, center_us={}, surface_us={}, total_us={}.",
            targetPos, structureId, origins.size(), candidates.size(),
            Long.valueOf(originsElapsedUs), Long.valueOf(preferredHeightElapsedUs), Long.valueOf(structureElapsedUs),
            Long.valueOf(centerElapsedUs), Long.valueOf(surfaceElapsedUs), Long.valueOf((System.nanoTime() - totalStartedAt) / 1000L));
        return candidates;
    }

}
