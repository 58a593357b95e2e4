package net.norsario.quest;

import java.util.List;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

public final class QuestThreatTargetSpawner {
    private static final class_2960 MINESHAFT_STRUCTURE_ID = class_2960.method_60655("minecraft", "mineshaft");
    private static final int MINESHAFT_EVIDENCE_RADIUS_XZ = 12;
    private static final int MINESHAFT_EVIDENCE_RADIUS_Y = 6;
    private static final int MINESHAFT_MIN_EVIDENCE_BLOCKS = 8;
    private static final int MINESHAFT_PLACEMENT_SEARCH_RADIUS = 8;
    private static final int MINESHAFT_PLACEMENT_VERTICAL_RADIUS = 5;

    private static class_2338 findLocalStructureAnchor(class_3218 world, class_5321<class_3195> structureKey, class_2338 center) {
        if (world == null || structureKey == null || center == null || !isInsideStructure(world, center, structureKey)) {
            return null;
        }

        class_2338 localUsablePos = findUsableStructurePos(world, center, structureKey);
        if (localUsablePos != null) {
            return localUsablePos;
        }

        class_2338 containedSurfacePos = findContainedSurfaceStructurePos(world, center, structureKey);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        return center.method_10062();
    }

    private static class_2338 findLikelyMineshaftAnchor(class_3218 world, class_2960 structureId, class_2338 center) {
        if (world == null || structureId == null || center == null || !MINESHAFT_STRUCTURE_ID.equals(structureId)) {
            return null;
        }

        // Require several typical mineshaft blocks nearby, at least one of them rail or cobweb
        if (countMineshaftEvidenceBlocks(world, center, MINESHAFT_EVIDENCE_RADIUS_XZ, MINESHAFT_EVIDENCE_RADIUS_Y)
                < 3
                || !hasStrongMineshaftEvidenceBlock(world, center, MINESHAFT_EVIDENCE_RADIUS_XZ, MINESHAFT_EVIDENCE_RADIUS_Y)) {
            return null;
        }

        class_2338 nearbyAnchor = findNearbyMineshaftPlacementAnchor(world, center);
        return nearbyAnchor == null ? center.method_10062() : nearbyAnchor;
    }

    private static class_2338 findNearbyMineshaftPlacementAnchor(class_3218 world, class_2338 center) {
        if (world == null || center == null) {
            return null;
        }

        for (int radius = 0; radius <= MINESHAFT_PLACEMENT_SEARCH_RADIUS; radius++) {
            for (class_2338 candidate : class_2338.method_10094(
                    center.method_10263() - radius,
                    Math.max(world.method_31607() + 1, center.method_10264() - MINESHAFT_PLACEMENT_VERTICAL_RADIUS),
                    center.method_10260() - radius,
                    center.method_10263() + radius,
                    Math.min(world.method_31600() - 2, center.method_10264() + MINESHAFT_PLACEMENT_VERTICAL_RADIUS),
                    center.method_10260() + radius)) {
                if (Math.max(Math.abs(candidate.method_10263() - center.method_10263()), Math.abs(candidate.method_10260() - center.method_10260())) != radius) {
                    continue;
                }
                if (!isChunkLoaded(world, candidate.method_10263(), candidate.method_10260())) {
                    continue;
                }
                if (isSafeMineshaftAnchorPos(world, candidate)) {
                    return candidate.method_10062();
                }
            }
        }

        return null;
    }

    private static boolean isSafeMineshaftAnchorPos(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }

        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        if (!world.method_8320(pos).method_26215() || !world.method_8320(pos.method_10084()).method_26215()) {
            return false;
        }
        if (!world.method_8316(pos).method_15769() || !world.method_8316(pos.method_10084()).method_15769()) {
            return false;
        }

