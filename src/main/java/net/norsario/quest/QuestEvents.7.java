package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5454;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

public final class QuestEvents {
    private static final int COLLECT_ITEM_SCAN_INTERVAL = 10;
    private static int collectItemTrackingTick = 0;
    private static final List<PendingEscortWorldTransfer> PENDING_ESCORT_WORLD_TRANSFERS = new ArrayList<>();
    private static final List<PendingCompanionWorldTransfer> PENDING_COMPANION_WORLD_TRANSFERS = new ArrayList<>();
    private static final List<PendingGuardConversion> PENDING_GUARD_CONVERSIONS = new ArrayList<>();

    private record PendingGuardConversion(
        class_5321<class_1937> worldKey,
        class_2338 pos,
        long expiresAt,
        class_2960 questId,
        class_2960 rumorId,
        boolean questStarted
    ) {}

    private static final class PendingCompanionWorldTransfer {
        private final UUID playerUuid;
        private final UUID companionUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private final class_2338 lastKnownPos;
        private int attemptsRemaining;

        private PendingCompanionWorldTransfer(
            UUID playerUuid,
            UUID companionUuid,
            class_3218 origin,
            class_3218 destination,
            class_2338 lastKnownPos,
            int attemptsRemaining
        ) {
            this.playerUuid = playerUuid;
            this.companionUuid = companionUuid;
            this.origin = origin;
            this.destination = destination;
            this.lastKnownPos = lastKnownPos;
            this.attemptsRemaining = attemptsRemaining;
        }
    }

    private static final class PendingEscortWorldTransfer {
        private final UUID playerUuid;
        private final UUID questGiverUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private int attemptsRemaining = 100;

        private PendingEscortWorldTransfer(
            UUID playerUuid,
            UUID questGiverUuid,
            class_3218 origin,
            class_3218 destination
        ) {
            this.playerUuid = playerUuid;
            this.questGiverUuid = questGiverUuid;
            this.origin = origin;
            this.destination = destination;
        }
    }

    private static void queueEscortQuestGiverTransfers(class_3222 player, class_3218 origin, class_3218 destination) {
        if (player == null || origin == null || destination == null || origin == destination) {
            return;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;
        Set<UUID> transferredGivers = new HashSet<>();

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }
            if (progress.getQuestGiverUuid() == null || !transferredGivers.add(progress.getQuestGiverUuid())) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null || !hasUnfinishedEscortEntityObjective(quest, progress)) {
                continue;
            }

