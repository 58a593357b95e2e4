package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1541;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class QuestEvents {
    private static final Map<UUID, ProcessedBlockBreak> PROCESSED_BLOCK_BREAKS = new HashMap<>();
    private static final List<PendingBlockPlacement> PENDING_BLOCK_PLACEMENTS = new ArrayList<>();

    private record PendingBlockPlacement(UUID playerUuid, class_5321<class_1937> worldKey, class_2960 blockId,
                                         class_2338 clickedPos, class_2338 adjacentPos,
                                         Map<class_2338, class_2680> statesBeforePlacement, int retryTicks) {
        private PendingBlockPlacement retry() {
            return new PendingBlockPlacement(playerUuid, worldKey, blockId, clickedPos, adjacentPos, statesBeforePlacement, retryTicks - 1);
        }
    }

    private record ProcessedBlockBreak(class_5321<class_1937> worldKey, class_2338 pos, long tick) {
    }

    public static void handleBlockBroken(class_1657 playerEntity, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!(playerEntity instanceof class_3222 player)) {
            return;
        }
        if (state == null || state.method_26215()) {
            return;
        }

        // Ignore a repeated break event for the same block in the same tick
        ProcessedBlockBreak currentBreak = new ProcessedBlockBreak(player.method_51469().method_27983(), pos.method_10062(), player.method_51469().method_8510());
        if (currentBreak.equals(PROCESSED_BLOCK_BREAKS.put(player.method_5667(), currentBreak))) {
            return;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;
        var brokenBlockId = class_7923.field_41175.method_10221(state.method_26204());
        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) continue;

            var quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null) continue;

            boolean changed = false;
            for (QuestObjective objective : quest.allObjectives()) {
                if (!progress.isObjectiveActive(objective)) continue;
                if (!objective.isBreakBlockObjective()) continue;
                if (!matchesObjectiveBlock(objective, state, blockEntity, brokenBlockId)) continue;
                if (!matchesRequiredMob(objective, blockEntity, brokenBlockId)) continue;
                if (!isWithinObjectiveBlockRange(player, quest, progress, objective, pos)) continue;
                progress.addObjectiveProgress(objective.getId(), 1, progress.getObjectiveRequiredAmount(objective));
                changed = true;
            }

            if (changed) {
                progress.recomputeCompletion(quest);
                if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                    continue;
                }
                QuestNetworking.syncQuestToClient(player, progress);
            }
        }
    }

    public static void handleTntExplosion(class_1937 world, class_1927 explosion, class_1297 explosionEntity, double x, double y, double z) {
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }
        if (explosion == null || !(explosionEntity instanceof class_1541)) {
            return;
        }

        class_2338 explosionPos = class_2338.method_49637(x, y, z);
        for (class_3222 player : serverWorld.method_18456()) {
            QuestPlayer questPlayer = (QuestPlayer) player;
            for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) continue;
                var quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                if (quest == null) continue;
                boolean changed = false;
                for (QuestObjective objective : quest.allObjectives()) {
                    if (!progress.isObjectiveActive(objective) || !objective.isDetonateTntObjective()) {
                        continue;
                    }
                    if (!isWithinDetonateTntRange(player, quest, progress, objective, explosionPos)) {
                        continue;
                    }
                    progress.addObjectiveProgress(objective.getId(), 1, progress.getObjectiveRequiredAmount(objective));
                    changed = true;
                }

                if (changed) {
                    progress.recomputeCompletion(quest);
                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }
                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        }
    }

    private static boolean isWithinDetonateTntRange(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress,
                                                    QuestObjective objective, class_2338 explosionPos) {
        if (player == null || progress == null || objective == null || explosionPos == null) {
            return false;
        }

        class_2338 targetPos = progress.getThreatTargetPos();
        class_2338 objectiveTargetPos = progress.getObjectiveTargetPos(objective.getId());
        if (objectiveTargetPos != null && explosionPos.method_19771(objectiveTargetPos, Math.max(1, objective.getCompletionRange()))) {
            return true;
        }
        if (targetPos != null && explosionPos.method_19771(targetPos, Math.max(1, objective.getCompletionRange()))) {
            return true;
        }

        var structureId = getObjectiveStructureId(quest, objective, progress);
        if (structureId != null
                && explosionPos.method_19771(player.method_24515(), Math.max(96, objective.getCompletionRange() * 4))) {
            return QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, explosionPos)
                    || QuestThreatTargetSpawner.isLikelyLocalStructureArea(player.method_51469(), structureId, explosionPos);
        }

        return false;
    }

    private static void registerBlockPlaceProgression() {
        UseBlockCallback.EVENT.register((playerEntity, world, hand, hitResult) -> {
            if (world.method_8608() || !(playerEntity instanceof class_3222 player)) {
                return class_1269.field_5811;
            }

            markQuestChestOpened(player, hitResult.method_17777());

            class_1799 stack = player.method_5998(hand);
            class_1792 item = stack.method_7909();
            if (!(item instanceof class_1747 blockItem)) {
                return class_1269.field_5811;
            }

            var blockId = class_7923.field_41175.method_10221(blockItem.method_7711());
            if (!hasActivePlaceBlockObjective(player, blockId)) {
                return class_1269.field_5811;
            }

            // The block is not placed yet; remember the area and check it on the next server ticks
            class_2338 clickedPos = hitResult.method_17777();
            class_2338 adjacentPos = clickedPos.method_10093(hitResult.method_17780());
            PENDING_BLOCK_PLACEMENTS.add(new PendingBlockPlacement(player.method_5667(), world.method_27983(), blockId, clickedPos.method_10062(), adjacentPos.method_10062(),
                    snapshotPlacementArea(world, clickedPos), 2));
            return class_1269.field_5811;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_BLOCK_PLACEMENTS.isEmpty()) {
                return;
            }

            List<PendingBlockPlacement> retryPlacements = new ArrayList<>();
            Iterator<PendingBlockPlacement> iterator = PENDING_BLOCK_PLACEMENTS.iterator();
            while (iterator.hasNext()) {
                PendingBlockPlacement placement = iterator.next();
                iterator.remove();

                class_3222 player = server.method_3760().method_14602(placement.playerUuid());
                if (player == null || player.method_29504() || player.method_7325()) {
                    continue;
                }
                if (!player.method_51469().method_27983().equals(placement.worldKey())) {
                    continue;
                }

                class_2338 placedPos = resolvePlacedBlockPos(player, placement);
                if (placedPos == null) {
                    if (placement.retryTicks() > 0) {
                        retryPlacements.add(placement.retry());
                    }
                    continue;
                }

                updatePlaceBlockProgression(player, placement.blockId(), placedPos);
            }

            PENDING_BLOCK_PLACEMENTS.addAll(retryPlacements);
        });
    }

    private static Map<class_2338, class_2680> snapshotPlacementArea(class_1937 world, class_2338 clickedPos) {
        Map<class_2338, class_2680> states = new LinkedHashMap<>();
        if (world == null || clickedPos == null) {
            return states;
        }

        for (class_2338 pos : class_2338.method_10097(clickedPos.method_10069(-2, -2, -2), clickedPos.method_10069(2, 2, 2))) {
            class_2338 immutablePos = pos.method_10062();
            states.put(immutablePos, world.method_8320(immutablePos));
        }
        return states;
    }

    private static void markQuestChestOpened(class_3222 player, class_2338 pos) {
        if (player == null || pos == null || !(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null
                    || progress.isQuestItemChestOpened()
                    || progress.getQuestItemChestPos() == null
                    || progress.isClaimed()
                    || progress.isFailed()
                    || !progress.getQuestItemChestPos().equals(pos)) {
                continue;
            }

            progress.setQuestItemChestOpened(true);
            var quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            QuestNetworking.syncQuestToClient(player, progress);
            if (quest != null) {
                QuestNetworking.sendQuestNotification(player, 2, "Recover the marked quest item");
            }
            player.method_7353(class_2561.method_43470("Quest container opened. Recover the marked quest item."), false);
            return;
        }
    }

    private static boolean hasActivePlaceBlockObjective(class_3222 player, net.minecraft.class_2960 blockId) {
        if (player == null || blockId == null || !(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }
            var quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null) {
                continue;
            }
            for (QuestObjective objective : quest.allObjectives()) {
                if (objective.isPlaceBlockObjective() && progress.isObjectiveActive(objective) && blockId.equals(objective.getBlockId())) {
                    return true;
                }
            }
        }

        return false;
    }

    private static class_2338 resolvePlacedBlockPos(class_3222 player, PendingBlockPlacement placement) {
        if (player == null || placement == null) {
            return null;
        }

        if (isNewlyPlacedBlock(player, placement, placement.clickedPos())) {
            return placement.clickedPos();
        }
        if (isNewlyPlacedBlock(player, placement, placement.adjacentPos())) {
            return placement.adjacentPos();
        }

        for (class_2338 candidate : placement.statesBeforePlacement().keySet()) {
            if (candidate.equals(placement.clickedPos()) || candidate.equals(placement.adjacentPos())) {
                continue;
            }
            if (isNewlyPlacedBlock(player, placement, candidate)) {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isNewlyPlacedBlock(class_3222 player, PendingBlockPlacement placement, class_2338 pos) {
        if (player == null || placement == null || pos == null || placement.blockId() == null) {
            return false;
        }

        class_2680 state = player.method_51469().method_8320(pos);
        class_2680 previousState = placement.statesBeforePlacement().get(pos);
        return previousState != null
                && !previousState.equals(state)
                && isMatchingPlacedBlock(placement.blockId(), class_7923.field_41175.method_10221(state.method_26204()));
    }

    private static boolean isMatchingPlacedBlock(class_2960 expectedBlockId, class_2960 placedBlockId) {
        if (expectedBlockId == null || placedBlockId == null) {
            return false;
        }
        if (expectedBlockId.equals(placedBlockId)) {
            return true;
        }
        return isWallMountedVariant(expectedBlockId, placedBlockId);
    }

    private static boolean isWallMountedVariant(class_2960 expectedBlockId, class_2960 placedBlockId) {
        return idEquals(expectedBlockId, "minecraft:torch") && idEquals(placedBlockId, "minecraft:wall_torch")
                || idEquals(expectedBlockId, "minecraft:soul_torch") && idEquals(placedBlockId, "minecraft:soul_wall_torch")
                || idEquals(expectedBlockId, "minecraft:redstone_torch") && idEquals(placedBlockId, "minecraft:redstone_wall_torch");
    }

    private static boolean idEquals(class_2960 id, String expected) {
        return id != null && expected.equals(id.toString());
    }

    private static void updatePlaceBlockProgression(class_3222 player, net.minecraft.class_2960 blockId, class_2338 placedPos) {
        if (player == null || blockId == null || placedPos == null || !(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }
            var quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null) {
                continue;
            }
            boolean changed = false;
            for (QuestObjective objective : quest.allObjectives()) {
                if (progress.isObjectiveActive(objective)
                        && objective.isPlaceBlockObjective()
                        && blockId.equals(objective.getBlockId())
                        && isWithinObjectiveBlockRange(player, quest, progress, objective, placedPos)) {
                    progress.addObjectiveProgress(objective.getId(), 1, progress.getObjectiveRequiredAmount(objective));
                    changed = true;
                }
            }
            if (!changed) {
                continue;
            }

            boolean wasCompleted = progress.isCompleted();
            progress.recomputeCompletion(quest);
            if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                continue;
            }
            QuestNetworking.syncQuestToClient(player, progress);
            if (progress.isCompleted() && !wasCompleted && !isQuestBoardContract(quest)) {
                player.method_7353(class_2561.method_43470("Quest objective completed: ")
                        .method_10852(QuestTranslations.text(quest.title()))
                        .method_10852(class_2561.method_43470(". Return to the quest giver at "))
                        .method_10852(formatClickableQuestGiverPos(progress))
                        .method_10852(class_2561.method_43470(".")), false);
            } else {
                player.method_7353(QuestTranslations.text(quest.title())
                        .method_10852(class_2561.method_43470(": " + progress.getProgress() + " / " + getMandatoryTotal(quest, progress))), true);
            }
        }
    }

    private static boolean isWithinObjectiveBlockRange(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress,
                                                       QuestObjective objective, class_2338 blockPos) {
        if (player == null || progress == null || objective == null || blockPos == null) {
            return false;
        }

        var structureId = getObjectiveStructureId(quest, objective, progress);
        if (structureId != null) {
            class_2338 structureAnchor = getObjectiveStructureAnchor(player, progress, objective, structureId);
            if (!isNeighboringVillageProtectionQuest(quest)
                    && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, blockPos)) {
                return true;
            }
            if (structureAnchor != null) {
                return blockPos.method_19771(structureAnchor, Math.max(1, objective.getCompletionRange()));
            }
            return false;
        }

        if (objective.isGeneratedBlockObjective()) {
            return true;
        }

        class_2338 center = progress.getQuestGiverPos();
        if (center == null) {
            center = player.method_24515();
        }
        return blockPos.method_19771(center, Math.max(1, objective.getCompletionRange()));
    }

}
