/*
 * Places a quest container for the player's active collect-item and read-book objectives that are
 * flagged to spawn in a chest, and announces its position. One anchor objective decides the target
 * (a stored or newly located structure position, a queued progressive structure locate, or a fixed
 * offset from the quest giver), the container block and an optional block patch. A search then
 * picks a usable spot, the block is placed, and each eligible item is marked and put into a random
 * empty slot. The player's progress is shared state: the threat target, the chest position and
 * per-objective prepared flags are read and written here, so a filled objective is not filled
 * again.
 */
package net.norsario.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.norsario.Norsario;
import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2488;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2577;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class QuestItemChestSpawner {
    /**
     * Passed as the duration to QuestThreatTargetSpawner.forceAmbushArea around the chest once it
     * has been filled.
     */
    private static final int FORCE_LOAD_TICKS = 600;
    /**
     * Clear blocks needed above the chest block; isUsableChestPos checks offsets 0 through this
     * value, so with 1 the chest block and the block above it must both be clear.
     */
    private static final int REQUIRED_AIR_ABOVE_CHEST = 1;
    /**
     * Ring limit for the fallback search near a structure target: rings 0 to 24 cover a 49 by 49
     * square of columns.
     */
    private static final int CONFIRMED_STRUCTURE_CHEST_FALLBACK_RADIUS = 24;
    /**
     * Never replaced by a block patch, whether as the block already there or as the randomly
     * picked replacement.
     */
    private static final Set<class_2248> PROTECTED_PATCH_BLOCKS = Set.of(
            class_2246.field_37571,
            class_2246.field_28108,
            class_2246.field_43231,
            class_2246.field_37570,
            class_2246.field_38420
    );

    /**
     * Static methods only; no instances.
     */
    private QuestItemChestSpawner() {
    }

    /**
     * Places a quest container near the objective's target (a located structure, or an offset from the
     * quest giver), fills it with every unprepared active chest item objective and tells the player where it is.
     * Objectives that are already prepared are skipped.
     */
    public static void prepareQuestItemChest(class_3222 player, class_1309 giver, QuestDefinition quest, PlayerQuestProgress progress) {
        // A missing giver ends the call quietly; otherwise the giver's position is used as the
        // search origin.
        if (giver == null) {
            return;
        }

        prepareQuestItemChest(player, giver.method_24515(), quest, progress);
    }

    public static void prepareQuestItemChest(class_3222 player, class_2338 giverPos, QuestDefinition quest, PlayerQuestProgress progress) {
        // Not confirmed, so the target is resolved through locateChestTarget and any loaded chunk
        // may hold the chest.
        prepareQuestItemChest(player, giverPos, quest, progress, false, null);
    }

    public static void prepareQuestItemChestAtConfirmedTarget(class_3222 player, class_2338 giverPos, QuestDefinition quest, PlayerQuestProgress progress, class_2791 confirmedFullChunk) {
        // The stored threat target becomes the target and only the given chunk is searched; a null
        // chunk keeps the stored target but allows any loaded chunk.
        prepareQuestItemChest(player, giverPos, quest, progress, true, confirmedFullChunk == null ? null : confirmedFullChunk.method_12004());
    }

    /**
     * The order matters: resolve the target, possibly hand off to a progressive locate, find a
     * spot, place and verify the block, record positions, patch the surroundings, then fill slots.
     * Each step that fails returns early, leaving the objectives unprepared.
     */
    private static void prepareQuestItemChest(class_3222 player, class_2338 giverPos, QuestDefinition quest, PlayerQuestProgress progress, boolean confirmedFullTargetChunk, class_1923 confirmedFullChunkPos) {
        if (player == null || giverPos == null || quest == null || progress == null) {
            return;
        }

        // Once every eligible objective is prepared, further calls do nothing.
        if (!hasUnpreparedActiveChestItemObjective(quest, progress)) {
            return;
        }

        class_3218 world = player.method_51469();
        QuestObjective anchorObjective = getChestAnchorObjective(quest, progress);

        // On the confirmed path the stored target may be null, and for a structure anchor the
        // progressive locate below is then tried.
        class_2338 targetPos = confirmedFullTargetChunk
                ? progress.getThreatTargetPos()
                : locateChestTarget(world, giverPos, anchorObjective, progress);
        // Only structure-anchored objectives can defer. If the locate is queued, nothing is placed
        // now. If it is not queued, the null target makes findChestPos return null and the player
        // gets the failure message.
        if (targetPos == null && anchorObjective != null && anchorObjective.getStructureId() != null) {
            boolean queued = QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    anchorObjective.getStructureId(),
                    giverPos,
                    anchorObjective.getSearchRadius()
            );
            if (queued) {
                Norsario.LOGGER.info(
                        "Quest {} container queued progressive structure locate for {} from {} with radius {}.",
                        quest.id(),
                        anchorObjective.getStructureId(),
                        giverPos,
                        anchorObjective.getSearchRadius()
                );
                return;
            }
        }

        // A target that is already stored is not replaced here; it is overwritten by the chest
        // position once placement succeeds.
        if (targetPos != null && progress.getThreatTargetPos() == null) {
            progress.setThreatTargetPos(targetPos);
        }

        class_2338 chestPos = findChestPos(world, targetPos, anchorObjective, confirmedFullChunkPos);
        if (chestPos == null) {
            Norsario.LOGGER.warn(
                    "Quest {} container placement found no usable loaded position near target {} for structure {}.",
                    quest.id(),
                    targetPos,
                    anchorObjective == null ? null : anchorObjective.getStructureId()
            );
            player.method_7353(class_2561.method_43470("Quest container could not be placed near the target structure."), false);
            return;
        }

        class_2248 containerBlock = getContainerBlock(anchorObjective);
        // The block goes in before its inventory is checked, so a configured block without one is
        // replaced by a chest in the same spot.
        world.method_8501(chestPos, containerBlock.method_9564());

        class_2586 blockEntity = world.method_8321(chestPos);
        // The comparison with the chest block stops a chest from being re-placed when the chest
        // itself yields no inventory; that case reaches the failure below.
        if (!(blockEntity instanceof class_1263) && containerBlock != class_2246.field_10034) {
            Norsario.LOGGER.warn(
                    "Quest {} container block {} at {} does not expose an Inventory. Falling back to minecraft:chest.",
                    quest.id(),
                    class_7923.field_41175.method_10221(containerBlock),
                    chestPos
            );
            containerBlock = class_2246.field_10034;
            world.method_8501(chestPos, containerBlock.method_9564());
            blockEntity = world.method_8321(chestPos);
        }

        if (!(blockEntity instanceof final class_1263 inventory)) {
            player.method_7353(class_2561.method_43470("Quest container could not be prepared."), false);
            Norsario.LOGGER.warn(
                    "Quest {} container block {} at {} does not expose an Inventory.",
                    quest.id(),
                    class_7923.field_41175.method_10221(containerBlock),
                    chestPos
            );
            return;
        }

        // From here the threat target is the chest itself, not the structure point it was searched
        // from.
        progress.setQuestItemChestPos(chestPos);
        progress.setThreatTargetPos(chestPos);
        // The patch runs after placement; it skips the center and any position holding a block
        // entity, so the container is left intact.
        applyContainerBlockPatch(world, anchorObjective, chestPos);

        // Each eligible objective gets its own stack in its own random empty slot. An objective is
        // marked prepared only when a slot was found, so if the container is full it stays
        // unprepared and counts for a later call.
        for (QuestObjective objective : quest.allObjectives()) {
            if (!isUnpreparedActiveChestItemObjective(objective, progress)) {
                continue;
            }

            // The item comes from a registry lookup of the objective's item id; if the lookup
            // yields null the objective is skipped and stays unprepared.
            class_1792 item = world.method_30349()
                    .method_30530(class_7924.field_41197)
                    .method_10223(objective.getItemId());
            if (item == null) {
                Norsario.LOGGER.warn("Quest {} container item {} does not exist.", quest.id(), objective.getItemId());
                continue;
            }

            // The stack has the objective's amount and is tagged by QuestItemMarker with the quest
            // id, objective, chest position and progress.
            class_1799 stack = QuestItemMarker.mark(
                    new class_1799(item, objective.getAmount()),
                    quest.id(),
                    objective,
                    chestPos,
                    progress
            );
            int slot = getRandomEmptySlot(inventory, world.method_8409());
            if (slot >= 0) {
                inventory.method_5447(slot, stack);
                progress.markQuestItemChestPrepared(objective.getId());
            }
        }

        // Called once, after all slots have been set.
        inventory.method_5431();

        QuestThreatTargetSpawner.forceAmbushArea(
                world,
                chestPos,
                FORCE_LOAD_TICKS
        );

        // The wording depends on whether the anchor objective has a block patch; the coordinates
        // are clickable.
        player.method_7353(
                class_2561.method_43470(anchorObjective != null && anchorObjective.hasBlockPatch()
                        ? "A corrupted quest container has been marked near "
                        : "Quest container marked near ")
                        .method_10852(formatClickableBlockPos(chestPos))
                        .method_10852(class_2561.method_43470(".")),
                false
        );
    }

    /**
     * The loop walks a cube of side 2r+1 around the center, clamped to the world's height limits,
     * and keeps points within the squared radius. For example, radius 3 gives a 7x7x7 cube of 343
     * points, and only those at squared distance 9 or less are patched. Each point must pass, in
     * order, the surroundings test, the distance falloff, a valid random block pick and the
     * protected set.
     */
    private static void applyContainerBlockPatch(class_3218 world, QuestObjective objective, class_2338 center) {
        if (world == null || objective == null || center == null || !objective.hasBlockPatch()) {
            return;
        }

        QuestBlockPatchData patch = objective.getBlockPatch();
        int radius = patch.radius();
        int radiusSquared = radius * radius;
        int patchedBlocks = 0;

        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - radius,
                Math.max(world.method_31607(), center.method_10264() - radius),
                center.method_10260() - radius,
                center.method_10263() + radius,
                Math.min(world.method_31600() - 1, center.method_10264() + radius),
                center.method_10260() + radius
        )) {
            class_2338 patchPos = checkedPos.method_10062();
            // The center holds the container and is never patched.
            if (patchPos.equals(center) || patchPos.method_10262(center) > radiusSquared) {
                continue;
            }
            if (!canPatchContainerSurrounding(world, patchPos, patch.replaceSolidOnly())) {
                continue;
            }
            if (!shouldPatchAtDistance(world, patchPos, center, radius, patch.falloffStart())) {
                continue;
            }

            class_2960 replacementId = patch.pickBlock(world.method_8409());
            // Unknown or null picks are skipped for that position only; the loop continues with
            // the next one.
            if (replacementId == null || !class_7923.field_41175.method_10250(replacementId)) {
                continue;
            }

            class_2248 replacement = class_7923.field_41175.method_10223(replacementId);
            if (PROTECTED_PATCH_BLOCKS.contains(replacement)) {
                continue;
            }

            world.method_8652(patchPos, replacement.method_9564(), 3);
            patchedBlocks++;
        }

        // The count includes only blocks actually set, not the points that were checked.
        Norsario.LOGGER.info(
                "Applied quest container block_patch for objective {} around {}: {} block(s) changed.",
                objective.getId(),
                center,
                patchedBlocks
        );
    }

    /**
     * A position is rejected if it is air, holds a fluid, gives a negative value from
     * method_26214, is a protected block or carries a block entity. The last test keeps
     * containers, the quest one included, out of the patch. With replaceSolidOnly the block must
     * also pass the same upward-face test used for the chest floor.
     */
    private static boolean canPatchContainerSurrounding(class_3218 world, class_2338 pos, boolean replaceSolidOnly) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()
                || !world.method_8316(pos).method_15769()
                || state.method_26214(world, pos) < 0.0f
                || PROTECTED_PATCH_BLOCKS.contains(state.method_26204())
                || world.method_8321(pos) != null) {
            return false;
        }

        return !replaceSolidOnly || state.method_26206(world, pos, class_2350.field_11036);
    }

    // Beyond the falloff start the patch thins out towards its edge, scattered by a position-based noise.
    private static boolean shouldPatchAtDistance(class_3218 world, class_2338 pos, class_2338 center, int radius, double falloffStart) {
        // Example: radius 8, falloffStart 0.5, distance 6 gives 0.75 normalized. edgeProgress is
        // (0.75-0.5)/0.5 = 0.5 and density is 0.96-0.42 = 0.54. Noise 0.82 to 1.18 then gives a
        // chance of about 0.44 to 0.64. The falloffStart of 1 or more check also avoids dividing
        // by zero in edgeProgress.
        double normalizedDistance = Math.min(1.0D, Math.sqrt(pos.method_10262(center)) / radius);
        if (normalizedDistance <= falloffStart || falloffStart >= 1.0D) {
            return true;
        }

        // The hash depends only on coordinates, so a position's noise factor is fixed; only the
        // final draw uses the world's random source.
        int hash = Math.abs((pos.method_10263() * 73428767) ^ (pos.method_10264() * 912931) ^ (pos.method_10260() * 42317861));
        double edgeProgress = (normalizedDistance - falloffStart) / (1.0D - falloffStart);
        double density = 0.96D - edgeProgress * 0.84D;
        double noise = 0.82D + (hash % 37) / 100.0D;
        // The chance is clamped to between 0.08 and 0.96, so edge positions can still be patched
        // and inner thinned ones can still be skipped.
        return world.method_8409().method_43058() < Math.max(0.08D, Math.min(0.96D, density * noise));
    }

    /**
     * Stops at the first eligible objective; null quest or progress yields false.
     */
    static boolean hasUnpreparedActiveChestItemObjective(
            QuestDefinition quest,
            PlayerQuestProgress progress
    ) {
        if (quest == null || progress == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (isUnpreparedActiveChestItemObjective(objective, progress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The first eligible objective that has a structure id wins, then the first eligible one, then
     * null. The anchor's target, container block and patch apply to the whole container, even
     * though every eligible objective's item goes into it.
     */
    private static QuestObjective getChestAnchorObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (isUnpreparedActiveChestItemObjective(objective, progress) && objective.getStructureId() != null) {
                return objective;
            }
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (isUnpreparedActiveChestItemObjective(objective, progress)) {
                return objective;
            }
        }

        return null;
    }

    /**
     * Progress must not be null; callers check this before calling. Eligible means collect-item or
     * read-book, flagged for a chest, active, and not yet prepared.
     */
    private static boolean isUnpreparedActiveChestItemObjective(
            QuestObjective objective,
            PlayerQuestProgress progress
    ) {
        return objective != null
                && (objective.isCollectItemObjective() || objective.isReadBookObjective())
                && objective.shouldSpawnInChest()
                && progress.isObjectiveActive(objective)
                && !progress.isQuestItemChestPrepared(objective.getId());
    }

    /**
     * Collects the indices of empty slots and draws one with the list size as the bound. For
     * example, with slots 0, 3 and 7 empty, the draw is over 3 entries. Returns -1 for a missing
     * argument, a zero-size inventory or no empty slot.
     */
    private static int getRandomEmptySlot(class_1263 inventory, class_5819 random) {
        if (inventory == null || random == null || inventory.method_5439() <= 0) {
            return -1;
        }

        List<Integer> emptySlots = new ArrayList<>();
        for (int i = 0; i < inventory.method_5439(); i++) {
            if (inventory.method_5438(i).method_7960()) {
                emptySlots.add(i);
            }
        }

        if (emptySlots.isEmpty()) {
            return -1;
        }

        return emptySlots.get(random.method_43048(emptySlots.size()));
    }

    /**
     * A null objective, no configured id, or an id missing from the block registry all give the
     * chest block; only the missing id is logged.
     */
    private static class_2248 getContainerBlock(QuestObjective objective) {
        class_2960 containerBlockId = objective == null ? null : objective.getContainerBlockId();
        if (containerBlockId == null) {
            return class_2246.field_10034;
        }

        if (!class_7923.field_41175.method_10250(containerBlockId)) {
            Norsario.LOGGER.warn(
                    "Quest objective {} requested missing container block {}. Falling back to minecraft:chest.",
                    objective.getId(),
                    containerBlockId
            );
            return class_2246.field_10034;
        }

        return class_7923.field_41175.method_10223(containerBlockId);
    }

    /**
     * For a structure anchor, the stored target is reused while it still lies inside the
     * structure; otherwise the structure is located within the objective's search radius, and null
     * is returned if nothing is found. Without a structure the target is the giver's position
     * moved 24 blocks on x and on z; its height is replaced later by the column surface.
     */
    private static class_2338 locateChestTarget(class_3218 world, class_2338 giverPos, QuestObjective objective, PlayerQuestProgress progress) {
        if (world == null || giverPos == null) {
            return null;
        }

        if (objective != null && objective.getStructureId() != null) {
            class_2338 existingTarget = progress == null ? null : progress.getThreatTargetPos();
            if (existingTarget != null
                    && QuestThreatTargetSpawner.isInsideStructure(world, objective.getStructureId(), existingTarget)) {
                return existingTarget;
            }

            class_2338 located = QuestThreatTargetSpawner.locateStructureTarget(
                    world,
                    objective.getStructureId(),
                    giverPos,
                    objective.getSearchRadius()
            );
            if (located != null) {
                return located;
            }

            return null;
        }

        return giverPos.method_10069(24, 0, 24);
    }

    /**
     * Structure anchors first search inside the structure, then fall back to any usable loaded
     * spot near the target, which may return null. Other anchors try fixed surface offsets and
     * return the first usable one.
     */
    private static class_2338 findChestPos(class_3218 world, class_2338 targetPos, QuestObjective objective, class_1923 confirmedFullChunkPos) {
        if (world == null || targetPos == null) {
            return null;
        }

        if (objective != null && objective.getStructureId() != null) {
            class_2338 structureChestPos = findChestPosInsideStructure(
                    world,
                    targetPos,
                    objective.getStructureId(),
                    placementLoadedCheckRadius(objective),
                    confirmedFullChunkPos
            );
            if (structureChestPos != null) {
                return structureChestPos;
            }

            class_2338 nearbyChestPos = findLoadedChestPosNearConfirmedStructure(
                    world,
                    targetPos,
                    placementLoadedCheckRadius(objective),
                    confirmedFullChunkPos
            );
            if (nearbyChestPos != null) {
                Norsario.LOGGER.info(
                        "Quest container using loaded fallback position {} near confirmed structure target {} for {}.",
                        nearbyChestPos,
                        targetPos,
                        objective.getStructureId()
                );
            }

            return nearbyChestPos;
        }

        // Candidates from the target outwards: the center, then 4 blocks out on each axis, then
        // (±8, ±3), then 12 blocks out.
        int[][] offsets = new int[][] {
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 3}, {-8, 3}, {8, -3}, {-8, -3},
                {12, 0}, {-12, 0}, {0, 12}, {0, -12}
        };

        for (int[] offset : offsets) {
            // surfaceAt requests the column's chunk before reading its height, unlike the
            // structure searches, which skip columns whose chunk fails
            // canInspectChestCandidateChunk.
            class_2338 candidate = surfaceAt(world, targetPos.method_10263() + offset[0], targetPos.method_10260() + offset[1]);
            if (isUsableChestPos(world, candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Visits square rings 0 to 96 around the center, at most 193x193 columns, and scans each
     * column downwards from its surface height. It returns the first usable position that touches
     * the structure.
     */
    private static class_2338 findChestPosInsideStructure(
            class_3218 world,
            class_2338 center,
            class_2960 structureId,
            int loadedCheckRadius,
            class_1923 confirmedFullChunkPos
    ) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        // Two below the top, so the chest and the block above it stay under the top, matching the
        // y+1 limit in isUsableChestPos.
        int maxY = world.method_31600() - 2;

        // Search outwards ring by ring around the center.
        for (int radius = 0; radius <= 96; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only pairs on the ring's edge (Chebyshev distance equal to radius).
                    // For example, radius 2 walks 25 pairs and keeps 16, so ring r holds 8r
                    // columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!canInspectChestCandidateChunk(world, x, z, confirmedFullChunkPos)) {
                        continue;
                    }

                    // The scan starts at the column's heightmap value, clamped to maxY.
                    int topY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z));
                    for (int y = topY; y >= minY; y--) {
                        class_2338 candidate = new class_2338(x, y, z);
                        if (isUsableStructureChestPos(world, candidate, structureId, loadedCheckRadius)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Each column tries its surface first, then heights around the target's y in the order y, y+1,
     * y-1, up to ±8. For example, from y 64 it tries 64, 65, 63, and so on to 72 and 56.
     * Candidates need not be inside the structure.
     */
    private static class_2338 findLoadedChestPosNearConfirmedStructure(
            class_3218 world,
            class_2338 center,
            int loadedCheckRadius,
            class_1923 confirmedFullChunkPos
    ) {
        if (world == null || center == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 1 - REQUIRED_AIR_ABOVE_CHEST;

        for (int radius = 0; radius <= CONFIRMED_STRUCTURE_CHEST_FALLBACK_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!canInspectChestCandidateChunk(world, x, z, confirmedFullChunkPos)) {
                        continue;
                    }

                    int surfaceY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z));
                    class_2338 surface = new class_2338(x, surfaceY, z);
                    if (isUsableChestPos(world, surface, loadedCheckRadius)) {
                        return surface;
                    }

                    // Otherwise try heights alternating above and below the target's height.
                    int preferredY = class_3532.method_15340(center.method_10264(), minY, maxY);
                    for (int offset = 0; offset <= 8; offset++) {
                        class_2338 above = new class_2338(x, preferredY + offset, z);
                        if (above.method_10264() <= maxY && isUsableChestPos(world, above, loadedCheckRadius)) {
                            return above;
                        }

                        if (offset == 0) {
                            continue;
                        }

                        class_2338 below = new class_2338(x, preferredY - offset, z);
                        if (below.method_10264() >= minY && isUsableChestPos(world, below, loadedCheckRadius)) {
                            return below;
                        }
                    }
                }
            }
        }

        return null;
    }

    // With a confirmed chunk only that chunk is inspected, otherwise any loaded chunk.
    private static boolean canInspectChestCandidateChunk(class_3218 world, int blockX, int blockZ, class_1923 confirmedFullChunkPos) {
        if (world == null) {
            return false;
        }

        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        if (confirmedFullChunkPos != null) {
            return confirmedFullChunkPos.field_9181 == chunkX && confirmedFullChunkPos.field_9180 == chunkZ;
        }

        return world.method_14178().method_12123(chunkX, chunkZ);
    }

    private static class_2338 surfaceAt(class_3218 world, int x, int z) {
        world.method_8402(x >> 4, z >> 4, class_2806.field_12803, true);
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        return new class_2338(x, y, z);
    }

    private static boolean isUsableChestPos(class_3218 world, class_2338 pos) {
        return isUsableChestPos(world, pos, 1);
    }

    private static boolean isUsableChestPos(class_3218 world, class_2338 pos, int loadedCheckRadius) {
        if (world == null || pos == null) {
            return false;
        }

        // The chest must sit above the bottom limit, and the air block above it must stay below
        // the top limit.
        if (pos.method_10264() <= world.method_31607() || pos.method_10264() + REQUIRED_AIR_ABOVE_CHEST >= world.method_31600()) {
            return false;
        }

        // Stay off chunk borders.
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        // Local coordinates 0 and 15 are the chunk's edge columns; floorMod keeps this correct for
        // negative coordinates, for example x -17 gives 15 and is rejected.
        if (localX == 0 || localX == 15 || localZ == 0 || localZ == 15) {
            return false;
        }

        // Because edge columns are excluded, radius 1 never crosses into a neighbouring chunk, so
        // only the chest's own chunk is checked; larger radii from patches reach further.
        if (!arePlacementChunksLoaded(world, pos, Math.max(1, loadedCheckRadius))) {
            return false;
        }

        class_2338 floor = pos.method_10074();
        // The block below must pass the upward-face test, so the chest rests on a solid floor.
        if (!world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
            return false;
        }

        for (int yOffset = 0; yOffset <= REQUIRED_AIR_ABOVE_CHEST; yOffset++) {
            class_2338 checkPos = pos.method_10086(yOffset);
            if (!isChestSpaceClear(world, checkPos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any fluid fails the check. Otherwise the space is clear if it is air, has an empty collision
     * shape, or its block is an instance of class_2577 or class_2488, which pass regardless of
     * shape.
     */
    private static boolean isChestSpaceClear(class_3218 world, class_2338 pos) {
        if (world == null || pos == null || !world.method_8316(pos).method_15769()) {
            return false;
        }

        class_2680 state = world.method_8320(pos);
        return state.method_26215()
                || state.method_26220(world, pos).method_1110()
                || state.method_26204() instanceof class_2577
                || state.method_26204() instanceof class_2488;
    }

    /**
     * The structure test accepts the position itself or the block below or above it, so a chest
     * standing on a structure floor or just beneath its roof still counts.
     */
    private static boolean isUsableStructureChestPos(class_3218 world, class_2338 pos, class_2960 structureId, int loadedCheckRadius) {
        if (!isUsableChestPos(world, pos, loadedCheckRadius)) {
            return false;
        }

        return QuestThreatTargetSpawner.isInsideStructure(world, structureId, pos)
                || QuestThreatTargetSpawner.isInsideStructure(world, structureId, pos.method_10074())
                || QuestThreatTargetSpawner.isInsideStructure(world, structureId, pos.method_10084());
    }

    /**
     * The patch radius plus one block; for example radius 5 gives 6, so every chunk the patch can
     * reach, plus a margin of one block, must be loaded. Without a patch the radius is 1.
     */
    private static int placementLoadedCheckRadius(QuestObjective objective) {
        if (objective == null || !objective.hasBlockPatch() || objective.getBlockPatch() == null) {
            return 1;
        }

        return Math.max(1, objective.getBlockPatch().radius() + 1);
    }

    /**
     * Chunk bounds come from the ±radius box. For example, x 30 with radius 6 spans blocks 24 to
     * 36, which is chunks 1 to 2; every chunk in the range must be loaded.
     */
    private static boolean arePlacementChunksLoaded(class_3218 world, class_2338 center, int radius) {
        if (world == null || center == null) {
            return false;
        }

        int minChunkX = (center.method_10263() - radius) >> 4;
        int maxChunkX = (center.method_10263() + radius) >> 4;
        int minChunkZ = (center.method_10260() - radius) >> 4;
        int maxChunkZ = (center.method_10260() + radius) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!world.method_14178().method_12123(chunkX, chunkZ)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The label shows the coordinates, and its style carries a click event built from a /tp
     * command to the same block coordinates.
     */
    private static class_5250 formatClickableBlockPos(class_2338 pos) {
        String label = "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
        String command = "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();

        return class_2561.method_43470(label).method_27694(style -> style.method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command)));
    }
}
