package net.norsario.quest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3765;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_5250;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

public final class QuestEvents {
    private static final Map<UUID, Integer> PENDING_RESPAWN_SYNCS = new HashMap<>();
    // Outcome of raids that have already ended, keyed by raid id.
    private static final Map<Integer, RaidResult> KNOWN_RAID_RESULTS = new HashMap<>();

    private static int defendRaidObjectiveTick = 0;
    private static int waitTimeObjectiveTick = 0;

    private static void registerDefendRaidObjectiveTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            defendRaidObjectiveTick++;
            if (defendRaidObjectiveTick < 40) {
                return;
            }

            defendRaidObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                    if (quest == null || !hasDefendRaidObjective(quest) || !progress.isThreatTargetAttackTriggered()) {
                        continue;
                    }

                    class_2338 center = progress.getThreatTargetPos() == null
                            ? progress.getQuestGiverPos()
                            : progress.getThreatTargetPos();

                    if (center == null) {
                        center = player.method_24515();
                    }

                    updateDefendRaidProgress(player, quest, progress, true);
                }
            }
        });
    }

    private static boolean updateDefendRaidProgress(
            class_3222 player,
            QuestDefinition quest,
            PlayerQuestProgress progress,
            boolean notifyPlayer
    ) {
        if (player == null || quest == null || progress == null) {
            return false;
        }

        if (!hasDefendRaidObjective(quest)) {
            return false;
        }

        if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
            return false;
        }

        if (!progress.isThreatTargetAttackTriggered()) {
            return false;
        }

        RaidResult knownRaidResult = progress.getRaidId() > 0
                ? KNOWN_RAID_RESULTS.get(progress.getRaidId())
                : null;

        if (knownRaidResult == RaidResult.LOST) {
            progress.setFailed(true);
            QuestAdvancements.triggerQuestFailed(player);
            QuestNetworking.syncQuestToClient(player, progress);

            if (notifyPlayer) {
                player.method_7353(class_2561.method_43470("Quest failed: the village did not survive the raid."), false);
            }

            return true;
        }

        if (knownRaidResult == RaidResult.WON) {
            return completeDefendRaidObjective(player, quest, progress, notifyPlayer);
        }

        class_2338 center = progress.getThreatTargetPos() == null
                ? progress.getQuestGiverPos()
                : progress.getThreatTargetPos();

        if (center == null) {
            center = player.method_24515();
        }

        // Prefer the tracked raid, then a raid near the quest location, then one near the player.
        class_3765 trackedRaid = progress.getRaidId() > 0
                ? player.method_51469().method_19495().method_16541(progress.getRaidId())
                : null;
        class_3765 nearbyRaid = trackedRaid != null
                ? trackedRaid
                : player.method_51469().method_19495().method_19209(center, 128);
        class_3765 activeRaid = nearbyRaid != null
                ? nearbyRaid
                : player.method_51469().method_19495().method_19209(player.method_24515(), 128);

        if (activeRaid == null) {
            return false;
        }

        if (progress.getRaidId() <= 0) {
            progress.setRaidId(activeRaid.method_16494());
        }

        if (activeRaid.method_20024()) {
            KNOWN_RAID_RESULTS.put(activeRaid.method_16494(), RaidResult.LOST);
            progress.setFailed(true);
            QuestAdvancements.triggerQuestFailed(player);
            QuestNetworking.syncQuestToClient(player, progress);

            if (notifyPlayer) {
                player.method_7353(class_2561.method_43470("Quest failed: the village did not survive the raid."), false);
            }

            return true;
        }

        if (!activeRaid.method_20023()) {
            return false;
        }

        KNOWN_RAID_RESULTS.put(activeRaid.method_16494(), RaidResult.WON);
        return completeDefendRaidObjective(player, quest, progress, notifyPlayer);
    }

    private static boolean completeDefendRaidObjective(
            class_3222 player,
            QuestDefinition quest,
            PlayerQuestProgress progress,
            boolean notifyPlayer
    ) {
        boolean changed = false;

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isDefendRaidObjective()) {
                continue;
            }

            if (!progress.isObjectiveActive(objective)) {
                continue;
            }

            progress.setObjectiveProgress(objective.getId(), objective.getAmount(), objective.getAmount());
            changed = true;
        }

        if (!changed) {
            return false;
        }

        boolean wasCompleted = progress.isCompleted();
        progress.recomputeCompletion(quest);

        if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
            return true;
        }

        QuestNetworking.syncQuestToClient(player, progress);

        if (notifyPlayer && progress.isCompleted() && !wasCompleted) {
            player.method_7353(
                    class_2561.method_43470("Quest objective completed: ")
                            .method_10852(QuestTranslations.text(quest.title()))
                            .method_10852(class_2561.method_43470(".")),
                    false
            );
        }

        return true;
    }

    private static class_2338 normalizeEscortDestination(class_3222 player, class_2338 destination) {
        if (player == null || destination == null) {
            return destination;
        }

        if (player.method_51469().method_27983() == class_1937.field_25180) {
            return destination;
        }

        int surfaceTopY = player.method_51469().method_8624(
                class_2902.class_2903.field_13202,
                destination.method_10263(),
                destination.method_10260()
        );

        int minAboveBaseY = player.method_51469().method_31607() + 8;
        if (surfaceTopY < minAboveBaseY) {
            surfaceTopY = Math.max(minAboveBaseY, player.method_31478());
        }

        if (destination.method_10264() == surfaceTopY) {
            return destination;
        }

        return new class_2338(destination.method_10263(), surfaceTopY, destination.method_10260());
    }

    private static boolean isWithinHorizontalDistance(class_2338 entityPos, class_2338 destination, int distance) {
        if (entityPos == null || destination == null) {
            return false;
        }

        long dx = (long) entityPos.method_10263() - (long) destination.method_10263();
        long dz = (long) entityPos.method_10260() - (long) destination.method_10260();
        long horizontalDistanceSquared = dx * dx + dz * dz;
        long allowedDistanceSquared = (long) distance * (long) distance;

        return horizontalDistanceSquared <= allowedDistanceSquared;
    }

    private static void teleportEscortNearPlayer(class_1308 escortMob, class_3222 player) {
        if (escortMob == null || player == null || escortMob.method_37908() != player.method_37908()) {
            return;
        }

        class_2338 safePos = findSafeEscortTeleportPos(player, escortMob);
        escortMob.method_5859(
                safePos.method_10263() + 0.5D,
                safePos.method_10264(),
                safePos.method_10260() + 0.5D
        );
        refreshTeleportedEscort(escortMob);
    }

    private static void refreshTeleportedEscort(class_1308 escortMob) {
        if (escortMob == null) {
            return;
        }

        escortMob.method_5648(false);
        escortMob.method_18799(class_243.field_1353);
        escortMob.field_6017 = 0.0F;
        escortMob.method_24830(true);
        escortMob.method_5942().method_6340();
        escortMob.method_5859(
                escortMob.method_23317(),
                escortMob.method_23318(),
                escortMob.method_23321()
        );
        escortMob.field_6037 = true;
    }

    private static class_2338 findSafeEscortTeleportPos(class_3222 player, class_1308 escortMob) {
        if (escortMob == null || player == null) {
            return null;
        }

        class_5819 random = player.method_59922();
        class_2338 playerPos = player.method_24515();

        for (int attempt = 0; attempt < 32; attempt++) {
            int xOffset = random.method_39332(-3, 3);
            int zOffset = random.method_39332(-3, 3);

            // Keep the escort at least two blocks away from the player on one axis.
            if (Math.abs(xOffset) < 2 && Math.abs(zOffset) < 2) {
                continue;
            }

            for (int yOffset = -1; yOffset <= 1; yOffset++) {
                class_2338 candidate = playerPos.method_10069(xOffset, yOffset, zOffset);
                if (isSafeEscortTeleportLocation(player, escortMob, candidate)) {
                    return candidate;
                }
            }
        }

        return playerPos.method_10062();
    }

    private static void suppressEscortedVillagerRoutine(class_1308 escortMob) {
        if (!(escortMob instanceof class_1646 villager)) {
            return;
        }

        if (villager.method_7231().method_16924() != class_3852.field_17051) {
            villager.method_7195(villager.method_7231().method_16921(class_3852.field_17051));
        }

        villager.method_18868().method_18875(class_4140.field_18439);
        villager.method_18868().method_18875(class_4140.field_25160);
        villager.method_18868().method_18875(class_4140.field_18438);
        villager.method_18868().method_18875(class_4140.field_18440);
    }

    private static boolean isSafeEscortTeleportLocation(
            class_3222 player,
            class_1308 escortMob,
            class_2338 candidate
    ) {
        if (player == null || escortMob == null || candidate == null) {
            return false;
        }

        class_2338 floorPos = candidate.method_10074();
        if (!player.method_51469().method_8320(floorPos).method_26206(
                player.method_51469(),
                floorPos,
                class_2350.field_11036
        )) {
            return false;
        }

        int solidFloorNeighbors = 1;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 neighborFloor = candidate.method_10093(direction).method_10074();
            if (player.method_51469().method_8320(neighborFloor).method_26206(
                    player.method_51469(),
                    neighborFloor,
                    class_2350.field_11036
            )) {
                solidFloorNeighbors++;
            }
        }

        if (solidFloorNeighbors < 3) {
            return false;
        }

        if (!player.method_51469().method_8320(candidate).method_26227().method_15769()) {
            return false;
        }

        if (!player.method_51469().method_8320(candidate.method_10084()).method_26227().method_15769()) {
            return false;
        }

        return player.method_51469().method_8587(
                escortMob,
                escortMob.method_5829().method_989(
                        candidate.method_10263() + 0.5D - escortMob.method_23317(),
                        candidate.method_10264() - escortMob.method_23318(),
                        candidate.method_10260() + 0.5D - escortMob.method_23321()
                )
        );
    }

    private static boolean hasCollectItemObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isCollectItemObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasEscortEntityObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isEscortEntityObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasActiveEscortEntityObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isEscortEntityObjective() && progress.isObjectiveActive(objective)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasUnresolvedActiveEscortEntityObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isEscortEntityObjective() || !progress.isObjectiveActive(objective)) {
                continue;
            }

            if (progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasUnfinishedEscortEntityObjective(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isEscortEntityObjective()) {
                continue;
            }

            if (progress.getObjectiveProgress(objective.getId()) < progress.getObjectiveRequiredAmount(objective)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasReachStructureObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isReachStructureObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasDimensionObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isEnterNetherObjective() || objective.isLeaveNetherObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasBringEntityObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isBringEntityObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasDefendRaidObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isDefendRaidObjective()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasWaitTimeObjective(QuestDefinition quest) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isWaitTimeObjective()) {
                return true;
            }
        }

        return false;
    }

    private static void registerWaitTimeObjectiveTracking() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            waitTimeObjectiveTick++;
            if (waitTimeObjectiveTick < 20) {
                return;
            }

            waitTimeObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                    if (quest == null || !hasWaitTimeObjective(quest)) {
                        continue;
                    }

                    boolean changed = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isWaitTimeObjective() || !progress.isObjectiveActive(objective)) {
                            continue;
                        }

                        int currentProgress = progress.getObjectiveProgress(objective.getId());
                        if (currentProgress >= objective.getAmount()) {
                            continue;
                        }

                        int newProgress = objective.isWaitUntilObjective()
                                ? getWaitUntilObjectiveProgress(player, progress, objective)
                                : currentProgress + 1;

                        if (newProgress == currentProgress) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), newProgress, objective.getAmount());
                        changed = true;
                    }

                    if (!changed) {
                        continue;
                    }

                    progress.recomputeCompletion(quest);

                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }

                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        });
    }

    private static int getWaitUntilObjectiveProgress(
            class_3222 player,
            PlayerQuestProgress progress,
            QuestObjective objective
    ) {
        if (player == null || progress == null || objective == null) {
            return 0;
        }

        long worldTime = player.method_51469().method_8532();

        if (!progress.hasObjectiveLongBaseline(objective.getId())) {
            progress.setObjectiveLongBaseline(
                    objective.getId(),
                    getNextWaitTargetTick(worldTime, objective.getWaitUntil())
            );
        }

        long targetTick = progress.getObjectiveLongBaseline(objective.getId());
        long ticksRemaining = Math.max(0L, targetTick - worldTime);
        // Remaining ticks converted to whole seconds, rounded up.
        int secondsRemaining = (int) Math.min(Integer.MAX_VALUE, (ticksRemaining + 19L) / 20L);

        return Math.max(0, objective.getAmount() - secondsRemaining);
    }

    private static long getNextWaitTargetTick(long worldTime, String waitUntil) {
        long timeOfDay = Math.floorMod(worldTime, 24000L);
        long targetTimeOfDay = "next_night".equals(waitUntil) ? 13000L : 0L;
        long ticksUntilTarget = targetTimeOfDay - timeOfDay;

        if (ticksUntilTarget <= 0L) {
            ticksUntilTarget += 24000L;
        }

        return worldTime + ticksUntilTarget;
    }

    private static void registerDelayedRespawnSync() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_RESPAWN_SYNCS.isEmpty()) {
                return;
            }

            Iterator<Map.Entry<UUID, Integer>> iterator = PENDING_RESPAWN_SYNCS.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, Integer> entry = iterator.next();
                int remainingTicks = entry.getValue() - 1;

                if (remainingTicks > 0) {
                    entry.setValue(remainingTicks);
                    continue;
                }

                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    QuestNetworking.syncPlayerTraitsToClient(player);
                    QuestNetworking.syncAllQuestsToClient(player);
                }

                iterator.remove();
            }
        });
    }

    private static class_1297 findLoadedEntity(MinecraftServer server, UUID entityUuid) {
        if (server == null || entityUuid == null) {
            return null;
        }

        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(entityUuid);
            if (entity != null) {
                return entity;
            }
        }

        return null;
    }

    private static void registerJoinSync() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                QuestThreatTargetSpawner.suspendProgressiveStructureLocates(handler.field_14140.method_5667())
        );

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            QuestNetworking.syncAllQuestDefinitionsToClient(handler.field_14140);
            QuestNetworking.syncPlayerTraitsToClient(handler.field_14140);
            updateDefendRaidQuestsOnLogin(handler.field_14140);
            QuestThreatTargetSpawner.scheduleProgressiveStructureLocateResume(handler.field_14140);
            QuestNetworking.syncAllQuestsToClient(handler.field_14140);
        });
    }

    private static boolean isTemporaryQuestBoardContract(class_2960 questId) {
        if (questId == null) {
            return false;
        }

        String path = questId.method_12832();
        return path.startsWith("quest_board_contract/")
                || path.startsWith("village_contract_");
    }

    private static void updateDefendRaidQuestsOnLogin(class_3222 player) {
        if (player == null) {
            return;
        }

        QuestPlayer questPlayer = (QuestPlayer) player;

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest == null || !hasDefendRaidObjective(quest)) {
                continue;
            }

            updateDefendRaidProgress(player, quest, progress, false);
        }
    }

    private static String formatQuestGiverPos(PlayerQuestProgress progress) {
        if (progress == null || progress.getQuestGiverPos() == null) {
            return "the original villager";
        }

        class_2338 pos = progress.getQuestGiverPos();
        return "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
    }

    private static class_5250 formatClickableBlockPos(class_2338 pos) {
        if (pos == null) {
            return class_2561.method_43470("the marked location");
        }

        String label = "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
        String command = "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();

        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command)));
    }

    private static class_5250 formatClickableQuestGiverPos(PlayerQuestProgress progress) {
        if (progress == null || progress.getQuestGiverPos() == null) {
            return class_2561.method_43470("the original villager");
        }

        class_2338 pos = progress.getQuestGiverPos();
        String label = "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
        String command = "/tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();

        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command)));
    }

    private enum RaidResult {
        WON,
        LOST
    }
}
