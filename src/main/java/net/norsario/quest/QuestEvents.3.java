package net.norsario.quest;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.norsario.Norsario;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class QuestEvents {
    private static int threatTargetAggressionTick = 0;

    private static boolean openMercyQuestDialogue(class_3222 player, class_1309 entity, QuestThreatTarget threatTarget) {
        class_2960 questId = threatTarget.norsario$getMercyQuestId();
        if (questId == null) {
            return false;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null) {
            player.method_7353(class_2561.method_43470("This creature has an invalid quest: " + questId), false);
            return true;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;
        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(entity.method_5667());
        if (progress != null && !progress.getQuestId().equals(questId) && (progress.isClaimed() || progress.isCompleted() || progress.isFailed())) {
            // Finished progress from the same giver for another quest is ignored so the mercy quest is offered.
            progress = null;
        }
        if (progress == null) {
            QuestDialogueNetworking.openMobQuestOffer(player, entity, quest, "");
            return true;
        }

        updateQuestGiverPosition(player, progress, entity);
        updateCollectItemObjectives(player, quest, progress);

        if (!questId.equals(progress.getQuestId())) {
            player.method_7353(class_2561.method_43470("This creature's quest changed and no longer matches your quest."), false);
            QuestNetworking.syncQuestToClient(player, progress);
            return true;
        }

        if (progress.isFailed()) {
            QuestDialogueNetworking.openMobQuestAlreadyClaimed(player, entity, quest);
            QuestNetworking.syncQuestToClient(player, progress);
            return true;
        }

        if (progress.isClaimed()) {
            QuestDialogueNetworking.openMobQuestAlreadyClaimed(player, entity, quest);
            QuestNetworking.syncQuestToClient(player, progress);
            return true;
        }

        if (!progress.isCompleted()) {
            QuestDialogueNetworking.openMobQuestInProgress(player, entity, quest, progress);
            QuestNetworking.syncQuestToClient(player, progress);
            return true;
        }

        QuestDialogueNetworking.openMobQuestReward(player, entity, quest, progress);
        QuestNetworking.syncQuestToClient(player, progress);
        return true;
    }

    private static void registerThreatTargetAggressionTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            threatTargetAggressionTick++;
            if (threatTargetAggressionTick < 10) {
                return;
            }

            threatTargetAggressionTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.getThreatTargetUuids().isEmpty() || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    UUID activeThreatUuid = null;
                    class_2338 activeThreatPos = null;
                    double activeThreatDistance = Double.MAX_VALUE;
                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                    QuestThreatTargetData stageTarget = quest == null ? null : quest.threatTargetForStage(progress.getCurrentObjectiveStage());

                    for (UUID threatTargetUuid : progress.getThreatTargetUuids()) {
                        class_1297 threatEntity = player.method_51469().method_14190(threatTargetUuid);
                        if (!(threatEntity instanceof class_1308 mob) || !(threatEntity instanceof QuestThreatTarget threatTarget)) {
                            continue;
                        }

                        if (!threatTarget.norsario$isQuestThreatTarget() || !mob.method_5805()) {
                            continue;
                        }

                        double distanceToPlayer = mob.method_5858(player);
                        if (threatTarget.norsario$isThreatPacified()) {
                            if (stageTarget != null && stageTarget.getEntityId().equals(class_7923.field_41177.method_10221(mob.method_5864())) && (activeThreatPos == null || distanceToPlayer < activeThreatDistance)) {
                                activeThreatUuid = mob.method_5667();
                                activeThreatPos = mob.method_24515();
                                activeThreatDistance = distanceToPlayer;
                            }
                            mob.method_5980(null);
                            continue;
                        }

                        if (activeThreatPos == null || distanceToPlayer < activeThreatDistance) {
                            activeThreatUuid = mob.method_5667();
                            activeThreatPos = mob.method_24515();
                            activeThreatDistance = distanceToPlayer;
                        }

                        if (player.method_7337() || distanceToPlayer > 96.0 * 96.0) {
                            if (mob.method_5968() == player) {
                                mob.method_5980(null);
                                mob.method_5942().method_6340();
                            }
                            continue;
                        }

                        if (mob.method_5968() != player) {
                            mob.method_5980(player);
                        }
                        mob.method_5988().method_6226(player, 30.0f, 30.0f);
                    }

                    boolean changed = false;
                    if (activeThreatUuid != null && !activeThreatUuid.equals(progress.getThreatTargetUuid())) {
                        progress.setThreatTargetUuid(activeThreatUuid);
                        changed = true;
                    }
                    if (activeThreatPos != null && !shouldPreserveObjectiveTargetPosition(progress) && !activeThreatPos.equals(progress.getThreatTargetPos())) {
                        progress.setThreatTargetPos(activeThreatPos);
                        changed = true;
                    }

                    if (changed) {
                        QuestNetworking.syncQuestToClient(player, progress);
                    }
                }
            }
        });
    }

    private static boolean shouldPreserveObjectiveTargetPosition(PlayerQuestProgress progress) {
        if (progress == null || progress.getThreatTargetPos() == null) {
            return false;
        }
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        if (quest == null) {
            return false;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && objective.isGeneratedBlockObjective() && progress.isObjectiveActive(objective) && progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                return true;
            }
        }
        return false;
    }

    private static void registerKillProgression() {
        ServerLivingEntityEvents.AFTER_DEATH.register((killedEntity, damageSource) -> {
            // Quest ownership is taken from the threat target marker first, then from the attacker.
            if (updateKillProgressionForQuestThreatTarget(killedEntity)) {
                return;
            }
            class_1297 attacker = getDamageAttacker(damageSource);
            if (attacker instanceof class_3222 player) {
                updateKillProgressionForPlayer(player, killedEntity);
            }
        });
    }

    private static boolean updateKillProgressionForQuestThreatTarget(class_1309 killedEntity) {
        if (!(killedEntity instanceof QuestThreatTarget threatTarget) || !threatTarget.norsario$isQuestThreatTarget()) {
            return false;
        }
        UUID targetUuid = threatTarget.norsario$isAmbushSpawned() ? threatTarget.norsario$getAmbushTargetUuid() : null;
        UUID ownerPlayerUuid = threatTarget.norsario$isAmbushSpawned() ? threatTarget.norsario$getAmbushOwnerPlayerUuid() : null;

        if (killedEntity.method_5682() == null) {
            return false;
        }

        for (class_3222 player : killedEntity.method_5682().method_3760().method_14571()) {
            if (ownerPlayerUuid != null && !ownerPlayerUuid.equals(player.method_5667())) {
                continue;
            }
            if (ownerPlayerUuid == null && targetUuid != null && !targetUuid.equals(player.method_5667()) && !isQuestThreatKillRelevantToPlayer(player, killedEntity, threatTarget)) {
                continue;
            }
            if (updateKillProgressionForPlayer(player, killedEntity)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isQuestThreatKillRelevantToPlayer(class_3222 player, class_1309 killedEntity, QuestThreatTarget threatTarget) {
        if (player == null || killedEntity == null || threatTarget == null || !(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        class_2960 questId = threatTarget.norsario$getThreatQuestId();
        UUID questGiverUuid = threatTarget.norsario$getThreatQuestGiverUuid();
        if (questId == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }
            if (!questId.equals(progress.getQuestId())) {
                continue;
            }
            if (questGiverUuid != null && !questGiverUuid.equals(progress.getQuestGiverUuid())) {
                continue;
            }
            if (progress.isThreatTargetUuid(killedEntity.method_5667())) {
                return true;
            }
        }
        return false;
    }

    private static boolean updateKillProgressionForPlayer(class_3222 player, class_1309 killedEntity) {
        if (player == null || killedEntity == null) {
            return false;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;
        boolean anyChanged = false;

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null) {
                continue;
            }

            boolean changed = false;
            for (QuestObjective objective : quest.allObjectives()) {
                if (!progress.isObjectiveActive(objective) || !objective.isKillEntityObjective()) {
                    continue;
                }

                boolean trackedQuestThreatTarget = progress.isThreatTargetUuid(killedEntity.method_5667());
                boolean killedQuestThreatTarget = trackedQuestThreatTarget || isKilledQuestThreatTargetForProgress(killedEntity, quest, progress);
                if (objective.isThreatTargetOnly() && quest.hasThreatTarget() && !killedQuestThreatTarget) {
                    boolean canCountUntrackedAttackSpawn = progress.isThreatTargetAttackTriggered() && objective.isAttackOnly() && isNearThreatArea(killedEntity, progress, 96);
                    if (!canCountUntrackedAttackSpawn) {
                        continue;
                    }
                }

                if (killedEntity.method_5864() != objective.getEntityType() && !trackedQuestThreatTarget) {
                    continue;
                }

                progress.addObjectiveProgress(objective.getId(), 1, progress.getObjectiveRequiredAmount(objective));
                if (killedQuestThreatTarget) {
                    // A kill after the target was spared never selects the attack branch.
                    if (progress.isThreatTargetSpared()) {
                        Norsario.LOGGER.warn("Quest branch conflict ignored kill after spare: player={}, quest={}, giver={}, target={}, objective={}.", player.method_5667(), quest.id(), progress.getQuestGiverUuid(), killedEntity.method_5667(), objective.getId());
                    } else if (!progress.isThreatTargetAttackTriggered() && shouldSelectAttackBranchOnThreatKill(quest, progress)) {
                        Norsario.LOGGER.info("Quest branch selected by kill: branch=attack, player={}, quest={}, giver={}, target={}, objective={}, next_on_kill={}, traits={}.", player.method_5667(), quest.id(), progress.getQuestGiverUuid(), killedEntity.method_5667(), objective.getId(), quest.nextQuestOnKillId(), quest.traitsOnAttack());
                        progress.setThreatTargetAttackTriggered(true);
                        QuestDialogueNetworking.applyTraits(player, quest.traitsOnAttack());
                    } else if (progress.isThreatTargetAttackTriggered()) {
                        Norsario.LOGGER.info("Quest branch confirmed by kill: branch=attack, player={}, quest={}, giver={}, target={}, objective={}.", player.method_5667(), quest.id(), progress.getQuestGiverUuid(), killedEntity.method_5667(), objective.getId());
                    }
                }
                changed = true;
            }

            if (!changed) {
                continue;
            }

            dropThreatTargetDeathRewards(killedEntity, quest, progress);

            if (progress.removeThreatTargetUuid(killedEntity.method_5667())) {
                selectNextLivingThreatTarget(player, progress);
            }
            boolean wasCompleted = progress.isCompleted();
            progress.recomputeCompletion(quest);
            if (progress.isCompleted() && !wasCompleted && QuestBoardNetworking.tryClaimCompletedContract(player, quest, progress)) {
                anyChanged = true;
                continue;
            }
            if (clearResolvedThreatTargetMarker(player, quest, progress)) {
                changed = true;
            }
            updateQuestGiverPositionFromUuid(player, progress);

            if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                anyChanged = true;
                continue;
            }

            QuestNetworking.syncQuestToClient(player, progress);

            if (progress.isCompleted() && !wasCompleted && !isQuestBoardContract(quest)) {
                player.method_7353(
                    class_2561.method_43470("Quest objective completed: ")
                        .method_10852(QuestTranslations.text(quest.title()))
                        .method_10852(class_2561.method_43470(". Return to the quest giver at "))
                        .method_10852(formatClickableQuestGiverPos(progress))
                        .method_10852(class_2561.method_43470(".")),
                        false
                );
            } else {
                player.method_7353(
                    QuestTranslations.text(quest.title())
                        .method_10852(class_2561.method_43470(": " + progress.getProgress() + " / " + getMandatoryTotal(quest, progress))),
                    true
                );
            }

            anyChanged = true;
        }

        return anyChanged;
    }

    private static void selectNextLivingThreatTarget(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return;
        }

        class_1308 nearestThreat = null;
        double nearestDistance = Double.MAX_VALUE;

        for (UUID targetUuid : progress.getThreatTargetUuids()) {
            class_1297 entity = player.method_51469().method_14190(targetUuid);
            if (!(entity instanceof class_1308 mob) || !(entity instanceof QuestThreatTarget threatTarget)) {
                continue;
            }
            if (!threatTarget.norsario$isQuestThreatTarget() || !mob.method_5805()) {
                continue;
            }

            double distance = mob.method_5858(player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestThreat = mob;
            }
        }

        if (nearestThreat != null) {
            progress.setThreatTargetUuid(nearestThreat.method_5667());
            progress.setThreatTargetPos(nearestThreat.method_24515());
        }
    }

    private static boolean shouldSelectAttackBranchOnThreatKill(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null || !quest.hasThreatTarget()) {
            return false;
        }
        QuestThreatTargetData activeTargetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        // Only a target that can be spared selects the attack branch when killed.
        return activeTargetData != null && activeTargetData.isSpareEnabled();
    }

    private static boolean isKilledQuestThreatTargetForProgress(class_1309 killedEntity, QuestDefinition quest, PlayerQuestProgress progress) {
        if (killedEntity == null || quest == null || progress == null || !quest.hasThreatTarget()) {
            return false;
        }
        if (progress.isThreatTargetUuid(killedEntity.method_5667())) {
            return true;
        }

        // An untracked threat target counts when its marker names this quest and, if set, this giver.
        if (killedEntity instanceof QuestThreatTarget threatTarget && threatTarget.norsario$isQuestThreatTarget()) {
            class_2960 threatQuestId = threatTarget.norsario$getThreatQuestId();
            UUID threatQuestGiverUuid = threatTarget.norsario$getThreatQuestGiverUuid();
            return quest.id().equals(threatQuestId) && (threatQuestGiverUuid == null || threatQuestGiverUuid.equals(progress.getQuestGiverUuid()));
        }
        return false;
    }

    private static boolean clearResolvedThreatTargetMarker(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || progress.getThreatTargetUuids().isEmpty() || hasLivingTrackedThreatTarget(player, progress) || hasUnresolvedActiveThreatKillObjective(quest, progress) || shouldPreserveObjectiveTargetPosition(progress)) {
            return false;
        }
        boolean changed = progress.getThreatTargetUuid() != null || progress.getThreatTargetPos() != null;
        progress.setThreatTargetUuid(null);
        progress.setThreatTargetPos(null);
        return changed;
    }

    private static boolean isPreparedObjectiveBlockPresent(class_3218 world, QuestObjective objective, class_2338 pos) {
        if (world == null || objective == null || objective.getBlockId() == null || pos == null) {
            return false;
        }

        class_2680 state = world.method_8320(pos);
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return objective.getBlockId().equals(blockId) && matchesRequiredMob(objective, world.method_8321(pos));
    }

    private static boolean hasLivingTrackedThreatTarget(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return false;
        }
        for (UUID threatTargetUuid : progress.getThreatTargetUuids()) {
            class_1297 threatEntity = player.method_51469().method_14190(threatTargetUuid);
            if (!(threatEntity instanceof class_1308 mob) || !(threatEntity instanceof QuestThreatTarget threatTarget)) {
                continue;
            }
            if (threatTarget.norsario$isQuestThreatTarget() && !threatTarget.norsario$isThreatPacified() && mob.method_5805()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasUnresolvedActiveThreatKillObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && objective.isKillEntityObjective() && objective.isThreatTargetOnly() && progress.isObjectiveActive(objective) && progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                return true;
            }
        }
        return false;
    }

    private static void dropThreatTargetDeathRewards(class_1309 killedEntity, QuestDefinition quest, PlayerQuestProgress progress) {
        if (killedEntity == null || quest == null || progress == null || !progress.isThreatTargetUuid(killedEntity.method_5667())) {
            return;
        }

        QuestThreatTargetData targetData = findThreatTargetDataForKilledEntity(quest, killedEntity);
        if (targetData == null || targetData.getDeathDrops().isEmpty()) {
            return;
        }

        for (QuestReward reward : targetData.getDeathDrops()) {
            if (reward == null || !reward.isItem() || reward.getItemStackData() == null) {
                continue;
            }

            class_1799 stack = reward.getItemStackData().createStack((class_3218) killedEntity.method_37908());
            if (!stack.method_7960()) {
                killedEntity.method_5775(stack);
            }
        }
    }

    private static QuestThreatTargetData findThreatTargetDataForKilledEntity(QuestDefinition quest, class_1309 killedEntity) {
        return findThreatTargetDataForEntity(quest, killedEntity, null);
    }

    private static QuestThreatTargetData findThreatTargetDataForEntity(QuestDefinition quest, class_1309 entity, Integer requiredStage) {
        if (quest == null || entity == null) {
            return null;
        }

        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        String entityName = entity.method_5797() == null ? "" : entity.method_5797().getString();
        // Several targets may share an entity id; one whose name matches is preferred over the first match.
        QuestThreatTargetData firstEntityMatch = null;
        for (QuestThreatTargetData targetData : quest.allThreatTargets()) {
            if (targetData == null) {
                continue;
            }
            if (requiredStage != null && targetData.getStage() != requiredStage) {
                continue;
            }
            if (!targetData.getEntityId().equals(entityId)) {
                continue;
            }
            if (firstEntityMatch == null) {
                firstEntityMatch = targetData;
            }
            if (!targetData.getName().isBlank() && targetData.getName().equals(entityName)) {
                return targetData;
            }
        }
        return firstEntityMatch;
    }

    private static void registerBlockBreakProgression() {
        PlayerBlockBreakEvents.AFTER.register((world, playerEntity, pos, state, blockEntity) -> handleBlockBroken(playerEntity, pos, state, blockEntity));
    }

}
