package net.norsario.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2488;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3852;

public final class QuestThreatTargetSpawner {
    private static List<class_2338> buildThreatSpawnOrigins(class_2338 targetPos, int minRadius, int maxRadius, int targetIndex) {
        List<class_2338> origins = new ArrayList<>();

        int[][] preferredOffsets = new int[][] {
                {0, 0},
                {5, 0},
                {-5, 0},
                {0, 5},
                {0, -5},
                {7, 4},
                {-7, 4},
                {7, -4},
                {-7, -4},
                {10, 0},
                {-10, 0},
                {0, 10},
                {0, -10}
        };

        for (int i = 0; i < preferredOffsets.length; i++) {
            int index = Math.floorMod(targetIndex + i, preferredOffsets.length);
            int[] offset = preferredOffsets[index];
            addThreatSpawnOriginIfInRadius(origins, targetPos, offset[0], offset[1], minRadius, maxRadius);
        }

        if (maxRadius <= 0) {
            addThreatSpawnOriginIfInRadius(origins, targetPos, 0, 0, minRadius, maxRadius);
            return origins;
        }

        int firstRing = Math.max(1, minRadius);
        for (int radius = firstRing; radius <= maxRadius; radius += 4) {
            addThreatSpawnRingOrigins(origins, targetPos, radius, minRadius, maxRadius, targetIndex);
        }

        // Always sample the outer edge too, even when the radius is not perfectly divisible by the ring step.
        if (Math.floorMod(maxRadius - firstRing, 4) != 0) {
            addThreatSpawnRingOrigins(origins, targetPos, maxRadius, minRadius, maxRadius, targetIndex);
        }

        return origins;
    }

    private static void addThreatSpawnRingOrigins(
            List<class_2338> origins,
            class_2338 targetPos,
            int radius,
            int minRadius,
            int maxRadius,
            int targetIndex
    ) {
        List<int[]> offsets = new ArrayList<>();

        for (int xOffset = -radius; xOffset <= radius; xOffset += 4) {
            offsets.add(new int[] {xOffset, -radius});
            offsets.add(new int[] {xOffset, radius});
        }

        for (int zOffset = -radius + 4; zOffset <= radius - 4; zOffset += 4) {
            offsets.add(new int[] {-radius, zOffset});
            offsets.add(new int[] {radius, zOffset});
        }

        if (offsets.isEmpty()) {
            return;
        }

        int start = Math.floorMod(targetIndex * 7, offsets.size());

        for (int i = 0; i < offsets.size(); i++) {
            int index = Math.floorMod(start + i, offsets.size());
            int[] offset = offsets.get(index);
            addThreatSpawnOriginIfInRadius(origins, targetPos, offset[0], offset[1], minRadius, maxRadius);
        }
    }

    private static void addThreatSpawnOriginIfInRadius(
            List<class_2338> origins,
            class_2338 targetPos,
            int xOffset,
            int zOffset,
            int minRadius,
            int maxRadius
    ) {
        if (!isOffsetInSpawnRadius(xOffset, zOffset, minRadius, maxRadius)) {
            return;
        }

        class_2338 origin = targetPos.method_10069(xOffset, 0, zOffset);
        if (!origins.contains(origin)) {
            origins.add(origin);
        }
    }

