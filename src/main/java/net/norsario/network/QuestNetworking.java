/*
 * Moves quest state between server and client over six custom payload channels, all carried by
 * QuestPacketPayload with a codec built per channel. registerPayloadTypes declares four
 * server-to-client and two client-to-server channels. registerServerReceivers turns the two
 * incoming ones, abandon and toggle tracking, into edits of the player's PlayerQuestProgress,
 * which run on the server thread. Every such edit ends in syncQuestToClient, which may auto-claim
 * a finished quest board contract, refreshes completion and structure destinations, then sends the
 * quest definition followed by the progress packet. When quests are shared between players, dirty
 * marking and broadcasts go to every player reached through method_5682() instead of only the
 * owner.
 */
package net.norsario.network;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.norsario.config.QuestConfig;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestAdvancements;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestDialogueStep;
import net.norsario.quest.QuestItemStackData;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestSharedState;
import net.norsario.quest.QuestStatusEffectData;
import net.norsario.quest.QuestThreatTargetData;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class QuestNetworking {
    /**
     * Channel keys; each is wrapped in a class_8710.class_9154 below, and that wrapper is what
     * Fabric's PayloadTypeRegistry and ServerPlayNetworking are keyed on.
     */
    public static final class_2960 SYNC_PLAYER_QUEST = class_2960.method_60655("norsario", "sync_player_quest");
    public static final class_2960 SYNC_QUEST_DEFINITION = class_2960.method_60655("norsario", "sync_quest_definition");
    public static final class_2960 ABANDON_QUEST = class_2960.method_60655("norsario", "abandon_quest");
    public static final class_2960 TOGGLE_QUEST_TRACKING = class_2960.method_60655("norsario", "toggle_quest_tracking");
    public static final class_2960 QUEST_NOTIFICATION = class_2960.method_60655("norsario", "quest_notification");
    public static final class_2960 SYNC_PLAYER_TRAITS = class_2960.method_60655("norsario", "sync_player_traits");

    public static final class_8710.class_9154<QuestPacketPayload> SYNC_PLAYER_QUEST_PAYLOAD =
            new class_8710.class_9154<>(SYNC_PLAYER_QUEST);
    public static final class_8710.class_9154<QuestPacketPayload> SYNC_QUEST_DEFINITION_PAYLOAD =
            new class_8710.class_9154<>(SYNC_QUEST_DEFINITION);
    public static final class_8710.class_9154<QuestPacketPayload> ABANDON_QUEST_PAYLOAD =
            new class_8710.class_9154<>(ABANDON_QUEST);
    public static final class_8710.class_9154<QuestPacketPayload> TOGGLE_QUEST_TRACKING_PAYLOAD =
            new class_8710.class_9154<>(TOGGLE_QUEST_TRACKING);
    public static final class_8710.class_9154<QuestPacketPayload> QUEST_NOTIFICATION_PAYLOAD =
            new class_8710.class_9154<>(QUEST_NOTIFICATION);
    public static final class_8710.class_9154<QuestPacketPayload> SYNC_PLAYER_TRAITS_PAYLOAD =
            new class_8710.class_9154<>(SYNC_PLAYER_TRAITS);
    /**
     * Notification kinds sent as the first value of a QUEST_NOTIFICATION packet;
     * sendQuestNotification does not check that the value is one of these three.
     */
    public static final int NOTIFICATION_STARTED = 0;
    public static final int NOTIFICATION_COMPLETED = 1;
    public static final int NOTIFICATION_NEW_OBJECTIVE = 2;
    /**
     * Cap on tracked quests; only tracked quests that are neither claimed nor failed count toward
     * it, as countTrackedQuests defines.
     */
    private static final int MAX_TRACKED_QUESTS = 3;

    private QuestNetworking() {
    }

    /**
     * Must run before registerServerReceivers and before any send, because Fabric rejects
     * receivers and sends for payload types that were never registered.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playS2C().register(
                SYNC_PLAYER_QUEST_PAYLOAD,
                QuestPacketPayload.codec(SYNC_PLAYER_QUEST_PAYLOAD)
        );

        PayloadTypeRegistry.playS2C().register(
                SYNC_QUEST_DEFINITION_PAYLOAD,
                QuestPacketPayload.codec(SYNC_QUEST_DEFINITION_PAYLOAD)
        );
        PayloadTypeRegistry.playS2C().register(
                QUEST_NOTIFICATION_PAYLOAD,
                QuestPacketPayload.codec(QUEST_NOTIFICATION_PAYLOAD)
        );
        PayloadTypeRegistry.playS2C().register(
                SYNC_PLAYER_TRAITS_PAYLOAD,
                QuestPacketPayload.codec(SYNC_PLAYER_TRAITS_PAYLOAD)
        );

        // Only these two channels accept packets from the client; the other four are send-only
        // from the server.
        PayloadTypeRegistry.playC2S().register(
                ABANDON_QUEST_PAYLOAD,
                QuestPacketPayload.codec(ABANDON_QUEST_PAYLOAD)
        );
        PayloadTypeRegistry.playC2S().register(
                TOGGLE_QUEST_TRACKING_PAYLOAD,
                QuestPacketPayload.codec(TOGGLE_QUEST_TRACKING_PAYLOAD)
        );
    }

    public static void registerServerReceivers() {
        // The buffer is read on the receiving thread, before the hop to the server thread, so the
        // lambda captures plain values rather than the buffer.
        ServerPlayNetworking.registerGlobalReceiver(ABANDON_QUEST_PAYLOAD, (payload, context) -> {
            class_2540 buf = payload.buf();
            UUID questGiverUuid = buf.method_10790();
            class_2960 questId = buf.method_10810();

            // Quest state is only changed on the server thread; the player is taken from the
            // packet context, not from the payload.
            context.server().execute(() -> handleAbandonQuest(context.player(), questGiverUuid, questId));
        });

        // Read order (giver UUID, quest id, tracked flag) is the wire format of this packet and
        // must match the order in which the client writes it.
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE_QUEST_TRACKING_PAYLOAD, (payload, context) -> {
            class_2540 buf = payload.buf();
            UUID questGiverUuid = buf.method_10790();
            class_2960 questId = buf.method_10810();
            boolean tracked = buf.readBoolean();

            context.server().execute(() -> handleToggleQuestTracking(context.player(), questGiverUuid, questId, tracked));
        });
    }

    /**
     * Fails the matching quest at the player's request; a quest that is already finished is only
     * resent, so traits and the failure advancement fire once per quest.
     */
    private static void handleAbandonQuest(class_3222 player, UUID questGiverUuid, class_2960 questId) {
        if (player == null || questGiverUuid == null || questId == null) {
            return;
        }

        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        // Dirty marking happens before the search, so a request that matches no quest still marks
        // shared state but sends nothing.
        if (QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers()) {
            QuestSharedState.markDirty(player);
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            // Both the quest id and the giver UUID must match; the same quest id taken from two
            // different givers is treated as two separate entries.
            if (!questId.equals(progress.getQuestId()) || !questGiverUuid.equals(progress.getQuestGiverUuid())) {
                continue;
            }

            // Already claimed or failed: resending corrects a client that still shows the quest as
            // abandonable, without a second failure.
            if (progress.isClaimed() || progress.isFailed()) {
                syncQuestToClient(player, progress);
                return;
            }

            // Completed and claimed are cleared as well, so a completed but unclaimed quest that
            // is abandoned ends up failed and can no longer be claimed.
            progress.setFailed(true);
            progress.setCompleted(false);
            progress.setClaimed(false);
            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            if (quest != null) {
                // traitsOnFail is skipped when the definition is no longer known to QuestManager;
                // the failure itself and the advancement still apply.
                QuestDialogueNetworking.applyTraits(player, quest.traitsOnFail());
            }
            QuestAdvancements.triggerQuestFailed(player);
            syncQuestToClient(player, progress);
            // Only the first matching entry is handled.
            return;
        }
    }

    /**
     * Sets or clears the tracked flag on the quest taken from one giver, then applies the tracking
     * cap.
     */
    private static void handleToggleQuestTracking(
            class_3222 player,
            UUID questGiverUuid,
            class_2960 questId,
            boolean tracked
    ) {
        if (player == null || questGiverUuid == null || questId == null) {
            return;
        }

        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        // Lookup is by giver alone; the quest id check that follows rejects requests aimed at a
        // quest this giver no longer holds.
        PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(questGiverUuid);
        if (progress == null || !questId.equals(progress.getQuestId())) {
            return;
        }

        // A finished quest can never be tracked: a request with tracked=true for a claimed quest
        // stores false, and the sync below tells the client it is untracked.
        boolean canTrack = tracked && !progress.isClaimed() && !progress.isFailed();
        progress.setTracked(canTrack);
        if (canTrack) {
            enforceTrackedQuestLimit(player, progress);
        }
        // Sent even when nothing changed, so the client's toggle always ends up matching the
        // server.
        syncQuestToClient(player, progress);
    }

    /**
     * Untracks the quests with the earliest accept time until at most MAX_TRACKED_QUESTS remain,
     * never touching newestTracked. Example: live tracked quests accepted at 100, 200 and 300,
     * plus newestTracked accepted at 400, make a count of 4 > 3, so the quest from 100 is
     * untracked and synced and the count drops to 3.
     */
    public static void enforceTrackedQuestLimit(class_3222 player, PlayerQuestProgress newestTracked) {
        if (player == null || newestTracked == null || !newestTracked.isTracked()) {
            return;
        }
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        while (countTrackedQuests(questPlayer) > MAX_TRACKED_QUESTS) {
            PlayerQuestProgress oldestTracked = findOldestTrackedQuest(questPlayer, newestTracked);
            // No other candidate exists, for example when newestTracked is the only live tracked
            // quest; returning here keeps the loop from spinning forever.
            if (oldestTracked == null) {
                return;
            }
            oldestTracked.setTracked(false);
            syncQuestToClient(player, oldestTracked);
        }
    }

    /**
     * Claimed and failed quests keep their tracked flag but are not counted, matching what
     * findOldestTrackedQuest may pick.
     */
    private static int countTrackedQuests(QuestPlayer questPlayer) {
        int count = 0;
        for (PlayerQuestProgress candidate : questPlayer.norsario$getQuests()) {
            if (candidate == null || !candidate.isTracked() || candidate.isClaimed() || candidate.isFailed()) {
                continue;
            }
            count++;
        }
        return count;
    }

    private static PlayerQuestProgress findOldestTrackedQuest(
            QuestPlayer questPlayer,
            PlayerQuestProgress excluded
    ) {
        PlayerQuestProgress oldest = null;
        for (PlayerQuestProgress candidate : questPlayer.norsario$getQuests()) {
            if (candidate == null || candidate == excluded || !candidate.isTracked() || candidate.isClaimed() || candidate.isFailed()) {
                continue;
            }
            // Strict comparison means that among equal accept times the quest seen first in
            // iteration order is chosen.
            if (oldest == null || candidate.getAcceptedAtMillis() < oldest.getAcceptedAtMillis()) {
                oldest = candidate;
            }
        }
        return oldest;
    }

    /**
     * Entry point for sending one quest after any change; in shared mode it also marks shared
     * state dirty and sends to every player.
     */
    public static void syncQuestToClient(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return;
        }

        // Looked up before the board check because tryClaimCompletedContract receives it; it may
        // be null when the definition is unknown.
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        // Completed quest board contracts are claimed automatically instead of being synced.
        if (progress.isCompleted()
                && !progress.isClaimed()
                && QuestBoardNetworking.isQuestBoardContract(progress.getQuestId())
                && QuestBoardNetworking.tryClaimCompletedContract(player, quest, progress)) {
            return;
        }

        if (QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers()) {
            QuestSharedState.markDirty(player);
            // Preparation runs once here, and the broadcast passes prepare=false so completion and
            // destination repair are not repeated for each recipient.
            prepareQuestForSync(player, progress);
            // With no method_5682() the broadcast is skipped and execution falls through to the
            // single-player send below.
            if (player.method_5682() != null) {
                for (class_3222 targetPlayer : player.method_5682().method_3760().method_14571()) {
                    syncQuestToSingleClient(targetPlayer, progress, false);
                }
                return;
            }
        }

        // Non-shared mode: only the owner receives the quest, and it is prepared on the way.
        syncQuestToSingleClient(player, progress, true);
    }

    /**
     * Writes one progress packet, preceded by its definition packet. Optional values use a
     * presence flag followed by the value only when present, and collections use a count followed
     * by their entries; a reader must consume fields in exactly this order.
     */
    private static void syncQuestToSingleClient(
            class_3222 player,
            PlayerQuestProgress progress,
            boolean prepare
    ) {
        if (player == null || progress == null) {
            return;
        }

        if (prepare) {
            prepareQuestForSync(player, progress);
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        // The definition goes out first so the client has objective ids and targets before the
        // progress refers to them; with a null quest no definition packet is sent.
        syncQuestDefinitionToClient(player, quest);

        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(progress.getQuestGiverUuid());
        buf.method_10812(progress.getQuestId());
        class_2338 questGiverPos = progress.getQuestGiverPos();
        buf.method_52964(questGiverPos != null);
        if (questGiverPos != null) {
            buf.method_10807(questGiverPos);
        }

        buf.method_53002(progress.getProgress());
        buf.method_53002(progress.getCurrentObjectiveStage());
        buf.method_52964(progress.isCompleted());
        buf.method_52964(progress.isClaimed());
        buf.method_52964(progress.isFailed());
        buf.method_52964(progress.isTracked());
        buf.method_52974(progress.getAcceptedAtMillis());
        buf.method_52974(progress.getClaimedAtMillis());
        buf.method_10814(progress.getStructureLocateFailureReason());
        writeOptionalIdentifier(buf, progress.getStructureLocateFailureId());
        buf.method_53002(progress.getStructureLocateAttemptedRadius());

        // Same list and order as writeQuestDefinition writes, so per-objective progress and extra
        // amounts line up with the definition's objectives; a null quest gives a count of 0.
        List<QuestObjective> objectives = quest == null ? List.of() : quest.allObjectives();
        buf.method_53002(objectives.size());
        for (QuestObjective objective : objectives) {
            buf.method_10814(objective.getId());
            buf.method_53002(progress.getObjectiveProgress(objective.getId()));
            buf.method_53002(progress.getObjectiveExtraAmount(objective.getId()));
        }
        buf.method_52964(progress.getThreatTargetUuid() != null);
        if (progress.getThreatTargetUuid() != null) {
            buf.method_10797(progress.getThreatTargetUuid());
        }
        // Each threat target that can be resolved through the recipient's method_51469() has its
        // stored position refreshed from method_24515() as a side effect, before the position map
        // is written, so the map goes out with current positions.
        Set<UUID> threatTargetUuids = progress.getThreatTargetUuids();
        buf.method_53002(threatTargetUuids.size());
        for (UUID uuid : threatTargetUuids) {
            buf.method_10797(uuid);
            class_1297 targetEntity = player.method_51469().method_14190(uuid);
            if (targetEntity != null) {
                progress.setThreatTargetPosition(uuid, targetEntity.method_24515());
            }
        }
        // Written after the refresh above; targets that could not be resolved keep whatever
        // position was last stored.
        Map<UUID, class_2338> threatTargetPositions = progress.getThreatTargetPositions();
        buf.method_53002(threatTargetPositions.size());
        for (Map.Entry<UUID, class_2338> entry : threatTargetPositions.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10807(entry.getValue());
        }

        // Either an objective-specific position, the quest-wide threat target position, or none,
        // as decided by getSyncedTargetPos.
        class_2338 threatTargetPos = getSyncedTargetPos(quest, progress);
        buf.method_52964(threatTargetPos != null);
        if (threatTargetPos != null) {
            buf.method_10807(threatTargetPos);
        }
        buf.method_52964(progress.isThreatTargetSpared());
        buf.method_52964(progress.isThreatTargetAttackTriggered());
        class_2338 questItemChestPos = progress.getQuestItemChestPos();
        buf.method_52964(questItemChestPos != null);
        if (questItemChestPos != null) {
            buf.method_10807(questItemChestPos);
        }
        buf.method_52964(progress.isQuestItemChestOpened());

        // The buffer carries the layout above; QuestPacketPayload only pairs it with the channel
        // id.
        ServerPlayNetworking.send(player, new QuestPacketPayload(SYNC_PLAYER_QUEST_PAYLOAD, buf));
    }

    /**
     * Brings a live quest up to date before it is serialized, so the completion flags and the
     * destination that are sent reflect current objective state.
     */
    private static void prepareQuestForSync(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        // Claimed and failed quests are sent as stored, without recomputation.
        if (quest != null && !progress.isClaimed() && !progress.isFailed()) {
            progress.recomputeCompletion(quest);
            // A recorded structure locate failure blocks a new search, so a failed search is not
            // restarted on every sync.
            if (!progress.hasStructureLocateFailure()) {
                repairMissingStructureDestination(player, quest, progress);
            }
        }
    }

    /**
     * Chooses the position the client should point at. The first active objective with its own
     * target position wins; otherwise the quest's threat target position is used unless some
     * objective is active and none of the active ones relies on it. Example: only a gather
     * objective active with no position gives null; an active reach-structure objective without
     * its own position falls back to the threat target position.
     */
    private static class_2338 getSyncedTargetPos(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest != null && progress != null) {
            boolean hasActiveObjective = false;
            for (QuestObjective objective : quest.allObjectives()) {
                if (objective == null || !progress.isObjectiveActive(objective)) {
                    continue;
                }
                hasActiveObjective = true;
                class_2338 objectiveTargetPos = progress.getObjectiveTargetPos(objective.getId());
                if (objectiveTargetPos != null) {
                    return objectiveTargetPos;
                }
            }

            // Prevents a leftover threat target position from being shown while an unrelated
            // objective is the active one.
            if (hasActiveObjective && !activeObjectiveUsesThreatTargetPosition(quest, progress)) {
                return null;
            }
        }

        // Also reached when no objective is active or the definition is unknown.
        return progress == null ? null : progress.getThreatTargetPos();
    }

    /**
     * True if any active objective is threat-target-only, escort, reach-structure or talk-to, or
     * names a structure, the kinds whose destination is the quest-wide threat target position.
     */
    private static boolean activeObjectiveUsesThreatTargetPosition(QuestDefinition quest, PlayerQuestProgress progress) {
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !progress.isObjectiveActive(objective)) {
                continue;
            }
            if (objective.isThreatTargetOnly()
                    || objective.isEscortEntityObjective()
                    || objective.isReachStructureObjective()
                    || objective.isTalkToEntityObjective()
                    || objective.getStructureId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a structure search when an active reach-structure objective has no destination yet.
     */
    private static void repairMissingStructureDestination(
            class_3222 player,
            QuestDefinition quest,
            PlayerQuestProgress progress
    ) {
        // Rechecks completion because recomputeCompletion may have just finished the quest, and
        // skips once any destination or a recorded locate failure exists.
        if (progress.getThreatTargetPos() != null
                || progress.isCompleted()
                || progress.isClaimed()
                || progress.isFailed()
                || progress.hasStructureLocateFailure()) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isReachStructureObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getStructureId() == null) {
                continue;
            }

            // The search is centred on the quest giver's stored position, or on the player's
            // position when none was stored.
            class_2338 origin = progress.getQuestGiverPos() == null
                    ? player.method_24515()
                    : progress.getQuestGiverPos();
            QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    origin,
                    objective.getSearchRadius()
            );
            // Only the first eligible objective starts a search per call.
            return;
        }
    }

    /**
     * Default sync that does not ask the client to replace an existing entry.
     */
    public static void syncQuestDefinitionToClient(class_3222 player, QuestDefinition quest) {
        syncQuestDefinitionToClient(player, quest, false);
    }

    /**
     * The replace flag is written after the full definition, as its last field; a null player or
     * quest sends nothing.
     */
    public static void syncQuestDefinitionToClient(class_3222 player, QuestDefinition quest, boolean replace) {
        if (player == null || quest == null) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        writeQuestDefinition(buf, quest);
        buf.method_52964(replace);
        ServerPlayNetworking.send(player, new QuestPacketPayload(SYNC_QUEST_DEFINITION_PAYLOAD, buf));
    }

    /**
     * Definition wire layout; nested lists use the same count-then-entries form and null lists go
     * out as a count of 0.
     */
    private static void writeQuestDefinition(class_2540 buf, QuestDefinition quest) {
        buf.method_10812(quest.id());
        buf.method_10814(quest.title());
        buf.method_10814(quest.offerSummaryLine());
        buf.method_52964(quest.hasSequentialObjectives());
        buf.method_52964(quest.recruitCompanion());
        writeIdentifiers(buf, quest.requiredCompletedQuestIds());
        writeIdentifiers(buf, quest.requiredAdvancementIds());
        writeStrings(buf, quest.requiredTraits());

        // allObjectives is also the list the progress packet iterates, which keeps the two packets
        // aligned.
        List<QuestObjective> objectives = quest.allObjectives();

        buf.method_53002(objectives.size());
        for (QuestObjective objective : objectives) {
            writeQuestObjective(buf, objective);
        }

        writeRewards(buf, quest.rewards());
        writeThreatTargets(buf, quest.allThreatTargets());
    }

    /**
     * Per target the order is ids, radii and stage, spawn and behaviour flags, text lines,
     * dialogue steps, health, equipment, effects, then choice labels and delivery objective ids.
     */
    private static void writeThreatTargets(class_2540 buf, List<QuestThreatTargetData> threatTargets) {
        List<QuestThreatTargetData> safeThreatTargets = threatTargets == null ? List.of() : threatTargets;
        buf.method_53002(safeThreatTargets.size());
        for (QuestThreatTargetData targetData : safeThreatTargets) {
            writeOptionalIdentifier(buf, targetData.getEntityId());
            writeOptionalIdentifier(buf, targetData.getStructureId());
            buf.method_53002(targetData.getSearchRadius());
            buf.method_53002(targetData.getMinStructureDistance());
            buf.method_53002(targetData.getSpawnRadius());
            buf.method_53002(targetData.getSpawnMinRadius());
            buf.method_53002(targetData.getSpawnMaxRadius());
            buf.method_53002(targetData.getSpawnYOffset());
            buf.method_53002(targetData.getStage());
            buf.method_52964(targetData.shouldSpawnNearPlayer());
            buf.method_52964(targetData.shouldSpawnNearQuestGiver());
            buf.method_52964(targetData.shouldSpawnNearQuestTarget());
            buf.method_52964(targetData.shouldSpawnOnAccept());
            buf.method_52964(targetData.isSpareEnabled());
            buf.method_52964(targetData.shouldGlow());
            buf.method_10814(targetData.getName());
            buf.method_10814(targetData.getOfferLine());
            buf.method_10814(targetData.getTargetLine());
            writeDialogueSteps(buf, targetData.getDialogueSteps());
            buf.method_10814(targetData.getSparedLine());
            buf.method_10814(targetData.getPostSpareLine());
            buf.method_10814(targetData.getVillagerSparedLine());
            buf.method_52940(targetData.getMaxHealth());
            writeEquipment(buf, targetData.getEquipment());
            writeStatusEffects(buf, targetData.getStatusEffects());
            buf.method_10814(targetData.getAttackChoiceLabel());
            buf.method_10814(targetData.getSpareChoiceLabel());
            buf.method_10814(targetData.getAttackReturnLine());
            buf.method_52964(targetData.shouldRecruitCompanion());
            buf.method_10814(targetData.getDeliveryChoiceLabel());
            writeStrings(buf, targetData.getDeliveryObjectiveIds());
        }
    }

    private static void writeStatusEffects(class_2540 buf, List<QuestStatusEffectData> effects) {
        List<QuestStatusEffectData> safeEffects = effects == null ? List.of() : effects;
        buf.method_53002(safeEffects.size());
        for (QuestStatusEffectData effect : safeEffects) {
            buf.method_10812(effect.effectId());
            buf.method_53002(effect.duration());
            buf.method_53002(effect.amplifier());
            buf.method_52964(effect.ambient());
            buf.method_52964(effect.showParticles());
            buf.method_52964(effect.showIcon());
        }
    }

    /**
     * A null step is written as two empty strings, so the count still matches the number of
     * entries that follow.
     */
    private static void writeDialogueSteps(class_2540 buf, List<QuestDialogueStep> dialogueSteps) {
        List<QuestDialogueStep> safeSteps = dialogueSteps == null ? List.of() : dialogueSteps;
        buf.method_53002(safeSteps.size());
        for (QuestDialogueStep step : safeSteps) {
            buf.method_10814(step == null ? "" : step.choice());
            buf.method_10814(step == null ? "" : step.line());
        }
    }

    /**
     * A null slot key becomes an empty string; each value carries its own presence flag through
     * writeItemStackData.
     */
    private static void writeEquipment(class_2540 buf, Map<String, QuestItemStackData> equipment) {
        Map<String, QuestItemStackData> safeEquipment = equipment == null ? Map.of() : equipment;
        buf.method_53002(safeEquipment.size());
        for (Map.Entry<String, QuestItemStackData> entry : safeEquipment.entrySet()) {
            buf.method_10814(entry.getKey() == null ? "" : entry.getKey());
            writeItemStackData(buf, entry.getValue());
        }
    }

    /**
     * Objective wire layout; bonus rewards are nested at the end using the same format as quest
     * rewards.
     */
    private static void writeQuestObjective(class_2540 buf, QuestObjective objective) {
        buf.method_10814(objective.getId());
        buf.method_10814(objective.getType());
        writeOptionalIdentifier(buf, objective.getEntityId());
        writeOptionalIdentifier(buf, objective.getBlockId());
        writeOptionalIdentifier(buf, objective.getItemId());
        writeOptionalIdentifier(buf, objective.getRequiredMobId());
        writeOptionalIdentifier(buf, objective.getStructureId());
        buf.method_53002(objective.getAmount());
        buf.method_53002(objective.getSearchRadius());
        buf.method_53002(objective.getCompletionRange());
        buf.method_52964(objective.isMandatory());
        buf.method_52964(objective.isAttackOnly());
        buf.method_52964(objective.isThreatTargetOnly());
        buf.method_52964(objective.shouldForcePlaceBlock());
        buf.method_52964(objective.shouldAutoAdvance());
        buf.method_52964(objective.isSequential());
        buf.method_53002(objective.getStage());
        buf.method_10814(objective.getCompletionDialogueLine());
        buf.method_10814(objective.getWaitUntil());
        buf.method_10814(objective.getQuestItemName());
        buf.method_10814(objective.getQuestItemTag());
        buf.method_52964(objective.shouldSpawnInChest());
        writeOptionalIdentifier(buf, objective.getContainerBlockId());
        writeRewards(buf, objective.getBonusRewards());
    }

    /**
     * A null list is sent as a count of 0.
     */
    private static void writeIdentifiers(class_2540 buf, List<class_2960> identifiers) {
        List<class_2960> safeIdentifiers = identifiers == null ? List.of() : identifiers;
        buf.method_53002(safeIdentifiers.size());
        for (class_2960 identifier : safeIdentifiers) {
            buf.method_10812(identifier);
        }
    }

    /**
     * A null list is sent as a count of 0 and null entries as empty strings, keeping entry
     * positions stable.
     */
    private static void writeStrings(class_2540 buf, List<String> values) {
        List<String> safeValues = values == null ? List.of() : values;
        buf.method_53002(safeValues.size());
        for (String value : safeValues) {
            buf.method_10814(value == null ? "" : value);
        }
    }

    /**
     * Each reward is its type and amount followed by the same flag-then-payload form that
     * writeItemStackData produces.
     */
    private static void writeRewards(class_2540 buf, List<QuestReward> rewards) {
        List<QuestReward> safeRewards = rewards == null ? List.of() : rewards;
        buf.method_53002(safeRewards.size());
        for (QuestReward reward : safeRewards) {
            buf.method_10814(reward.getType());
            buf.method_53002(reward.getAmount());

            QuestItemStackData itemStackData = reward.getItemStackData();
            buf.method_52964(itemStackData != null);
            if (itemStackData == null) {
                continue;
            }
            writeItemStackPayload(buf, itemStackData);
        }
    }

    private static void writeItemStackData(class_2540 buf, QuestItemStackData itemStackData) {
        buf.method_52964(itemStackData != null);
        if (itemStackData != null) {
            writeItemStackPayload(buf, itemStackData);
        }
    }

    /**
     * Item id, count, then enchantment count and id/level pairs.
     */
    private static void writeItemStackPayload(class_2540 buf, QuestItemStackData itemStackData) {
        buf.method_10812(itemStackData.getItemId());
        buf.method_53002(itemStackData.getCount());

        Map<class_2960, Integer> enchantments = itemStackData.getEnchantments();
        buf.method_53002(enchantments.size());
        for (Map.Entry<class_2960, Integer> enchantmentEntry : enchantments.entrySet()) {
            buf.method_10812(enchantmentEntry.getKey());
            buf.method_53002(enchantmentEntry.getValue());
        }
    }

    /**
     * Presence flag first, identifier only when it is non-null.
     */
    private static void writeOptionalIdentifier(class_2540 buf, class_2960 identifier) {
        buf.method_52964(identifier != null);
        if (identifier != null) {
            buf.method_10812(identifier);
        }
    }

    /**
     * Sends every quest only to this player, each prepared individually; unlike syncQuestToClient
     * it neither broadcasts in shared mode nor auto-claims board contracts, and a definition
     * packet precedes each quest.
     */
    public static void syncAllQuestsToClient(class_3222 player) {
        if (player == null) {
            return;
        }

        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }
            syncQuestToSingleClient(player, progress, true);
        }
    }

    /**
     * In shared mode the calling player's trait set is sent to every player so all clients see one
     * shared set; otherwise only the owner receives it.
     */
    public static void syncPlayerTraitsToClient(class_3222 player) {
        if (player == null || !(player instanceof QuestPlayer questPlayer)) {
            return;
        }
        if (QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers()) {
            QuestSharedState.markDirty(player);
            if (player.method_5682() != null) {
                Set<String> traits = questPlayer.norsario$getTraits();
                for (class_3222 targetPlayer : player.method_5682().method_3760().method_14571()) {
                    sendPlayerTraitsToClient(targetPlayer, traits);
                }
                return;
            }
        }
        Set<String> traits = questPlayer.norsario$getTraits();
        sendPlayerTraitsToClient(player, traits);
    }

    /**
     * Count followed by the trait strings, with null traits sent as empty strings; a null set
     * sends nothing.
     */
    private static void sendPlayerTraitsToClient(class_3222 player, Set<String> traits) {
        if (player == null || traits == null) {
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.method_53002(traits.size());
        for (String trait : traits) {
            buf.method_10814(trait == null ? "" : trait);
        }
        ServerPlayNetworking.send(player, new QuestPacketPayload(SYNC_PLAYER_TRAITS_PAYLOAD, buf));
    }

    /**
     * Sends each known definition with replace=false, one packet per quest.
     */
    public static void syncAllQuestDefinitionsToClient(class_3222 player) {
        if (player == null) {
            return;
        }

        for (QuestDefinition quest : QuestManager.INSTANCE.getAllQuests()) {
            syncQuestDefinitionToClient(player, quest);
        }
    }

    /**
     * A null or blank title sends nothing; type is written as given, normally one of the
     * NOTIFICATION_ constants.
     */
    public static void sendQuestNotification(class_3222 player, int type, String questTitle) {
        if (player == null || questTitle == null || questTitle.isBlank()) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_53002(type);
        buf.method_10814(questTitle);
        ServerPlayNetworking.send(player, new QuestPacketPayload(QUEST_NOTIFICATION_PAYLOAD, buf));
    }
}