            PENDING_ESCORT_WORLD_TRANSFERS.removeIf(pending ->
                pending.playerUuid.equals(player.method_5667()) &&
                    pending.questGiverUuid.equals(progress.getQuestGiverUuid()));
            PENDING_ESCORT_WORLD_TRANSFERS.add(new PendingEscortWorldTransfer(
                player.method_5667(),
                progress.getQuestGiverUuid(),
                origin,
                destination
            ));
        }
    }

    private static void registerPendingEscortWorldTransfers() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Iterator<PendingEscortWorldTransfer> iterator = PENDING_ESCORT_WORLD_TRANSFERS.iterator();
            while (iterator.hasNext()) {
                PendingEscortWorldTransfer pending = iterator.next();
                class_3222 player = server.method_3760().method_14602(pending.playerUuid);
                if (player == null || player.method_51469() != pending.destination) {
                    iterator.remove();
                    continue;
                }

                if (tryTransferEscortQuestGiver(player, pending)) {
                    iterator.remove();
                    continue;
                }

                pending.attemptsRemaining--;
                if (pending.attemptsRemaining <= 0) {
                    Norsario.LOGGER.warn(
                        "Could not transfer escort quest giver {} from {} to {} for player {}.",
                        pending.questGiverUuid,
                        pending.origin.method_27983().method_29177(),
                        pending.destination.method_27983().method_29177(),
                        player.method_7334().getName()
                    );
                    player.method_7353(class_2561.method_43470("The escorted villager could not follow through the portal. Return and try again while staying close to them."), false);
                    iterator.remove();
                }
            }

            Iterator<PendingCompanionWorldTransfer> companionIterator = PENDING_COMPANION_WORLD_TRANSFERS.iterator();
            while (companionIterator.hasNext()) {
                PendingCompanionWorldTransfer pending = companionIterator.next();
                class_3222 player = server.method_3760().method_14602(pending.playerUuid);
                if (player == null || player.method_51469() != pending.destination) {
                    companionIterator.remove();
                    continue;
                }

                if (tryTransferCompanion(player, pending)) {
                    companionIterator.remove();
                    continue;
                }

                pending.attemptsRemaining--;
                if (pending.attemptsRemaining <= 0) {
                    Norsario.LOGGER.warn(
                        "Could not transfer companion {} from {} to {} for player {}.",
                        pending.companionUuid,
                        pending.origin.method_27983().method_29177(),
                        pending.destination.method_27983().method_29177(),
                        player.method_7334().getName()
                    );
                    companionIterator.remove();
                }
            }
        });
    }

    private static void registerGuardVillagerQuestRoll() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!GuardVillagersCompat.isGuardVillager(entity)) {
                return;
            }

            if (transferConvertedVillagerAssignment(entity, world)) {
                return;
            }

            if (GuardVillagersCompat.isQuestRollDone(entity)) {
                return;
            }

            GuardVillagersCompat.setQuestRollDone(entity);
            if (GuardVillagersCompat.hasQuest(entity)) {
                return;
            }

            switch (QuestConfig.INSTANCE.chooseVillagerAssignment(world.method_8409())) {
                case QUEST -> assignRandomGuardVillagerQuest(entity, world.method_8409());
                case RUMOR -> assignRandomGuardVillagerRumor(entity, world.method_8409());
                default -> {
                }
            }
        });
    }

    private static void rememberGuardConversion(class_1937 world, class_1646 villager, QuestGiver questGiver) {
        if (world == null || villager == null || questGiver == null
            || (!questGiver.norsario$hasQuest() && !questGiver.norsario$hasRumor())) {
            return;
        }

        class_2960 rumorId = questGiver.norsario$getRumorQuestId();
        if (rumorId == null) {
            rumorId = class_2960.method_12829(questGiver.norsario$getRumorId());
        }

        PENDING_GUARD_CONVERSIONS.removeIf(pending ->
            pending.worldKey().equals(world.method_27983()) &&
                pending.pos().method_19771(villager.method_24515(), 1.0D));
        // The conversion stays claimable for two ticks so the converted guard can pick it up on load
        PENDING_GUARD_CONVERSIONS.add(new PendingGuardConversion(
            world.method_27983(),
            villager.method_24515().method_10062(),
            world.method_8510() + 2L,
            questGiver.norsario$getQuestId(),
            rumorId,
            QuestAssignmentState.isStarted(villager, questGiver.norsario$getQuestId())
        ));
    }

    private static boolean transferConvertedVillagerAssignment(class_1297 guard, class_1937 world) {
        if (guard == null || world == null) {
            return false;
        }

        PENDING_GUARD_CONVERSIONS.removeIf(conversion -> conversion.expiresAt() < world.method_8510());
        Iterator<PendingGuardConversion> iterator = PENDING_GUARD_CONVERSIONS.iterator();
        while (iterator.hasNext()) {
            PendingGuardConversion pending = iterator.next();
            if (!pending.worldKey().equals(world.method_27983())
                || !pending.pos().method_19771(guard.method_24515(), 2.0D)) {
                continue;
            }

            iterator.remove();
            GuardVillagersCompat.setQuestRollDone(guard);
            if (pending.questId() != null) {
                GuardVillagersCompat.setQuestId(guard, pending.questId());
                if (pending.questStarted()) {
                    QuestAssignmentState.markStarted(guard);
                }
            } else if (pending.rumorId() != null) {
                GuardVillagersCompat.setRumor(guard, pending.rumorId());
            }

            Norsario.LOGGER.info("Transferred villager assignment to converted Guard Villagers entity {}.", guard.method_5667());
            return true;
        }

        return false;
    }

    private static void assignRandomGuardVillagerQuest(class_1297 entity, class_5819 random) {
        if (entity == null || random == null || GuardVillagersCompat.hasQuest(entity) || GuardVillagersCompat.hasRumor(entity)) {
            return;
        }

        QuestConfig.INSTANCE.chooseGuardVillagerQuestId(random).ifPresentOrElse(questId -> {
            QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
            if (quest == null) {
                Norsario.LOGGER.warn("Guard Villagers config references unknown quest id {}.", questId);
                return;
            }

            GuardVillagersCompat.setQuestId(entity, quest.id());
            QuestAssignmentState.reset(entity);
            if (entity instanceof class_1309 livingEntity) {
                QuestEntityNames.ensureQuestName(livingEntity, random);
            }
            Norsario.LOGGER.debug("Assigned quest {} to Guard Villagers entity {}", quest.id(), entity.method_5667());
        }, () -> assignRandomGuardVillagerRumor(entity, random));
    }

    private static void assignRandomGuardVillagerRumor(class_1297 entity, class_5819 random) {
        if (entity == null || random == null || GuardVillagersCompat.hasQuest(entity) || GuardVillagersCompat.hasRumor(entity)) {
            return;
        }

        RumorManager.INSTANCE.getRandomSpawnRumor(random).ifPresent(rumor -> {
            class_2960 rumorId = class_2960.method_12829(rumor.id());
            if (rumorId == null) {
                return;
            }

            GuardVillagersCompat.setRumor(entity, rumorId);
            if (entity instanceof class_1309 livingEntity) {
                QuestEntityNames.ensureQuestName(livingEntity, random);
            }
        });
    }

    public static void reconcileIgnoredQuests(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (class_3218 world : server.method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof class_1646 villager && entity instanceof QuestGiver questGiver) {
                    replaceIgnoredVillagerQuest(villager, questGiver, world.method_8409());
                } else if (GuardVillagersCompat.isGuardVillager(entity)) {
                    replaceIgnoredGuardQuest(entity, world.method_8409());
                }
            }
        }
    }

    private static boolean replaceIgnoredVillagerQuest(class_1646 villager, QuestGiver questGiver, class_5819 random) {
        class_2960 questId = questGiver.norsario$getQuestId();
        if (!QuestConfig.INSTANCE.isQuestIgnored(questId) || QuestAssignmentState.isStarted(villager, questId)) {
            return false;
        }

        questGiver.norsario$setQuestId(null);
        questGiver.norsario$setQuestClaimed(false);
        QuestAssignmentState.reset(villager);
        assignRandomQuest(villager, questGiver, random);
        Norsario.LOGGER.info("Replaced ignored quest {} on existing villager {}.", questId, villager.method_5667());
        return true;
    }

    private static boolean replaceIgnoredGuardQuest(class_1297 guard, class_5819 random) {
        class_2960 questId = GuardVillagersCompat.getQuestId(guard);
        if (!QuestConfig.INSTANCE.isQuestIgnored(questId) || QuestAssignmentState.isStarted(guard, questId)) {
            return false;
        }

        GuardVillagersCompat.setQuestId(guard, null);
        QuestAssignmentState.reset(guard);
        assignRandomGuardVillagerQuest(guard, random);
        Norsario.LOGGER.info("Replaced ignored quest {} on existing Guard Villager {}.", questId, guard.method_5667());
        return true;
    }

    private static boolean tryTransferCompanion(class_3222 player, PendingCompanionWorldTransfer pending) {
        if (player == null || pending == null) {
            return true;
        }

        class_1297 entity = pending.origin.method_14190(pending.companionUuid);
        if (entity == null && pending.lastKnownPos != null) {
            // Load the chunk at the last known position so the companion can be found
            QuestThreatTargetSpawner.forceAmbushArea(pending.origin, pending.lastKnownPos, 120);
            pending.origin.method_8497(pending.lastKnownPos.method_10263() >> 4, pending.lastKnownPos.method_10260() >> 4);
            entity = pending.origin.method_14190(pending.companionUuid);
        }

        if (!(entity instanceof class_1308 companionMob) || !(entity instanceof QuestCompanion companion) || !companionMob.method_5805()) {
            return false;
        }
        if (!player.method_5667().equals(companion.norsario$getCompanionOwnerUuid())) {
            return true;
        }
        if (!companion.norsario$isCompanionFollowing()) {
            return true;
        }

        class_2338 targetPos = findSafeEscortTeleportPos(player, companionMob);
        if (targetPos == null) {
            targetPos = player.method_24515();
        }

        class_1297 transferred = companionMob.method_5731(new class_5454(
            pending.destination,
            class_243.method_24955(targetPos),
            class_243.field_1353,
            player.method_36454() + 180.0F,
            0.0F,
            class_5454.field_52245
        ));

        if (!(transferred instanceof class_1308 transferredCompanion) || !(transferred instanceof QuestCompanion transferredState)) {
            return false;
        }

        transferredState.norsario$setCompanion(player.method_5667(), true);
        refreshTeleportedEscort(transferredCompanion);
        trackCompanion(player, transferredCompanion);
        return true;
    }

    private static boolean tryTransferEscortQuestGiver(class_3222 player, PendingEscortWorldTransfer pending) {
        QuestPlayer questPlayer = (QuestPlayer) player;
        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(pending.questGiverUuid);
        if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
            return true;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        if (quest == null || !hasUnfinishedEscortEntityObjective(quest, progress)) {
            return true;
        }

        class_1297 entity = pending.origin.method_14190(pending.questGiverUuid);
        if (entity == null && progress.getQuestGiverPos() != null) {
            // Load the chunk at the last known position so the quest giver can be found
            class_2338 lastKnownPos = progress.getQuestGiverPos();
            QuestThreatTargetSpawner.forceAmbushArea(pending.origin, lastKnownPos, 120);
            pending.origin.method_8497(lastKnownPos.method_10263() >> 4, lastKnownPos.method_10260() >> 4);
            entity = pending.origin.method_14190(pending.questGiverUuid);
        }

        if (!(entity instanceof class_1308 escortMob) || !escortMob.method_5805()) {
            return false;
        }

        class_2338 targetPos = findSafeEscortTeleportPos(player, escortMob);
        if (targetPos == null) {
            targetPos = player.method_24515();
        }

        class_1297 transferred = escortMob.method_5731(new class_5454(
            pending.destination,
            class_243.method_24955(targetPos),
            class_243.field_1353,
            player.method_36454() + 180.0F,
            0.0F,
            class_5454.field_52245
        ));

        if (!(transferred instanceof class_1308 transferredEscort)) {
            return false;
        }

        refreshTeleportedEscort(transferredEscort);
        updateQuestGiverPosition(player, progress, transferredEscort);
        QuestDialogueNetworking.prepareEscortObjectives(player, transferredEscort, quest, progress);
        QuestNetworking.syncQuestToClient(player, progress);
        return true;
    }

    private static void registerCollectItemObjectiveTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            collectItemTrackingTick = (collectItemTrackingTick + 1) % COLLECT_ITEM_SCAN_INTERVAL;
            if (collectItemTrackingTick != 0) return;

            for (class_3222 player : server.method_3760().method_14571()) {
                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isClaimed() || progress.isFailed()) continue;

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                    if (quest == null || !hasCollectItemObjective(quest)) continue;

                    updateCollectItemObjectives(player, quest, progress);
                }
            }
        });
    }

}