        class_2338 floor = pos.method_10074();
        return world.method_8320(floor).method_26206(world, floor, class_2350.field_11036);
    }

    private static int countMineshaftEvidenceBlocks(class_3218 world, class_2338 center, int horizontalRadius, int verticalRadius) {
        if (world == null || center == null) {
            return 0;
        }

        int count = 0;
        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - horizontalRadius,
                Math.max(world.method_31607() + 1, center.method_10264() - verticalRadius),
                center.method_10260() - horizontalRadius,
                center.method_10263() + horizontalRadius,
                Math.min(world.method_31600() - 2, center.method_10264() + verticalRadius),
                center.method_10260() + horizontalRadius)) {
            if (!isChunkLoaded(world, checkedPos.method_10263(), checkedPos.method_10260())) {
                continue;
            }
            if (isMineshaftEvidenceBlock(world.method_8320(checkedPos))) {
                count++;
                if (count >= MINESHAFT_MIN_EVIDENCE_BLOCKS) {
                    return count;
                }
            }
        }
        return count;
    }

    private static boolean isMineshaftEvidenceBlock(class_2680 state) {
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return class_2960.method_60655("minecraft", "rail").equals(blockId)
                || class_2960.method_60655("minecraft", "cobweb").equals(blockId)
                || class_2960.method_60655("minecraft", "oak_planks").equals(blockId)
                || class_2960.method_60655("minecraft", "oak_fence").equals(blockId)
                || class_2960.method_60655("minecraft", "chain").equals(blockId);
    }

    private static boolean hasStrongMineshaftEvidenceBlock(class_3218 world, class_2338 center, int horizontalRadius, int verticalRadius) {
        if (world == null || center == null) {
            return false;
        }

        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - horizontalRadius,
                Math.max(world.method_31607() + 1, center.method_10264() - verticalRadius),
                center.method_10260() - horizontalRadius,
                center.method_10263() + horizontalRadius,
                Math.min(world.method_31600() - 2, center.method_10264() + verticalRadius),
                center.method_10260() + horizontalRadius)) {
            if (!isChunkLoaded(world, checkedPos.method_10263(), checkedPos.method_10260())) {
                continue;
            }
            if (isStrongMineshaftEvidenceBlock(world.method_8320(checkedPos))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStrongMineshaftEvidenceBlock(class_2680 state) {
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return class_2960.method_60655("minecraft", "rail").equals(blockId)
                || class_2960.method_60655("minecraft", "cobweb").equals(blockId);
    }

    private static class_2338 findSpawnPos(class_3218 world, class_2338 targetPos, class_2960 structureId) {
        if (structureId != null) {
            class_2338 structureSpawnPos = findUsableStructurePos(world, targetPos, structureId);
            if (structureSpawnPos != null) {
                return structureSpawnPos;
            }
        }

        return findUsableSurfacePosLoadedOnly(world, targetPos);
    }

    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        return findUsableStructureBlockPos(world, center, structureId);
    }

    public static class_2338 findUsableStructureBlockPos(class_3218 world, class_2338 center, class_2960 structureId) {
        return findUsableStructureBlockPos(world, center, structureId, null, 0);
    }

    public static class_2338 findUsableStructureBlockPos(class_3218 world, class_2338 center, class_2960 structureId, class_2338 avoidPos, int minDistance) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findUsableStructurePos(world, center, structureKey, avoidPos, minDistance);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        return findUsableStructurePos(world, center, structureKey, null, 0);
    }

    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey, class_2338 avoidPos, int minDistance) {
        if (center == null || structureKey == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 3;
        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        long minDistanceSquared = (long) Math.max(0, minDistance) * Math.max(0, minDistance);
        if (structureStart != null) {
            return findUsableStructurePosInPieces(world, center, structureStart, avoidPos, minDistanceSquared);
        }
        // No resolved start: scan square rings around the center in steps of 4 blocks
        for (int radius = 0; radius <= 64; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!isChunkLoaded(world, x, z)) {
                        continue;
                    }
                    int topY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z) - 2);
                    for (int y = topY; y >= minY; y--) {
                        class_2338 candidate = new class_2338(x, y, z);
                        if (avoidPos != null) {
                            long playerDx = (long) candidate.method_10263() - avoidPos.method_10263();
                            long playerDz = (long) candidate.method_10260() - avoidPos.method_10260();
                            if (playerDx * playerDx + playerDz * playerDz < minDistanceSquared) {
                                continue;
                            }
                        }
                        if (isUsableSpawnPos(world, candidate, structureKey)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static class_2338 findAnyContainedStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findAnyContainedStructurePos(world, center, structureKey);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static class_2338 findContainedSurfaceStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findContainedSurfaceStructurePos(world, center, structureKey);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static class_2338 findContainedSurfaceStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        if (structureStart != null) {
            class_2338 pieceSurface = findContainedSurfacePosInPieces(world, center, structureStart);
            if (pieceSurface != null) {
                return pieceSurface;
            }
        }

        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 0}, {-12, 0}, {0, 12}, {0, -12},
                {16, 0}, {-16, 0}, {0, 16}, {0, -16},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12},
                {20, 20}, {-20, 20}, {20, -20}, {-20, -20}
        };
        for (int[] offset : offsets) {
            class_2338 surface = surfaceAtLoadedOnly(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (surface == null) {
                continue;
            }
            if (structureStart != null) {
                if (isSurfaceInsideStructureStart(structureStart, surface)) {
                    return surface;
                }
                continue;
            }
            if (isInsideStructure(world, surface, structureKey)
                    || isInsideStructure(world, surface.method_10074(), structureKey)
                    || isInsideStructure(world, surface.method_10084(), structureKey)) {
                return surface;
            }
        }

        return null;
    }

    private static class_2338 findAnyContainedStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 2;
        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        if (structureStart != null) {
            // Clamp the center into each piece's bounds and take the first loaded one
            for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
                int x = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
                int minPieceY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
                int maxPieceY = Math.min(world.method_31600() - 2, pieceBounds.method_35419());
                if (minPieceY > maxPieceY) {
                    continue;
                }
                int y = class_3532.method_15340(center.method_10264(), minPieceY, maxPieceY);
                int z = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
                if (isChunkLoaded(world, x, z)) {
                    return new class_2338(x, y, z);
                }
            }
            return null;
        }
        for (int radius = 0; radius <= 64; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!isChunkLoaded(world, x, z)) {
                        continue;
                    }
                    int topY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z));
                    for (int y = topY; y >= minY; y--) {
                        class_2338 candidate = new class_2338(x, y, z);
                        if (isInsideStructure(world, candidate, structureKey)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static boolean isUsableSpawnPos(class_3218 world, class_2338 pos, class_5321<class_3195> structureKey) {
        if (pos.method_10264() <= world.method_31607() || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }

        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        if (structureKey != null && !isInsideStructure(world, pos, structureKey)) {
            return false;
        }

        class_2338 floor = pos.method_10074();
        class_2338 head = pos.method_10084();
        if (!world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
            return false;
        }

        if (!isSpawnBodyBlockClear(world, pos) || !isSpawnBodyBlockClear(world, head)) {
            return false;
        }

        return world.method_8316(pos).method_15769() && world.method_8316(head).method_15769();
    }

    private static boolean isInsideStructure(class_3218 world, class_2338 pos, class_5321<class_3195> structureKey) {
        class_3449 start = world.method_27056().method_41413(pos, entry -> entry.method_40225(structureKey));
        return start != null && start.method_16657();
    }

    private static class_2338 toSurfacePos(class_3218 world, class_2338 pos) {
        class_2338 surfacePos = findUsableSurfacePos(world, pos);
        if (surfacePos != null) {
            return surfacePos;
        }

        class_2338 spawnPos = world.method_43126();
        surfacePos = findUsableSurfacePos(world, spawnPos);
        if (surfacePos != null) {
            return surfacePos;
        }

        return new class_2338(spawnPos.method_10263(), Math.max(world.method_31607() + 2, spawnPos.method_10264()), spawnPos.method_10260());
    }

    private static class_2338 findUsableSurfacePos(class_3218 world, class_2338 center) {
        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12}
        };
        for (int[] offset : offsets) {
            class_2338 candidate = surfaceAt(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    private static class_2338 findAmbushSpawnPos(class_3218 world, class_2338 origin, int index) {
        int[][] offsets = new int[][]{
                {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {3, 1}, {-3, 1}, {3, -1}, {-3, -1},
                {4, 0}, {-4, 0}, {0, 4}, {0, -4}
        };
        int[] offset = offsets[Math.floorMod(index, offsets.length)];
        class_2338 candidate = findUsableNearbyAmbushPos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            return candidate;
        }

        candidate = findUsableSurfacePos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            return candidate;
        }

        return toSurfacePos(world, origin);
    }

    private static class_2338 findQuestAmbushSpawnPos(class_3218 world, class_2338 origin, int index, List<class_2338> validCaveSpawnPositions) {
        int[][] offsets = new int[][]{
                {5, 0}, {-5, 0}, {0, 5}, {0, -5},
                {7, 4}, {-7, 4}, {7, -4}, {-7, -4}
        };
        int[] offset = offsets[Math.floorMod(index, offsets.length)];
        class_2338 candidate = findUsableNearbyAmbushPos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            validCaveSpawnPositions.add(candidate);
            return candidate;
        }

        // Reuse a previously found position and look for a free spot in rings around it
        if (!validCaveSpawnPositions.isEmpty()) {
            class_2338 fallback = validCaveSpawnPositions.get(Math.floorMod(index, validCaveSpawnPositions.size()));
            for (int radius = 1; radius <= 3; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        class_2338 nearby = fallback.method_10069(dx, 0, dz);
                        if (isUsableAmbushPos(world, nearby)) {
                            validCaveSpawnPositions.add(nearby);
                            return nearby;
                        }
                    }
                }
            }
            return fallback;
        }

        class_2338 originCandidate = findUsableNearbyAmbushPos(world, origin);
        if (originCandidate != null) {
            validCaveSpawnPositions.add(originCandidate);
            return originCandidate;
        }

        return findAmbushSpawnPos(world, origin, index);
    }

    private static class_2338 findUsableNearbyAmbushPos(class_3218 world, class_2338 center) {
        int[][] offsets = new int[][]{
                {0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {3, 2}, {-3, 2}, {3, -2}, {-3, -2}
        };
        for (int dy = -3; dy <= 3; dy++) {
            for (int[] offset : offsets) {
                class_2338 candidate = center.method_10069(offset[0], dy, offset[1]);
                if (isUsableAmbushPos(world, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isUsableAmbushPos(class_3218 world, class_2338 pos) {
        if (world == null || pos == null || pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        return world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036)
                && isSpawnBodyBlockClear(world, pos)
                && isSpawnBodyBlockClear(world, pos.method_10084());
    }

    private static class_2338 findUsableSurfacePosLoadedOnly(class_3218 world, class_2338 center) {
        if (world == null || center == null) {
            return null;
        }

        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12}
        };
        for (int[] offset : offsets) {
            class_2338 candidate = surfaceAtLoadedOnly(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    private static class_2338 surfaceAtLoadedOnly(class_3218 world, int x, int z) {
        if (!isChunkLoaded(world, x, z)) {
            return null;
        }
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y <= world.method_31607() + 2) {
            y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        }
        if (y <= world.method_31607() + 2 || y >= world.method_31600()) {
            return null;
        }
        return new class_2338(x, y, z);
    }

    private static class_2338 surfaceAt(class_3218 world, int x, int z) {
        // Loads the chunk fully if needed
        world.method_8402(x >> 4, z >> 4, class_2806.field_12803, true);
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y <= world.method_31607() + 2) {
            y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        }
        if (y <= world.method_31607() + 2 || y >= world.method_31600()) {
            return null;
        }
        return new class_2338(x, y, z);
    }

    private static class_2338 toSurfacePosOld(class_3218 world, class_2338 pos) {
        int x = pos.method_10263();
        int z = pos.method_10260();
        int y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        return new class_2338(x, y, z);
    }
}
