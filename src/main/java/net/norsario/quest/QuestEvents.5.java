package net.norsario.quest;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.norsario.Norsario;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1271;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class QuestEvents {

    public static boolean prepareBreakBlockObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress, class_2338 origin, int fallbackY) {
        if (player == null || quest == null || progress == null) {
            return false;
        }

        boolean changed = false;
        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isGeneratedBlockObjective() || objective.getBlockId() == null || !progress.isObjectiveActive(objective)) {
                continue;
            }

            class_2960 structureId = getObjectiveStructureId(quest, objective, progress);
            if (structureId == null) {
                Norsario.LOGGER.warn("Quest {} objective {} generated block preparation skipped: no structure id.", quest.id(), objective.getId());
                continue;
            }

            class_2338 preparedTargetPos = progress.getObjectiveTargetPos(objective.getId());
            if (isPreparedObjectiveBlockPresent(player.method_51469(), objective, preparedTargetPos)) {
                progress.setThreatTargetPos(preparedTargetPos);
                QuestThreatTargetSpawner.cancelPendingStructureDestinationLocate(player.method_5667(), quest.id(), structureId);
                continue;
            }
            if (preparedTargetPos != null) {
                progress.setObjectiveTargetPos(objective.getId(), null);
                changed = true;
            }

            class_2338 structureAnchor = progress.getThreatTargetPos();
            class_2338 playerStructureAnchor = QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, player.method_24515())
                ? QuestThreatTargetSpawner.findLocalStructureAnchor(player.method_51469(), structureId, player.method_24515())
                : null;
            if (playerStructureAnchor != null) {
                structureAnchor = playerStructureAnchor;
                progress.setThreatTargetPos(playerStructureAnchor);
                changed = true;
            }

            class_2338 forceFallbackAnchor = structureAnchor != null ? structureAnchor : (origin != null ? origin : player.method_24515());
            boolean anchorWasInsideStructure = structureAnchor != null && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, structureAnchor);
            Norsario.LOGGER.info(
                "Preparing generated block objective {} for quest {}. block={}, required_mob={}, structure={}, force_place={}, initial_anchor={}, initial_anchor_inside={}, origin={}, fallback_y={}.",
                objective.getId(),
                quest.id(),
                objective.getBlockId(),
                objective.getRequiredMobId(),
                structureId,
                objective.shouldForcePlaceBlock(),
                structureAnchor,
                anchorWasInsideStructure,
                origin,
                fallbackY
            );
            if (!anchorWasInsideStructure) {
                structureAnchor = null;
                progress.setThreatTargetPos(null);
                changed = true;
            }
            if (structureAnchor == null) {
                class_2338 searchOrigin = origin == null ? player.method_24515() : origin;
                if (QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(player, quest, progress.getQuestGiverUuid(), progress, structureId, searchOrigin, objective.getSearchRadius())) {
                    Norsario.LOGGER.info("Quest {} objective {} queued progressive structure locate for {} from {}.", quest.id(), objective.getId(), structureId, searchOrigin);
                    continue;
                }
                if (!objective.shouldForcePlaceBlock()) {
                    continue;
                }
                structureAnchor = forceFallbackAnchor;
                Norsario.LOGGER.warn("Quest {} objective {} is force_place_block; using fallback anchor {} outside confirmed structure.", quest.id(), objective.getId(), structureAnchor);
            }

            int requiredAmount = getGeneratedBlockTargetAmount(progress, objective);
            ExistingObjectiveBlocks existingBlocks = objective.shouldForcePlaceBlock()
                ? new ExistingObjectiveBlocks(0, null)
                : countExistingObjectiveBlocks(player.method_51469(), objective, structureId, structureAnchor, requiredAmount);
            if (existingBlocks.firstPos() != null) {
                progress.setThreatTargetPos(existingBlocks.firstPos());
                progress.setObjectiveTargetPos(objective.getId(), existingBlocks.firstPos());
                changed = true;
            }
            if (existingBlocks.count() >= requiredAmount) {
                continue;
            }

            class_2338 firstPlacedPos = null;
            int placedCount = 0;
            int minPlacementDistance = class_2246.field_10260.equals(class_7923.field_41175.method_10223(objective.getBlockId())) ? 14 : 0;
            for (int i = existingBlocks.count(); i < requiredAmount; i++) {
                class_2338 placedPos = placeMissingObjectiveBlock(player.method_51469(), objective, structureId, structureAnchor, player.method_24515(), minPlacementDistance);
                if (placedPos == null && objective.shouldForcePlaceBlock()) {
                    Norsario.LOGGER.warn("Quest {} objective {} normal placement failed near {}; trying forced placement.", quest.id(), objective.getId(), structureAnchor);
                    placedPos = placeForcedObjectiveBlock(player.method_51469(), objective, structureId, structureAnchor, player.method_24515(), minPlacementDistance);
                }
                if (placedPos == null) {
                    Norsario.LOGGER.error("Quest {} objective {} failed to place block {} near anchor {}.", quest.id(), objective.getId(), objective.getBlockId(), structureAnchor);
                    break;
                }
                if (firstPlacedPos == null) {
                    firstPlacedPos = placedPos;
                }
                placedCount++;
            }
            if (firstPlacedPos != null) {
                progress.setThreatTargetPos(firstPlacedPos);
                progress.setObjectiveTargetPos(objective.getId(), firstPlacedPos);
                QuestThreatTargetSpawner.cancelPendingStructureDestinationLocate(player.method_5667(), quest.id(), structureId);
                changed = true;
                Norsario.LOGGER.info("Quest {} objective {} placed {} target block(s); first position {}.", quest.id(), objective.getId(), placedCount, firstPlacedPos);
                player.method_7353(class_2561.method_43470(objective.shouldForcePlaceBlock()
                    ? (placedCount == 1 ? "Quest block spawned near " : "Quest blocks spawned near ")
                    : (placedCount == 1 ? "Quest target restored near " : "Quest targets restored near "))
                    .method_10852(formatClickableBlockPos(firstPlacedPos))
                    .method_10852(class_2561.method_43470(".")), false);
            } else if (objective.shouldForcePlaceBlock()) {
                player.method_7353(class_2561.method_43470("Quest block could not be spawned near the target structure."), false);
            }
        }
        return changed;
    }

    private static void registerReadBookProgression() {
        UseItemCallback.EVENT.register((playerEntity, world, hand) -> {
            class_1799 stack = playerEntity.method_5998(hand);
            if (world.method_8608() || !(playerEntity instanceof class_3222 player)) {
                return class_1271.method_22430(stack);
            }

            QuestPlayer questPlayer = (QuestPlayer) player;
            for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                    continue;
                }
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                if (quest == null) {
                    continue;
                }
                for (QuestObjective objective : quest.allObjectives()) {
                    if (!objective.isReadBookObjective()
                        || !progress.isObjectiveActive(objective)
                        || progress.getObjectiveProgress(objective.getId()) >= progress.getObjectiveRequiredAmount(objective)) {
                        continue;
                    }
                    class_1792 item = player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
                    if (!QuestItemMarker.matches(stack, item, quest.id(), objective, progress)) {
                        continue;
                    }

                    int requiredAmount = progress.getObjectiveRequiredAmount(objective);
                    progress.setObjectiveProgress(objective.getId(), requiredAmount, requiredAmount);
                    progress.recomputeCompletion(quest);
                    if (!QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        QuestNetworking.syncQuestToClient(player, progress);
                    }
                    break;
                }
            }
            return class_1271.method_22430(stack);
        });
    }

    private static int getGeneratedBlockTargetAmount(PlayerQuestProgress progress, QuestObjective objective) {
        if (objective.isDetonateTntObjective()) {
            return 1;
        }
        return Math.max(1, progress.getObjectiveRequiredAmount(objective));
    }

    private record ExistingObjectiveBlocks(int count, class_2338 firstPos) {
    }

    private static ExistingObjectiveBlocks countExistingObjectiveBlocks(
        class_3218 world,
        QuestObjective objective,
        class_2960 structureId,
        class_2338 center,
        int maxCount
    ) {
        if (world == null || objective == null || structureId == null || center == null) {
            return new ExistingObjectiveBlocks(0, null);
        }

        int count = 0;
        class_2338 firstPos = null;
        int radius = Math.max(16, objective.getCompletionRange() > 0 ? objective.getCompletionRange() : 64);
        int minY = Math.max(world.method_31607() + 1, center.method_10264() - radius);
        int maxY = Math.min(world.method_31600() - 2, center.method_10264() + radius);
        for (class_2338 candidate : class_2338.method_10094(center.method_10263() - radius, minY, center.method_10260() - radius, center.method_10263() + radius, maxY, center.method_10260() + radius)) {
            if (!QuestThreatTargetSpawner.isInsideStructure(world, structureId, candidate)) {
                continue;
            }
            class_2680 state = world.method_8320(candidate);
            class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
            if (!objective.getBlockId().equals(blockId) || !matchesRequiredMob(objective, world.method_8321(candidate))) {
                continue;
            }
            if (firstPos == null) {
                firstPos = candidate.method_10062();
            }
            count++;
            if (count >= maxCount) {
                return new ExistingObjectiveBlocks(count, firstPos);
            }
        }
        return new ExistingObjectiveBlocks(count, firstPos);
    }

    private static class_2338 placeMissingObjectiveBlock(class_3218 world, QuestObjective objective, class_2960 structureId, class_2338 center, class_2338 avoidPos, int minDistance) {
        class_2248 block = (class_2248) class_7923.field_41175.method_10223(objective.getBlockId());
        if (world == null || objective == null || structureId == null || center == null || block == null) {
            return null;
        }

        int radius = Math.max(16, objective.getCompletionRange() > 0 ? objective.getCompletionRange() : 32);
        int minY = Math.max(world.method_31607() + 1, center.method_10264() - radius);
        int maxY = Math.min(world.method_31600() - 2, center.method_10264() + radius);

        class_2338 threatStyleCandidate = QuestThreatTargetSpawner.findUsableStructureBlockPos(world, center, structureId, avoidPos, minDistance);
        if (threatStyleCandidate != null && isSafeObjectiveBlockRestorePos(world, structureId, threatStyleCandidate)) {
            return placeObjectiveBlockAt(world, objective, threatStyleCandidate, block, "threat-style placement");
        }

        for (class_2338 candidate : class_2338.method_10094(center.method_10263() - radius, minY, center.method_10260() - radius, center.method_10263() + radius, maxY, center.method_10260() + radius)) {
            if (!isOutsideMinimumPlacementDistance(candidate, avoidPos, minDistance) || !isSafeObjectiveBlockRestorePos(world, structureId, candidate)) {
                continue;
            }
            return placeObjectiveBlockAt(world, objective, candidate, block, "exhaustive fallback");
        }
        return null;
    }

    private static class_2338 placeObjectiveBlockAt(class_3218 world, QuestObjective objective, class_2338 pos, class_2248 block, String placementMode) {
        class_2680 oldState = world.method_8320(pos);
        world.method_8501(pos, block.method_9564());
        configureObjectiveSpawner(world, objective, pos);
        int patchedBlocks = applyObjectiveBlockPatch(world, objective, pos);
        Norsario.LOGGER.info("Quest objective block {} placed at {} by {}; patched {} surrounding block(s).", objective.getId(), pos, placementMode, patchedBlocks);
        world.method_8413(pos, oldState, world.method_8320(pos), 3);
        return pos.method_10062();
    }

    private static class_2338 placeForcedObjectiveBlock(class_3218 world, QuestObjective objective, class_2960 structureId, class_2338 center, class_2338 avoidPos, int minDistance) {
        class_2248 block = (class_2248) class_7923.field_41175.method_10223(objective.getBlockId());
        if (world == null || objective == null || center == null || block == null) {
            return null;
        }

        int radius = Math.max(6, Math.min(24, objective.getCompletionRange() > 0 ? objective.getCompletionRange() : 16));
        int minY = Math.max(world.method_31607() + 1, center.method_10264() - radius);
        int maxY = Math.min(world.method_31600() - 2, center.method_10264() + radius);
        for (class_2338 candidate : class_2338.method_10094(center.method_10263() - radius, minY, center.method_10260() - radius, center.method_10263() + radius, maxY, center.method_10260() + radius)) {
            if (!isOutsideMinimumPlacementDistance(candidate, avoidPos, minDistance) || !isSafeForcedObjectiveBlockPos(world, structureId, candidate)) {
                continue;
            }
            class_2680 oldState = world.method_8320(candidate);
            world.method_8652(candidate, block.method_9564(), 3);
            configureObjectiveSpawner(world, objective, candidate);
            int patchedBlocks = applyObjectiveBlockPatch(world, objective, candidate);
            Norsario.LOGGER.info("Quest objective block {} placed at {} by forced placement; patched {} surrounding block(s).", objective.getId(), candidate, patchedBlocks);
            world.method_8413(candidate, oldState, world.method_8320(candidate), 3);
            return candidate.method_10062();
        }

        return QuestThreatTargetSpawner.isInsideStructure(world, structureId, center) && isOutsideMinimumPlacementDistance(center, avoidPos, minDistance)
            ? placeEmergencyForcedObjectiveBlock(world, objective, center, block)
            : null;
    }

    private static boolean isOutsideMinimumPlacementDistance(class_2338 pos, class_2338 avoidPos, int minDistance) {
        if (pos == null || avoidPos == null || minDistance <= 0) {
            return true;
        }
        long dx = (long) pos.method_10263() - avoidPos.method_10263();
        long dz = (long) pos.method_10260() - avoidPos.method_10260();
        long minimum = minDistance;
        return dx * dx + dz * dz >= minimum * minimum;
    }

    private static class_2338 placeEmergencyForcedObjectiveBlock(class_3218 world, QuestObjective objective, class_2338 center, class_2248 block) {
        class_2338 pos = new class_2338(
            center.method_10263(),
            Math.max(world.method_31607() + 2, Math.min(world.method_31600() - 3, center.method_10264())),
            center.method_10260()
        );
        class_2338 floor = pos.method_10074();
        if (world.method_8320(floor).method_26215() || !world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
            world.method_8652(floor, class_2246.field_10515.method_9564(), 3);
        }
        class_2680 oldState = world.method_8320(pos);
        world.method_8652(pos, block.method_9564(), 3);
        if (!world.method_8320(pos.method_10084()).method_26215()) {
            world.method_8652(pos.method_10084(), class_2246.field_10124.method_9564(), 3);
        }
        configureObjectiveSpawner(world, objective, pos);
        int patchedBlocks = applyObjectiveBlockPatch(world, objective, pos);
        world.method_8413(pos, oldState, world.method_8320(pos), 3);
        Norsario.LOGGER.warn("Quest objective block {} used emergency forced placement at {}; patched {} surrounding block(s).", objective.getId(), pos, patchedBlocks);
        return pos.method_10062();
    }

    private static boolean isSafeForcedObjectiveBlockPos(class_3218 world, class_2960 structureId, class_2338 pos) {
        if (world == null || structureId == null || pos == null || !QuestThreatTargetSpawner.isInsideStructure(world, structureId, pos)) {
            return false;
        }
        if (!world.method_8320(pos).method_26215() || !world.method_8320(pos.method_10084()).method_26215() || !world.method_8316(pos).method_15769()) {
            return false;
        }
        class_2338 floor = pos.method_10074();
        return world.method_8320(floor).method_26206(world, floor, class_2350.field_11036);
    }

    private static boolean isSafeObjectiveBlockRestorePos(class_3218 world, class_2960 structureId, class_2338 pos) {
        if (world == null || structureId == null || pos == null || !QuestThreatTargetSpawner.isInsideStructure(world, structureId, pos)) {
            return false;
        }
        if (!world.method_8320(pos).method_26215() || !world.method_8316(pos).method_15769()) {
            return false;
        }
        class_2338 floor = pos.method_10074();
        return world.method_8320(floor).method_26206(world, floor, class_2350.field_11036);
    }

    private static void configureObjectiveSpawner(class_3218 world, QuestObjective objective, class_2338 pos) {
        if (objective.getRequiredMobId() == null) {
            return;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (!(blockEntity instanceof class_2636 spawnerBlockEntity)) {
            return;
        }
        class_1299<?> entityType = (class_1299<?>) class_7923.field_41177.method_10223(objective.getRequiredMobId());
        spawnerBlockEntity.method_11390().method_8274(entityType, world, world.method_8409(), pos);
        if (objective.hasSpawnEquipment()) {
            class_2487 entityNbt = createSpawnerEntityNbt(world, objective);
            class_2487 spawnDataNbt = new class_2487();
            spawnDataNbt.method_10566("entity", entityNbt);
            class_2487 spawnerNbt = spawnerBlockEntity.method_11390().method_8272(new class_2487());
            spawnerNbt.method_10566("SpawnData", spawnDataNbt);
            spawnerBlockEntity.method_11390().method_8280(world, pos, spawnerNbt);
        }
        blockEntity.method_5431();
    }

    private static class_2487 createSpawnerEntityNbt(class_3218 world, QuestObjective objective) {
        class_2487 entityNbt = new class_2487();
        entityNbt.method_10582("id", objective.getRequiredMobId().toString());

        if (objective.getSpawnEquipment().containsKey("mainhand")) {
            class_2487 mainhand = createEquipmentNbt(world, objective, "mainhand");
            class_2499 handItems = new class_2499();
            handItems.add(mainhand == null ? new class_2487() : mainhand);
            handItems.add(new class_2487());
            entityNbt.method_10566("HandItems", handItems);

            class_2499 handDropChances = new class_2499();
            handDropChances.add(class_2494.method_23244(0.0F));
            handDropChances.add(class_2494.method_23244(0.0F));
            entityNbt.method_10566("HandDropChances", handDropChances);
        }

        String[] armorSlots = {"feet", "legs", "chest", "head"};
        boolean hasArmor = false;
        class_2499 armorItems = new class_2499();
        class_2499 armorDropChances = new class_2499();
        for (String slot : armorSlots) {
            class_2487 equipment = createEquipmentNbt(world, objective, slot);
            armorItems.add(equipment == null ? new class_2487() : equipment);
            armorDropChances.add(class_2494.method_23244(0.0F));
            hasArmor = hasArmor || equipment != null;
        }
        if (hasArmor) {
            entityNbt.method_10566("ArmorItems", armorItems);
            entityNbt.method_10566("ArmorDropChances", armorDropChances);
        }
        return entityNbt;
    }

}
