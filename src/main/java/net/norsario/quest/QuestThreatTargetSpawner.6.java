package net.norsario.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

public final class QuestThreatTargetSpawner {
    private static final Map<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> PENDING_AMBUSH_GLOW = new HashMap<>();

    private static boolean ambushGlowTickerRegistered = false;

    private static void ensureAmbushGlowTickerRegistered() {
        if (ambushGlowTickerRegistered) {
            return;
        }

        ambushGlowTickerRegistered = true;

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_AMBUSH_GLOW.isEmpty()) {
                return;
            }

            Iterator<Map.Entry<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>>> worldIterator =
                    PENDING_AMBUSH_GLOW.entrySet().iterator();

            while (worldIterator.hasNext()) {
                Map.Entry<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> worldEntry = worldIterator.next();
                class_3218 world = server.method_3847(worldEntry.getKey());

                if (world == null) {
                    worldIterator.remove();
                    continue;
                }

                Iterator<Map.Entry<UUID, PendingAmbushGlow>> glowIterator =
                        worldEntry.getValue().entrySet().iterator();

                while (glowIterator.hasNext()) {
                    Map.Entry<UUID, PendingAmbushGlow> glowEntry = glowIterator.next();
                    PendingAmbushGlow pendingGlow = glowEntry.getValue();
                    class_1297 entity = world.method_14190(glowEntry.getKey());

                    if (entity == null || !entity.method_5805()) {
                        glowIterator.remove();
                        continue;
                    }

                    if (pendingGlow.ticksLeft > 0) {
                        pendingGlow.ticksLeft--;
                        continue;
                    }

                    entity.method_5834(true);
                    glowIterator.remove();
                }

                if (worldEntry.getValue().isEmpty()) {
                    worldIterator.remove();
                }
            }
        });
    }

    public static void forceAmbushArea(class_3218 world, class_2338 origin, int ticks) {
    }

    private static void applyThreatTargetStats(class_3218 world, class_1308 mob, QuestThreatTargetData targetData) {
        applyMobStats(world, mob, targetData.getMaxHealth(), targetData.getEquipment());

        for (QuestStatusEffectData effectData : targetData.getStatusEffects()) {
            world.method_30349()
                    .method_30530(class_7924.field_41208)
                    .method_55841(effectData.effectId())
                    .ifPresent(effect -> mob.method_6092(new class_1293(
                            effect,
                            effectData.duration(),
                            effectData.amplifier(),
                            effectData.ambient(),
                            effectData.showParticles(),
                            effectData.showIcon()
                    )));
        }
    }

    private static void applyMobStats(
            class_3218 world,
            class_1308 mob,
            double maxHealthValue,
            Map<String, QuestItemStackData> equipment
    ) {
        if (maxHealthValue > 0.0D || maxHealthValue < -1.0D) {
            class_1324 maxHealth = mob.method_5996(class_5134.field_23716);
            if (maxHealth != null) {
                // Values <= -1000 add (|value| - 1000) to the base health, other values below -1 multiply it.
                double resolvedMaxHealth;
                if (maxHealthValue <= -1000.0D) {
                    resolvedMaxHealth = maxHealth.method_6201() + (-maxHealthValue - 1000.0D);
                } else if (maxHealthValue < -1.0D) {
                    resolvedMaxHealth = maxHealth.method_6201() * Math.abs(maxHealthValue);
                } else {
                    resolvedMaxHealth = maxHealthValue;
                }

                maxHealth.method_6192(resolvedMaxHealth);
                mob.method_6033((float) resolvedMaxHealth);
            }
        }

        if (equipment == null || equipment.isEmpty()) {
            return;
        }

        for (Map.Entry<String, QuestItemStackData> entry : equipment.entrySet()) {
            class_1304 slot = getEquipmentSlot(entry.getKey());
            if (slot == null) {
                Norsario.LOGGER.warn("Ignored unknown equipment slot '{}' for quest target.", entry.getKey());
                continue;
            }

            if (class_1802.field_8162.equals(world.method_30349()
                    .method_30530(class_7924.field_41197)
                    .method_10223(entry.getValue().getItemId()))) {
                mob.method_5673(slot, class_1799.field_8037);
                continue;
            }

            class_1799 stack = entry.getValue().createStack(world);
            if (stack.method_7960()) {
                Norsario.LOGGER.warn("Ignored unknown equipment item '{}' for quest target.", entry.getValue().getItemId());
                continue;
            }

            mob.method_5673(slot, stack);
        }
    }

    private static class_1304 getEquipmentSlot(String slotName) {
        if (slotName == null || slotName.isBlank()) {
            return null;
        }

        String normalizedSlotName = slotName.trim().toLowerCase(Locale.ROOT);
        switch (normalizedSlotName) {
            case "mainhand", "main_hand", "hand", "weapon" -> {
                return class_1304.field_6173;
            }
            case "offhand", "off_hand" -> {
                return class_1304.field_6171;
            }
            case "helmet" -> {
                return class_1304.field_6169;
            }
            case "chestplate" -> {
                return class_1304.field_6174;
            }
            case "leggings" -> {
                return class_1304.field_6172;
            }
            case "boots" -> {
                return class_1304.field_6166;
            }
        }

        try {
            return class_1304.method_5924(normalizedSlotName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static class_1297 createEntity(class_3218 world, class_2960 entityId) {
        class_1299<?> entityType = world.method_30349()
                .method_30530(class_7924.field_41266)
                .method_10223(entityId);
        if (entityType == null) {
            return null;
        }

        return entityType.method_5883(world);
    }

    private static class_2338 findTargetPos(class_3218 world, QuestThreatTargetData targetData, class_2338 fallbackPos) {
        if (targetData.hasStructure()) {
            return null;
        }

        return fallbackPos == null
                ? world.method_43126()
                : fallbackPos.method_10069(32, 0, 32);
    }

    private static class_2338 resolveLocatedStructureTargetPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos,
            int fallbackY
    ) {
        if (world == null || structureId == null || locatedPos == null) {
            return locatedPos;
        }

        class_2338 usableStructurePos = findUsableStructurePos(world, locatedPos, structureId);
        if (usableStructurePos != null) {
            return usableStructurePos;
        }

        class_2338 containedSurfacePos = findContainedSurfaceStructurePos(world, locatedPos, structureId);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        class_2338 containedStructurePos = findAnyContainedStructurePos(world, locatedPos, structureId);
        if (containedStructurePos != null) {
            return containedStructurePos;
        }

        class_2338 surfaceFallback = findUsableSurfacePos(world, locatedPos);
        if (surfaceFallback != null) {
            return surfaceFallback;
        }

        return new class_2338(
                locatedPos.method_10263(),
                class_3532.method_15340(
                        fallbackY,
                        world.method_31607() + 1,
                        world.method_31600() - 2
                ),
                locatedPos.method_10260()
        );
    }

    private static class_2338 resolveConfirmedStructureDestinationPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos
    ) {
        if (world == null || structureId == null || locatedPos == null) {
            return null;
        }

        class_3449 structureStart = findStructureStartForResolution(world, locatedPos, structureId);
        if (structureStart == null) {
            return null;
        }

        class_2338 usableStructurePos = findBoundedUsableStructurePosInPieces(world, locatedPos, structureStart, 192);
        if (usableStructurePos != null) {
            return usableStructurePos;
        }

        class_2338 containedSurfacePos = findContainedSurfacePosInPieces(world, locatedPos, structureStart, 192);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        return findAnyContainedStructurePos(world, locatedPos, structureId);
    }

    private static class_2338 resolveStructureMetadataDestinationPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos
    ) {
        class_3449 start = findStructureStartInChunk(world, structureId, locatedPos, class_2806.field_16423);
        if (start == null) {
            return null;
        }

        for (class_3341 bounds : getOrderedStructurePieceBounds(start, locatedPos)) {
            int minY = Math.max(world.method_31607() + 1, bounds.method_35416());
            int maxY = Math.min(world.method_31600() - 2, bounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            return new class_2338(
                    class_3532.method_15340(locatedPos.method_10263(), bounds.method_35415(), bounds.method_35418()),
                    class_3532.method_15340(locatedPos.method_10264(), minY, maxY),
                    class_3532.method_15340(locatedPos.method_10260(), bounds.method_35417(), bounds.method_35420())
            );
        }

        return null;
    }

    private static List<class_3341> getOrderedStructurePieceBounds(class_3449 start, class_2338 center) {
        List<class_3341> bounds = new ArrayList<>();
        for (class_3443 piece : start.method_14963()) {
            if (piece != null && piece.method_14935() != null) {
                bounds.add(piece.method_14935());
            }
        }

        // Pieces closest to the center (horizontally) are tried first.
        bounds.sort(Comparator.comparingLong(box -> squaredHorizontalDistanceTo(box, center)));
        return bounds;
    }

    private static long squaredHorizontalDistanceTo(class_3341 box, class_2338 pos) {
        long x = class_3532.method_15340(pos.method_10263(), box.method_35415(), box.method_35418());
        long z = class_3532.method_15340(pos.method_10260(), box.method_35417(), box.method_35420());
        long dx = x - pos.method_10263();
        long dz = z - pos.method_10260();
        return dx * dx + dz * dz;
    }

    private static class_2338 findUsableStructurePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            class_2338 avoidPos,
            long minDistanceSquared
    ) {
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int minY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
            int maxY = Math.min(world.method_31600() - 3, pieceBounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 candidate = findUsableStructurePosInColumn(
                    world, pieceBounds, preferredX, preferredZ, minY, maxY, avoidPos, minDistanceSquared);
            if (candidate != null) {
                return candidate;
            }

            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x++) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z++) {
                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    candidate = findUsableStructurePosInColumn(
                            world, pieceBounds, x, z, minY, maxY, avoidPos, minDistanceSquared);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    private static class_2338 findUsableStructurePosInColumn(
            class_3218 world,
            class_3341 pieceBounds,
            int x,
            int z,
            int minY,
            int maxY,
            class_2338 avoidPos,
            long minDistanceSquared
    ) {
        if (avoidPos != null) {
            long dx = (long) x - avoidPos.method_10263();
            long dz = (long) z - avoidPos.method_10260();
            if (dx * dx + dz * dz < minDistanceSquared) {
                return null;
            }
        }

        if (!isChunkLoaded(world, x, z)) {
            return null;
        }

        // Scan the column from the top down.
        for (int y = maxY; y >= minY; y--) {
            class_2338 candidate = new class_2338(x, y, z);
            if (isUsableSpawnPos(world, candidate, pieceBounds)) {
                return candidate;
            }
        }

        return null;
    }

    private static class_2338 findContainedSurfacePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart
    ) {
        return findContainedSurfacePosInPieces(world, center, structureStart, 192);
    }

    private static class_2338 findContainedSurfacePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            int maxColumnChecks
    ) {
        int checkedColumns = 0;
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 surface = surfaceAtLoadedOnly(world, preferredX, preferredZ);
            checkedColumns++;
            if (isSurfaceInsidePiece(pieceBounds, surface)) {
                return surface;
            }

            // Sample the piece on a grid sized to its area instead of every column.
            int width = Math.max(1, pieceBounds.method_35418() - pieceBounds.method_35415() + 1);
            int depth = Math.max(1, pieceBounds.method_35420() - pieceBounds.method_35417() + 1);
            int stride = Math.max(4, class_3532.method_15384(Math.sqrt((double) width * depth / 16.0D)));
            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x += stride) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z += stride) {
                    if (checkedColumns >= maxColumnChecks) {
                        return null;
                    }

                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    checkedColumns++;
                    surface = surfaceAtLoadedOnly(world, x, z);
                    if (isSurfaceInsidePiece(pieceBounds, surface)) {
                        return surface;
                    }
                }
            }
        }

        return null;
    }

    private static class_2338 findBoundedUsableStructurePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            int maxColumnChecks
    ) {
        int checkedColumns = 0;
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int minY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
            int maxY = Math.min(world.method_31600() - 3, pieceBounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 candidate = findUsableStructurePosInColumn(
                    world, pieceBounds, preferredX, preferredZ, minY, maxY, null, 0L);
            checkedColumns++;
            if (candidate != null) {
                return candidate;
            }

            int width = Math.max(1, pieceBounds.method_35418() - pieceBounds.method_35415() + 1);
            int depth = Math.max(1, pieceBounds.method_35420() - pieceBounds.method_35417() + 1);
            int stride = Math.max(2, class_3532.method_15384(Math.sqrt((double) width * depth / 24.0D)));
            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x += stride) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z += stride) {
                    if (checkedColumns >= maxColumnChecks) {
                        return null;
                    }

                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    checkedColumns++;
                    candidate = findUsableStructurePosInColumn(world, pieceBounds, x, z, minY, maxY, null, 0L);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    private static boolean isSurfaceInsidePiece(class_3341 pieceBounds, class_2338 surface) {
        return pieceBounds != null
                && surface != null
                && (pieceBounds.method_14662(surface)
                || pieceBounds.method_14662(surface.method_10074())
                || pieceBounds.method_14662(surface.method_10084()));
    }

    private static boolean isSurfaceInsideStructureStart(class_3449 structureStart, class_2338 surface) {
        return surface != null
                && (isInsideStructureStart(structureStart, surface)
                || isInsideStructureStart(structureStart, surface.method_10074())
                || isInsideStructureStart(structureStart, surface.method_10084()));
    }

    private static class_3449 findStructureStartForResolution(
            class_3218 world,
            class_2338 center,
            class_2960 structureId
    ) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_3449 start = structureKey == null
                    ? null
                    : findStructureStartForResolution(world, center, structureKey);
            if (start != null) {
                return start;
            }
        }

        return null;
    }

    private static class_3449 findStructureStartForResolution(
            class_3218 world,
            class_2338 center,
            class_5321<class_3195> structureKey
    ) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        class_2378<class_3195> structureRegistry = world.method_30349().method_30530(class_7924.field_41246);
        class_6880.class_6883<class_3195> structureEntry = structureRegistry.method_40264(structureKey).orElse(null);
        if (structureEntry != null) {
            // Only look at the chunk if it is already fully generated.
            class_2791 chunk = world.method_8402(
                    center.method_10263() >> 4,
                    center.method_10260() >> 4,
                    class_2806.field_12803,
                    false
            );
            if (chunk != null) {
                class_3449 start = world.method_27056()
                        .method_26975(class_4076.method_33705(chunk), structureEntry.comp_349(), chunk);
                if (start != null && start.method_16657()) {
                    return start;
                }
            }
        }

        class_3449 containing = world.method_27056().method_41413(center, entry -> entry.method_40225(structureKey));
        return containing != null && containing.method_16657() ? containing : null;
    }

    private record LocatedStructure(
            class_2960 structureId,
            class_2338 pos
    ) {
    }

    private static final class PendingAmbushGlow {
        private int ticksLeft;

        private PendingAmbushGlow(int ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }

    private static void markStructureLocateFailed(
            class_3222 player,
            PlayerQuestProgress progress,
            class_2960 structureId,
            int attemptedRadius,
            String reason
    ) {
        if (progress == null) {
            return;
        }

        progress.setStructureLocateFailure(reason, structureId, attemptedRadius);
        if (player == null) {
            return;
        }

        class_2561 retry = class_2561.method_43470("[Retry]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate retry " + progress.getQuestId()
                        )
                ));

        class_2561 expand = class_2561.method_43470(" [Search farther]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate expand " + progress.getQuestId()
                        )
                ));

        class_2561 abandon = class_2561.method_43470(" [Abandon]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate abandon " + progress.getQuestId()
                        )
                ));

        player.method_7353(
                class_2561.method_43470(
                                "No " + structureId + " was found"
                                        + (attemptedRadius > 0 ? " within " + attemptedRadius + " blocks. " : ". ")
                        )
                        .method_10852(retry)
                        .method_10852(expand)
                        .method_10852(abandon),
                false
        );
        QuestNetworking.syncQuestToClient(player, progress);
    }

    private static void rejectPendingDestinationCandidate(
            PendingThreatLocate pending,
            LocatedStructure located,
            class_2338 resolvedPos
    ) {
        if (pending == null || located == null || located.pos() == null) {
            return;
        }

        pending.rejectedCandidatePositions.add(located.pos().method_10063());
        pending.rejectedCandidateCount++;
        if (resolvedPos != null) {
            pending.lastRejectedResolvedPos = resolvedPos.method_10062();
        }
    }

    private static void setActiveReachStructureTargetPos(
            PlayerQuestProgress progress,
            QuestDefinition quest,
            class_2338 targetPos
    ) {
        if (progress == null || quest == null || targetPos == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && objective.isReachStructureObjective()
                    && progress.isObjectiveActive(objective)
                    && objective.getStructureId() != null) {
                progress.setObjectiveTargetPos(objective.getId(), targetPos);
            }
        }
    }
}