    private static void addClearCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 candidate,
            class_2960 structureId,
            int minRadius,
            int maxRadius
    ) {
        class_2338 clearCandidate = findClearOrRaisedSpawnPos(world, probeMob, candidate, structureId);
        addCandidateIfInRadius(candidates, center, clearCandidate, minRadius, maxRadius);
    }

    private static void addPreferredHeightCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            int minRadius,
            int maxRadius
    ) {
        addPreferredHeightCandidateIfInRadius(
                candidates,
                world,
                probeMob,
                center,
                horizontalOrigin,
                structureId,
                preferredY,
                minRadius,
                maxRadius,
                null
        );
    }

    private static void addPreferredHeightCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            int minRadius,
            int maxRadius,
            class_3449 structureStart
    ) {
        class_2338 candidate = findPreferredHeightSpawnPos(
                world,
                probeMob,
                horizontalOrigin,
                structureId,
                preferredY,
                center,
                minRadius,
                maxRadius,
                structureStart
        );
        if (candidate != null) {
            candidates.add(candidate);
        }
    }

    private static void addCandidateIfInRadius(List<class_2338> candidates, class_2338 center, class_2338 candidate, int minRadius, int maxRadius) {
        if (candidate == null || !isBlockPosInSpawnRadius(candidate, center, minRadius, maxRadius)) {
            return;
        }

        candidates.add(candidate);
    }

    private static boolean isOffsetInSpawnRadius(int xOffset, int zOffset, int minRadius, int maxRadius) {
        double distance = Math.sqrt((double) xOffset * xOffset + (double) zOffset * zOffset);
        return distance >= minRadius && distance <= maxRadius;
    }

    private static boolean isBlockPosInSpawnRadius(class_2338 pos, class_2338 center, int minRadius, int maxRadius) {
        if (pos == null || center == null) {
            return false;
        }

        int xOffset = pos.method_10263() - center.method_10263();
        int zOffset = pos.method_10260() - center.method_10260();
        return isOffsetInSpawnRadius(xOffset, zOffset, minRadius, maxRadius);
    }

    private static class_2338 findForcedSpawnPosInRadius(
            class_3218 world,
            class_1308 probeMob,
            class_2338 targetPos,
            class_2960 structureId,
            int spawnMinRadius,
            int spawnMaxRadius,
            int targetIndex,
            boolean preferTargetHeightOnly
    ) {
        if (world == null || targetPos == null) {
            return targetPos;
        }

        int minRadius = Math.max(0, spawnMinRadius);
        int maxRadius = Math.max(minRadius, spawnMaxRadius);

        if (minRadius <= 0 && maxRadius <= 0) {
            return targetPos.method_10086(2 + Math.floorMod(targetIndex, 4));
        }

        List<class_2338> origins = buildThreatSpawnOrigins(targetPos, minRadius, maxRadius, targetIndex);

        for (class_2338 origin : origins) {
            class_2338 candidate = findPreferredHeightSpawnPos(world, probeMob, origin, structureId, targetPos.method_10264(), targetPos, minRadius, maxRadius);
            if (candidate != null) {
                return candidate;
            }
        }

        if (structureId != null) {
            for (class_2338 origin : origins) {
                class_2338 structureSpawn = findSpawnPos(world, origin, structureId);
                class_2338 clearSpawn = findClearOrRaisedSpawnPos(world, probeMob, structureSpawn, structureId);
                if (clearSpawn != null && isBlockPosInSpawnRadius(clearSpawn, targetPos, minRadius, maxRadius)) {
                    return clearSpawn;
                }
            }
        }

        if (!preferTargetHeightOnly) {
            for (class_2338 origin : origins) {
                class_2338 fallbackSurface = findUsableSurfacePosLoadedOnly(world, origin);
                if (fallbackSurface == null) {
                    continue;
                }

                class_2338 candidate = findPreferredHeightSpawnPos(world, probeMob, fallbackSurface, structureId, fallbackSurface.method_10264(), targetPos, minRadius, maxRadius);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        class_2338 horizontalPos = origins.isEmpty() ? targetPos : origins.get(Math.floorMod(targetIndex, origins.size()));
        return new class_2338(horizontalPos.method_10263(), targetPos.method_10264(), horizontalPos.method_10260());
    }

    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY
    ) {
        return findPreferredHeightSpawnPos(world, mob, horizontalOrigin, structureId, preferredY, null, 0, Integer.MAX_VALUE, null);
    }

    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            class_2338 center,
            int minRadius,
            int maxRadius
    ) {
        return findPreferredHeightSpawnPos(world, mob, horizontalOrigin, structureId, preferredY, center, minRadius, maxRadius, null);
    }

    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            class_2338 center,
            int minRadius,
            int maxRadius,
            class_3449 structureStart
    ) {
        if (world == null || mob == null || horizontalOrigin == null) {
            return null;
        }

        int[][] nearbyOffsets = new int[][] {
                {0, 0},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {-1, 1},
                {1, -1},
                {-1, -1},
                {2, 0},
                {-2, 0},
                {0, 2},
                {0, -2}
        };

        int[] verticalOffsets = new int[] {0, 1, 2, 3, -1, -2, -3, -4, -5, -6, -7, -8, 4, 5, 6, 7, 8, -10, -12, 10, 12};

        for (int[] nearbyOffset : nearbyOffsets) {
            int x = horizontalOrigin.method_10263() + nearbyOffset[0];
            int z = horizontalOrigin.method_10260() + nearbyOffset[1];

            for (int verticalOffset : verticalOffsets) {
                class_2338 candidate = new class_2338(x, preferredY + verticalOffset, z);

                if (center != null && !isBlockPosInSpawnRadius(candidate, center, minRadius, maxRadius)) {
                    continue;
                }

                if (isUsableSpawnPosForMob(world, mob, candidate, structureId, structureStart)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static class_2338 findClearOrRaisedSpawnPos(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId) {
        if (world == null || mob == null || pos == null) {
            return null;
        }

        for (int dy = 0; dy <= 8; dy++) {
            class_2338 candidate = pos.method_10086(dy);
            if (isUsableSpawnPosForMob(world, mob, candidate, structureId)) {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isUsableSpawnPosForMob(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId) {
        return isUsableSpawnPosForMob(world, mob, pos, structureId, null);
    }

    private static boolean isUsableSpawnPosForMob(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId, class_3449 structureStart) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }

        // Skip positions in unloaded chunks and keep sampling nearby blocks instead.
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        if (structureId != null) {
            boolean inside = structureStart != null ? isInsideStructureStart(structureStart, pos) : isInsideStructure(world, structureId, pos);
            if (!inside) {
                return false;
            }
        }

        class_2338 floor = pos.method_10074();
        class_2338 body = pos;
        class_2338 head = pos.method_10084();

        class_2680 feet = world.method_8320(floor);
        if (!feet.method_26206(world, floor, class_2350.field_11036)) {
            return false;
        }

        if (!isSpawnBodyBlockClear(world, body) || !isSpawnBodyBlockClear(world, head)) {
            return false;
        }

        if (!world.method_8316(body).method_15769() || !world.method_8316(head).method_15769()) {
            return false;
        }

        // Soft blocks at the body and head positions are allowed; blocks with collision still reject the spawn.
        return isSpawnSpaceClearAllowingSoftBlocks(world, mob, pos);
    }

    private static boolean isInsideStructureStart(class_3449 start, class_2338 pos) {
        if (start == null || pos == null) {
            return false;
        }

        for (class_3443 piece : start.method_14963()) {
            if (piece == null || piece.method_14935() == null) {
                continue;
            }

            if (piece.method_14935().method_14662(pos)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSpawnBodyBlockClear(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }

        class_2680 state = world.method_8320(pos);
        return state.method_26215() || isSoftSpawnBlock(world, pos, state);
    }

    private static boolean isSoftSpawnBlock(class_3218 world, class_2338 pos, class_2680 state) {
        if (world == null || pos == null || state == null) {
            return false;
        }

        // Never treat fluids as soft cover.
        if (!world.method_8316(pos).method_15769()) {
            return false;
        }

        // Blocks without a collision shape can be passed through.
        if (state.method_26220(world, pos).method_1110()) {
            return true;
        }

        // A few specific block types also count as soft cover.
        return state.method_26204() instanceof class_2577
                || state.method_26204() instanceof class_2488;
    }

    private static boolean isSpawnSpaceClearAllowingSoftBlocks(class_3218 world, class_1308 mob, class_2338 pos) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        if (isSpawnSpaceClear(world, mob, pos)) {
            return true;
        }

        mob.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, mob.method_36454(), mob.method_36455());
        class_238 box = mob.method_5829();

        int minX = class_3532.method_15357(box.field_1323);
        int minY = class_3532.method_15357(box.field_1322);
        int minZ = class_3532.method_15357(box.field_1321);
        int maxX = class_3532.method_15357(box.field_1320 - 0.0000001D);
        int maxY = class_3532.method_15357(box.field_1325 - 0.0000001D);
        int maxZ = class_3532.method_15357(box.field_1324 - 0.0000001D);

        class_2338 head = pos.method_10084();
        for (class_2338 checked : class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) {
            class_2680 state = world.method_8320(checked);
            boolean softSpawnCover = isSoftSpawnBlock(world, checked, state);

            // Blocks without collision never block the mob's bounding box. Soft blocks are only
            // allowed at the foot and head positions; anything else with collision rejects the spawn.
            if (state.method_26220(world, checked).method_1110()) {
                continue;
            }

            boolean markerSpace = checked.equals(pos) || checked.equals(head);
            if (markerSpace && softSpawnCover) {
                continue;
            }

            return false;
        }

        return true;
    }

    private static class_1308 createThreatTargetMob(class_3218 world, QuestDefinition quest, UUID questGiverUuid, QuestThreatTargetData targetData, int targetIndex, class_2338 spawnPos) {
        class_1297 entity = createEntity(world, targetData.getEntityId());
        if (!(entity instanceof class_1308 mob) || spawnPos == null) {
            return null;
        }

        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
        mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
        applyThreatTargetStats(world, mob, targetData);
        QuestEntityNames.setConfiguredQuestName(mob, targetData.getName());
        mob.method_5971();

        // Delivery recipients are quest props: clear their own quest-giver state.
        if (targetData.hasDelivery() && mob instanceof QuestGiver questGiver) {
            questGiver.norsario$setQuestId(null);
            questGiver.norsario$setRumor(null, "");
            questGiver.norsario$setQuestRollDone(true);

            if (mob instanceof class_1646 villager) {
                villager.method_7195(villager.method_7231().method_16921(deliveryRecipientProfession(targetData.getName())));
            }
        }

        if (mob instanceof QuestThreatTarget threatTarget) {
            threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, targetData.isSpareEnabled());
        }

        return mob;
    }

    private static class_3852 deliveryRecipientProfession(String recipientName) {
        String lower = recipientName == null ? "" : recipientName.toLowerCase(Locale.ROOT);

        if (lower.contains("leather")) {
            return class_3852.field_17059;
        }
        if (lower.contains("shepherd")) {
            return class_3852.field_17063;
        }
        if (lower.contains("librarian")) {
            return class_3852.field_17060;
        }
        if (lower.contains("farmer") || lower.contains("baker")) {
            return class_3852.field_17056;
        }
        if (lower.contains("mason") || lower.contains("builder")) {
            return class_3852.field_17061;
        }
        if (lower.contains("enchanter")) {
            return class_3852.field_17055;
        }
        if (lower.contains("engineer")) {
            return class_3852.field_17064;
        }
        if (lower.contains("smith")) {
            return class_3852.field_17052;
        }
        return class_3852.field_17051;
    }

    private static class_1308 createThreatTargetMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid, QuestThreatTargetData targetData, int targetIndex, class_2338 spawnPos) {
        class_1297 entity = createEntity(world, targetData.getMountEntityId());
        if (!(entity instanceof class_1308 mob) || spawnPos == null) {
            return null;
        }

        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
        mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
        applyMobStats(world, mob, targetData.getMountMaxHealth(), targetData.getMountEquipment());
        QuestEntityNames.setConfiguredQuestName(mob, targetData.getMountName());
        mob.method_5971();

        if (mob instanceof QuestThreatTarget threatTarget) {
            threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, targetData.isSpareEnabled());
        }

        return mob;
    }

    private static boolean isSpawnSpaceClear(class_3218 world, class_1308 mob, class_2338 pos) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        mob.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, mob.method_36454(), mob.method_36455());
        return world.method_8587(mob, mob.method_5829());
    }

    public static int spawnAmbush(
            class_3218 world,
            class_2960 entityId,
            int count,
            class_2338 origin,
            class_1309 target,
            double maxHealth,
            Map<String, QuestItemStackData> equipment
    ) {
        if (world == null || entityId == null || count <= 0 || origin == null) {
            return 0;
        }

        int spawned = 0;
        int attempts = 0;
        int maxAttempts = Math.max(count * 24, count);
        List<class_2338> validCaveSpawnPositions = new ArrayList<>();

        // Force the area around the ambush origin and each spawn point for 600 ticks.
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
            mob.method_5971();

            if (mob instanceof QuestThreatTarget threatTarget) {
                threatTarget.norsario$setAmbushSpawned(true);
                threatTarget.norsario$setAmbushTargetUuid(target == null ? null : target.method_5667());
            }

            if (target != null && target.method_5805()) {
                mob.method_5980(target);
            }

            if (world.method_8649(mob)) {
                scheduleAmbushGlow(world, mob.method_5667(), 600);
                spawned++;
            }

            attempts++;
        }

        return spawned;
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
            Map<String, QuestItemStackData> equipment
    ) {
        return spawnQuestAmbush(world, quest, questGiverUuid, progress, entityId, customName, count, origin, target,
                ownerPlayerUuid, maxHealth, equipment, null, "", -1.0, Map.of());
    }

}
