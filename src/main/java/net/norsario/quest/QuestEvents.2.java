package net.norsario.quest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_5819;

public final class QuestEvents {
    private static final double COMPANION_MAX_DISTANCE_SQUARED = 64.0 * 64.0;
    private static final double ESCORT_COMBAT_ASSIST_RANGE = 48.0;
    private static final Map<UUID, Map<UUID, TrackedCompanion>> TRACKED_COMPANIONS = new HashMap<>();

    private static boolean shouldCompleteTalkOnThreatInteraction(
            QuestDefinition quest,
            PlayerQuestProgress progress,
            QuestThreatTargetData activeTargetData
    ) {
        if (quest == null || progress == null || activeTargetData == null) {
            return true;
        }

        if (!activeTargetData.isSpareEnabled() || progress.isThreatTargetAttackTriggered() || progress.isThreatTargetSpared()) {
            return true;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && objective.isAttackOnly()
                    && objective.isSequential()
                    && objective.getStage() == progress.getCurrentObjectiveStage()) {
                return false;
            }
        }

        return true;
    }

    private static void completeTalkToEntityObjectives(PlayerQuestProgress progress, QuestDefinition quest, class_1309 entity) {
        if (progress == null || quest == null || entity == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isTalkToEntityObjective()
                    && progress.isObjectiveActive(objective)
                    && objective.getEntityType() == entity.method_5864()) {
                progress.setObjectiveProgress(
                        objective.getId(),
                        progress.getObjectiveRequiredAmount(objective),
                        progress.getObjectiveRequiredAmount(objective)
                );
            }
        }

        progress.recomputeCompletion(quest);
    }

    private static void registerThreatTargetProvocation() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof QuestThreatTarget threatTarget)) {
                return true;
            }

            if (!(getDamageAttacker(source) instanceof class_3222 player)) {
                return true;
            }

            markThreatTargetAttackBranch(player, entity, threatTarget);
            threatTarget.norsario$setThreatProvoked();
            if (entity instanceof class_1308 mob) {
                QuestDialogueFocusManager.stopFocus(mob);
                mob.method_5980(player);
            }
            QuestDialogueNetworking.closeDialogueForEntityForAll(entity);
            return true;
        });
    }

    private static void markThreatTargetAttackBranch(class_3222 player, class_1309 target, QuestThreatTarget threatTarget) {
        if (player == null || target == null || threatTarget == null || !(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        class_2960 questId = threatTarget.norsario$getThreatQuestId();
        UUID questGiverUuid = threatTarget.norsario$getThreatQuestGiverUuid();
        if (questId == null) {
            return;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null
                    || progress.isClaimed()
                    || progress.isFailed()
                    || !questId.equals(progress.getQuestId())
                    || (questGiverUuid != null && !questGiverUuid.equals(progress.getQuestGiverUuid()))) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
            if (quest == null || !quest.hasThreatTarget()) {
                return;
            }

            QuestThreatTargetData activeTargetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
            if (activeTargetData == null || !activeTargetData.isSpareEnabled()) {
                return;
            }

            progress.setThreatTargetUuid(target.method_5667());
            progress.setThreatTargetPos(target.method_24515());
            if (progress.isThreatTargetSpared()) {
                Norsario.LOGGER.warn(
                        "Quest branch conflict ignored attack damage after spare: player={}, quest={}, giver={}, target={}, attack_traits={}, spare_traits={}.",
                        player.method_5667(),
                        quest.id(),
                        progress.getQuestGiverUuid(),
                        target.method_5667(),
                        quest.traitsOnAttack(),
                        quest.traitsOnSpare()
                );
                return;
            }

            if (!progress.isThreatTargetAttackTriggered()) {
                Norsario.LOGGER.info(
                        "Quest branch selected by damage: branch=attack, player={}, quest={}, giver={}, target={}, next_on_kill={}, traits={}.",
                        player.method_5667(),
                        quest.id(),
                        progress.getQuestGiverUuid(),
                        target.method_5667(),
                        quest.nextQuestOnKillId(),
                        quest.traitsOnAttack()
                );
                progress.setThreatTargetAttackTriggered(true);
                QuestDialogueNetworking.applyTraits(player, quest.traitsOnAttack());
                QuestNetworking.syncQuestToClient(player, progress);
            } else {
                Norsario.LOGGER.info(
                        "Quest branch already attack on damage: player={}, quest={}, giver={}, target={}.",
                        player.method_5667(),
                        quest.id(),
                        progress.getQuestGiverUuid(),
                        target.method_5667()
                );
            }
            return;
        }
    }

    private static void assignRandomQuest(class_1646 villager, QuestGiver questGiver, class_5819 random) {
        if (villager == null || questGiver == null || random == null || questGiver.norsario$hasQuest()) {
            return;
        }

        QuestManager.INSTANCE.getRandomQuest(random).ifPresentOrElse(quest -> {
            questGiver.norsario$setQuestId(quest.id());
            questGiver.norsario$setQuestClaimed(false);
            QuestAssignmentState.reset(villager);
            QuestEntityNames.ensureQuestName(villager, random);
            Norsario.LOGGER.debug("Assigned quest {} to villager {}", quest.id(), villager.method_5667());
        }, () -> {
            assignRandomRumor(villager, questGiver);
            Norsario.LOGGER.warn(
                    "No quest available for villager {}. Check data/{}/quests/*.json",
                    villager.method_5667(),
                    "norsario"
            );
        });
    }

    private static void assignRandomRumor(class_1646 villager, QuestGiver questGiver) {
        if (villager == null || questGiver == null || questGiver.norsario$hasQuest() || questGiver.norsario$hasRumor()) {
            return;
        }

        RumorManager.INSTANCE.getRandomSpawnRumor(villager.method_59922()).ifPresent(rumor -> {
            class_2960 rumorId = class_2960.method_12829(rumor.id());
            if (rumorId == null) {
                return;
            }

            questGiver.norsario$setRumor(rumorId, "");
            QuestEntityNames.ensureQuestName(villager, villager.method_59922());
        });
    }

    private static void openAssignedRumor(class_3222 player, class_1646 villager, QuestGiver questGiver) {
        class_2960 rumorId = questGiver.norsario$getRumorQuestId();
        QuestRumor rumor = RumorManager.INSTANCE.getRumor(rumorId).orElse(null);
        if (rumor == null) {
            QuestDialogueNetworking.openRumor(player, villager);
            return;
        }

        if (!RumorManager.INSTANCE.canUseRumor(player, player.method_51469(), villager.method_24515(), rumor)) {
            QuestDialogueNetworking.openUnavailableRumor(player, villager);
            return;
        }

        QuestDialogueNetworking.openRumor(player, villager, rumor);
    }

    private static void openAssignedGuardVillagerRumor(class_3222 player, class_1309 guard) {
        class_2960 rumorId = GuardVillagersCompat.getRumorQuestId(guard);
        QuestRumor rumor = RumorManager.INSTANCE.getRumor(rumorId).orElse(null);
        if (rumor == null) {
            QuestDialogueNetworking.openRumor(player, guard);
            return;
        }

        if (!RumorManager.INSTANCE.canUseRumor(player, player.method_51469(), guard.method_24515(), rumor)) {
            QuestDialogueNetworking.openUnavailableRumor(player, guard);
            return;
        }

        QuestDialogueNetworking.openRumor(player, guard, rumor);
    }

    private static void registerEscortCompanionCombatAssist() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            class_1297 attacker = getDamageAttacker(source);
            if (attacker instanceof class_3222 player) {
                commandEscortCompanionsToAttack(player, entity);
                commandOwnedCompanionsToAttack(player, entity);
                return true;
            }

            if (attacker instanceof class_1309 livingAttacker) {
                if (entity instanceof class_3222 damagedPlayer) {
                    commandOwnedCompanionsToAttack(damagedPlayer, livingAttacker);
                }
                commandCompanionOwnersToAttack(livingAttacker, entity);
            }
            return true;
        });
    }

    private static void commandOwnedCompanionsToAttack(class_3222 player, class_1309 target) {
        if (!canEscortCompanionAttackTarget(player, target)) {
            return;
        }

        List<class_1308> companions = player.method_51469().method_8390(
                class_1308.class,
                player.method_5829().method_1014(ESCORT_COMBAT_ASSIST_RANGE),
                mob -> mob instanceof QuestCompanion companion
                        && companion.norsario$isCompanion()
                        && companion.norsario$isCompanionFollowing()
                        && player.method_5667().equals(companion.norsario$getCompanionOwnerUuid())
                        && mob.method_5805()
                        && canEscortMobAssistInCombat(mob)
                        && mob != target
        );

        for (class_1308 companion : companions) {
            if (companion instanceof QuestEscortCompanion escortCompanion) {
                escortCompanion.norsario$setEscortCombatControl(player.method_5667(), target.method_5667());
            }
            companion.method_5980(target);
            companion.method_5942().method_6340();
        }
    }

    private static void commandCompanionOwnersToAttack(class_1309 attacker, class_1309 damagedEntity) {
        if (!(damagedEntity instanceof class_1308 companion)
                || !(damagedEntity instanceof QuestCompanion questCompanion)
                || !questCompanion.norsario$isCompanion()
                || !questCompanion.norsario$isCompanionFollowing()
                || questCompanion.norsario$getCompanionOwnerUuid() == null
                || attacker == null
                || attacker == damagedEntity) {
            return;
        }

        class_3222 owner = damagedEntity.method_5682() == null
                ? null
                : damagedEntity.method_5682().method_3760().method_14602(questCompanion.norsario$getCompanionOwnerUuid());
        if (owner == null || owner.method_37908() != damagedEntity.method_37908() || !canEscortCompanionAttackTarget(owner, attacker)) {
            return;
        }

        if (companion instanceof QuestEscortCompanion escortCompanion) {
            escortCompanion.norsario$setEscortCombatControl(owner.method_5667(), attacker.method_5667());
        }
        companion.method_5980(attacker);
        companion.method_5942().method_6340();
    }

    private static class_1297 getDamageAttacker(class_1282 source) {
        if (source == null) {
            return null;
        }

        class_1297 attacker = source.method_5529();
        if (attacker != null) {
            return attacker;
        }

        // Projectiles are credited to whoever fired them.
        class_1297 directSource = source.method_5526();
        if (directSource instanceof class_1676 projectile) {
            return projectile.method_24921();
        }
        return directSource;
    }

    private static void commandEscortCompanionsToAttack(class_3222 player, class_1309 target) {
        if (!canEscortCompanionAttackTarget(player, target)) {
            return;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;
        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null || !hasEscortEntityObjective(quest)) {
                continue;
            }

            class_1297 escortEntity = player.method_51469().method_14190(progress.getQuestGiverUuid());
            if (!(escortEntity instanceof class_1308 escortMob)
                    || !escortMob.method_5805()
                    || !canEscortMobAssistInCombat(escortMob)
                    || escortMob == target) {
                continue;
            }

            if (escortMob instanceof QuestEscortCompanion escortCompanion) {
                escortCompanion.norsario$setEscortCombatControl(player.method_5667(), target.method_5667());
            }
            escortMob.method_5980(target);
            escortMob.method_5942().method_6340();
            progress.setEscortCombatTargetUuid(target.method_5667());
        }
    }

    private static boolean canEscortCompanionAttackTarget(class_3222 player, class_1309 target) {
        return player != null
                && target instanceof class_1588
                && target.method_5805()
                && target != player
                && !target.method_31481();
    }

    private static boolean canEscortMobAssistInCombat(class_1308 escortMob) {
        return escortMob != null
                && (escortMob instanceof class_1588
                || escortMob.method_5996(class_5134.field_23721) != null);
    }

    private static void updateEscortCombatControl(class_3222 player, class_1308 escortMob, PlayerQuestProgress progress) {
        if (!(escortMob instanceof QuestEscortCompanion escortCompanion)) {
            return;
        }

        UUID allowedTargetUuid = progress == null ? null : progress.getEscortCombatTargetUuid();
        escortCompanion.norsario$setEscortCombatControl(
                player == null ? null : player.method_5667(),
                allowedTargetUuid
        );
    }

    private static void clearEscortCombatControl(class_1308 escortMob) {
        if (escortMob instanceof QuestEscortCompanion escortCompanion) {
            escortCompanion.norsario$clearEscortCombatControl();
        }
    }

    private static void refreshCompletedEscortMob(class_3222 player, class_1308 escortMob) {
        if (player == null || escortMob == null) {
            return;
        }

        keepCompletedEscortPassive(player, escortMob);
        escortMob.method_5648(false);
        escortMob.method_5859(escortMob.method_23317(), escortMob.method_23318(), escortMob.method_23321());
        escortMob.field_6037 = true;
    }

    private static void keepCompletedEscortPassive(class_3222 player, class_1308 escortMob) {
        if (player == null || escortMob == null) {
            return;
        }

        if (escortMob instanceof QuestEscortCompanion escortCompanion) {
            escortCompanion.norsario$setEscortCombatControl(player.method_5667(), null);
        }

        escortMob.method_5980(null);
        escortMob.method_5942().method_6340();
    }

    private static class_1309 getEscortCombatTarget(class_3222 player, class_1308 escortMob, PlayerQuestProgress progress) {
        if (player == null || escortMob == null || progress == null || progress.getEscortCombatTargetUuid() == null) {
            return null;
        }

        class_1297 target = player.method_51469().method_14190(progress.getEscortCombatTargetUuid());
        if (!(target instanceof class_1309 livingTarget)
                || !livingTarget.method_5805()
                || livingTarget == player
                || livingTarget == escortMob
                || livingTarget.method_31481()
                || !canEscortCompanionAttackTarget(player, livingTarget)) {
            progress.setEscortCombatTargetUuid(null);
            return null;
        }

        boolean nearEscort = escortMob.method_5858(livingTarget) <= ESCORT_COMBAT_ASSIST_RANGE * ESCORT_COMBAT_ASSIST_RANGE;
        boolean nearPlayer = player.method_5858(livingTarget) <= COMPANION_MAX_DISTANCE_SQUARED;
        if (!nearEscort && !nearPlayer) {
            progress.setEscortCombatTargetUuid(null);
            return null;
        }

        return livingTarget;
    }

    private static void registerCompanionTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                tickTrackedCompanions(player);

                List<class_1308> companions = player.method_51469().method_8390(
                        class_1308.class,
                        player.method_5829().method_1014(64.0),
                        mob -> mob instanceof QuestCompanion companion
                                && companion.norsario$isCompanion()
                                && player.method_5667().equals(companion.norsario$getCompanionOwnerUuid())
                                && mob.method_5805()
                );

                for (class_1308 companion : companions) {
                    QuestCompanion questCompanion = (QuestCompanion) companion;
                    trackCompanion(player, companion);
                    if (companion instanceof QuestEscortCompanion escortCompanion) {
                        class_1309 target = companion.method_5968();
                        escortCompanion.norsario$setEscortCombatControl(
                                player.method_5667(),
                                target == null ? null : target.method_5667()
                        );
                    }
                    QuestCompanionManager.tickCompanion(player, companion, questCompanion);
                }
            }
        });
    }

    public static void trackCompanion(class_3222 owner, class_1308 companion) {
        if (owner == null || companion == null || !companion.method_5805()) {
            return;
        }

        TRACKED_COMPANIONS.computeIfAbsent(owner.method_5667(), ignored -> new HashMap<>())
                .put(companion.method_5667(), new TrackedCompanion(
                        companion.method_5667(),
                        companion.method_37908().method_27983(),
                        companion.method_24515()
                ));
    }

    private static void tickTrackedCompanions(class_3222 player) {
        if (player == null) {
            return;
        }

        Map<UUID, TrackedCompanion> tracked = TRACKED_COMPANIONS.get(player.method_5667());
        if (tracked == null || tracked.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, TrackedCompanion>> iterator = tracked.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TrackedCompanion> entry = iterator.next();
            TrackedCompanion trackedCompanion = entry.getValue();
            class_3218 level = player.method_5682().method_3847(trackedCompanion.worldKey());
            if (level == null) {
                iterator.remove();
                continue;
            }

            // Keep the companion's last known area loaded so it can still be found.
            class_2338 lastKnownPos = trackedCompanion.lastKnownPos();
            QuestThreatTargetSpawner.forceAmbushArea(level, lastKnownPos, 120);
            level.method_8497(lastKnownPos.method_10263() >> 4, lastKnownPos.method_10260() >> 4);

            class_1297 entity = level.method_14190(trackedCompanion.companionUuid());
            if (entity instanceof class_1308 mob && entity instanceof QuestCompanion companion && mob.method_5805()) {
                if (!player.method_5667().equals(companion.norsario$getCompanionOwnerUuid())) {
                    iterator.remove();
                    continue;
                }

                trackCompanion(player, mob);
                if (!companion.norsario$isCompanionFollowing() || mob.method_37908() != player.method_37908()) {
                    continue;
                }

                if (mob.method_5858(player) > COMPANION_MAX_DISTANCE_SQUARED) {
                    teleportEscortNearPlayer(mob, player);
                    trackCompanion(player, mob);
                    continue;
                }
                QuestCompanionManager.tickCompanion(player, mob, companion);
                continue;
            }

            iterator.remove();
        }
    }

    private record TrackedCompanion(UUID companionUuid, class_5321<class_1937> worldKey, class_2338 lastKnownPos) {
    }

}
