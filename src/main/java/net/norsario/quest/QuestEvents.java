/*
 * Wires the quest system into the server through Fabric event callbacks and periodic
 * END_SERVER_TICK passes. Entity-load hooks give each villager or guard entity one roll for a
 * quest or rumor. The entity-use callback routes clicks to offer, progress, stage, reward and
 * rumor dialogues. Damage, death, block, item and explosion hooks advance kill, break, place, read
 * and TNT objectives and choose the attack branch of threat targets, while tick passes, each
 * throttled by its own static counter, poll the remaining objective kinds and keep companions and
 * escorted givers following the player, also across worlds. Handlers mutate PlayerQuestProgress,
 * usually call recomputeCompletion and then autoAdvanceSequentialObjective, and sync to the client
 * only when that call returns false; static queues carry work from callbacks to later ticks.
 */
package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.norsario.Norsario;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3765;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5454;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Every member is static and the constructor is private, so the class only holds handlers and
 * shared state; the shared collections are plain in-memory maps and lists touched from server
 * callbacks and tick handlers.
 */
@SuppressWarnings({"resource", "DataFlowIssue"})
public final class QuestEvents {

    // Named listener phase for UseEntityCallback; it is ordered before Event.DEFAULT_PHASE so the
    // guard-conversion snapshot is taken before the default-phase quest handler sees the same
    // interaction.
    private static final class_2960 GUARD_CONVERSION_CAPTURE_PHASE =
            class_2960.method_60655("norsario", "guard_conversion_capture");
    // Tick counter for the periodic quest giver check
    private static int questGiverTrackingTick = 0;
    // Counts server ticks for the threat-target aggression pass; it is reset to 0 once it reaches
    // 10, so that pass runs once every 10 ticks.
    private static int threatTargetAggressionTick = 0;
    // Advanced modulo COLLECT_ITEM_SCAN_INTERVAL; the collect-item scan runs only on ticks where
    // it wraps back to 0, which is every 10th tick.
    private static int collectItemTrackingTick = 0;
    // Escort tracking runs every few ticks so completion, quest-giver recovery and movement stay responsive.
    private static int escortObjectiveTick = 0;
    // Reach-structure checks also run while the server ticks; progress is synced only when the state changes.
    private static int reachStructureObjectiveTick = 0;
    // Dimension tracking polls the player's current world to complete Nether enter/leave objectives.
    private static int dimensionObjectiveTick = 0;
    // Bring-entity tracking counts nearby living entity types around the quest area and stores a baseline per objective.
    private static int bringEntityObjectiveTick = 0;
    // Reset after reaching 40, so the defend-raid pass runs once every 40 ticks.
    private static int defendRaidObjectiveTick = 0;
    // Reset after reaching 20; each pass adds one unit to plain wait-time objectives, so their
    // amount is counted in 20-tick steps.
    private static int waitTimeObjectiveTick = 0;
    // 9216.0 is 96 squared, the same bound the aggression pass writes as 96.0 * 96.0 when deciding
    // whether a threat keeps the player as its target.
    private static final double THREAT_TARGET_AGGRO_RANGE_SQUARED = 9216.0;
    // 25.0 is 5 squared, the same as the 5.0D * 5.0D distance above which the escort tick makes
    // the escorted mob walk toward the player.
    private static final double ESCORT_FOLLOW_DISTANCE_SQUARED = 25.0;
    // 576.0 is 24 squared, matching the 24.0D * 24.0D distance above which the escort tick
    // teleports the escorted mob next to the player.
    private static final double ESCORT_TELEPORT_DISTANCE_SQUARED = 576.0;
    // Same value as the speed the escort tick passes when it paths the escorted mob toward the
    // player.
    private static final double ESCORT_FOLLOW_SPEED = 0.65;
    // Chunk ticket used to keep the saved quest-giver chunk loaded while the escorted entity is looked up again.
    private static final class_3230<UUID> ESCORT_RECOVERY_CHUNK_TICKET = class_3230.method_20628("norsario_escort_recovery",
            UUID::compareTo, 120);
    // Player UUID to remaining ticks before a full traits and quests resync; COPY_FROM stores 10,
    // a world change stores 20, and a later put replaces any count still running for that player.
    private static final Map<UUID, Integer> PENDING_RESPAWN_SYNCS = new HashMap<>();
    // Holds only the most recent break per player, used by handleBlockBroken to drop a repeated
    // event for the same block in the same tick.
    private static final Map<UUID, ProcessedBlockBreak> PROCESSED_BLOCK_BREAKS = new HashMap<>();
    // Outcome of raids that have already ended, keyed by raid id.
    private static final Map<Integer, RaidResult> KNOWN_RAID_RESULTS = new HashMap<>();
    // Block placements waiting to be confirmed; the use-block callback appends before the block
    // exists, and the end-of-tick handler drains the list and re-adds entries that still have
    // retries.
    private static final List<PendingBlockPlacement> PENDING_BLOCK_PLACEMENTS = new ArrayList<>();
    // 14 is the same minimum horizontal distance from the player that prepareBreakBlockObjectives
    // passes to its placement calls when the generated block is class_2246.field_10260.
    private static final int GENERATED_SPAWNER_MIN_PLAYER_DISTANCE = 14;
    // Escorted quest givers waiting to follow their player into another world; the queue never
    // holds two entries for the same player and giver because each add is preceded by a removeIf.
    private static final List<PendingEscortWorldTransfer> PENDING_ESCORT_WORLD_TRANSFERS = new ArrayList<>();
    // Companions waiting to follow their owner into another world; like the escort queue, each
    // player and companion pair appears at most once.
    private static final List<PendingCompanionWorldTransfer> PENDING_COMPANION_WORLD_TRANSFERS = new ArrayList<>();
    // Assignments copied from villagers at the moment of a guard-conversion click, waiting to be
    // handed to the guard entity that loads at that spot within two ticks.
    private static final List<PendingGuardConversion> PENDING_GUARD_CONVERSIONS = new ArrayList<>();
    // Owner UUID to companion UUID to the companion's last seen world and block position; entries
    // are overwritten on every sighting and removed by tickTrackedCompanions when the companion
    // can no longer be found or has another owner.
    private static final Map<UUID, Map<UUID, TrackedCompanion>> TRACKED_COMPANIONS = new HashMap<>();
    // 2 matches the offsets -2..2 on each axis used by snapshotPlacementArea, a 5 by 5 by 5 cube
    // of 125 positions around the clicked block.
    private static final int BLOCK_PLACEMENT_SCAN_RADIUS = 2;
    // Same value as the retryTicks a new PendingBlockPlacement starts with.
    private static final int BLOCK_PLACEMENT_RETRY_TICKS = 2;

    // Stored per raid id so later checks, including the one at login, can settle a defend-raid
    // objective from the outcome without finding the raid again.
    private enum RaidResult {
        WON,
        LOST
    }

    // Remembers one block use: the clicked position, the neighbour on the clicked face, and every
    // block state in the 5x5x5 cube before placement, which is how a newly placed block is
    // recognised on later ticks.
    private record PendingBlockPlacement(UUID playerUuid, class_5321<class_1937> worldKey, class_2960 blockId,
            class_2338 clickedPos, class_2338 adjacentPos, Map<class_2338, class_2680> statesBeforePlacement,
            int retryTicks) {
        /**
         * Returns a copy with one retry fewer. Starting from 2, an entry is checked on up to three
         * ticks: the first miss re-queues it with 1, the second with 0, and a third miss drops it.
         */
        private PendingBlockPlacement retry() {
            return new PendingBlockPlacement(playerUuid, worldKey, blockId, clickedPos, adjacentPos,
                    statesBeforePlacement, retryTicks - 1);
        }
    }

    // Record equality compares world, position and game tick, so two break reports for the same
    // block in the same tick are equal.
    private record ProcessedBlockBreak(class_5321<class_1937> worldKey, class_2338 pos, long tick) {}

    // A companion's UUID with the world key and block position where it was last seen alive.
    private record TrackedCompanion(UUID companionUuid, class_5321<class_1937> worldKey, class_2338 lastKnownPos) {}

    // expiresAt is a world time; questStarted carries whether the villager's quest had already
    // been started so the guard keeps that state.
    private record PendingGuardConversion(class_5321<class_1937> worldKey, class_2338 pos, long expiresAt,
            class_2960 questId, class_2960 rumorId, boolean questStarted) {}

    // Mutable holder for a companion world transfer; attemptsRemaining is the only field that
    // changes, dropping by one on each failed tick.
    private static final class PendingCompanionWorldTransfer {
        private final UUID playerUuid;
        private final UUID companionUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private final class_2338 lastKnownPos;
        private int attemptsRemaining;

        private PendingCompanionWorldTransfer(UUID playerUuid, UUID companionUuid, class_3218 origin,
                class_3218 destination, class_2338 lastKnownPos, int attemptsRemaining) {
            this.playerUuid = playerUuid;
            this.companionUuid = companionUuid;
            this.origin = origin;
            this.destination = destination;
            this.lastKnownPos = lastKnownPos;
            this.attemptsRemaining = attemptsRemaining;
        }
    }

    // Mutable holder for an escort world transfer; it starts with 100 attempts, one used on each
    // tick the escorted giver cannot be moved.
    private static final class PendingEscortWorldTransfer {
        private final UUID playerUuid;
        private final UUID questGiverUuid;
        private final class_3218 origin;
        private final class_3218 destination;
        private int attemptsRemaining = 100;

        private PendingEscortWorldTransfer(UUID playerUuid, UUID questGiverUuid, class_3218 origin,
                class_3218 destination) {
            this.playerUuid = playerUuid;
            this.questGiverUuid = questGiverUuid;
            this.origin = origin;
            this.destination = destination;
        }
    }

    // Private constructor; all behaviour is reached through static methods.
    private QuestEvents() {}

    // Installs every listener. Fabric calls listeners of one event and phase in registration
    // order, so the provocation damage listener runs before the combat-assist one, and kill
    // progression runs before the quest-giver death check for the same death.
    public static void register() {
        registerVillagerQuestRoll();
        registerGuardVillagerQuestRoll();
        registerQuestInteraction();
        registerThreatTargetProvocation();
        registerEscortCompanionCombatAssist();
        registerCompanionTracking();
        registerThreatTargetAggressionTracking();
        registerKillProgression();
        registerBlockBreakProgression();
        registerBlockPlaceProgression();
        registerReadBookProgression();
        registerQuestGiverDeathFail();

        registerQuestGiverPositionTracking();
        registerCollectItemObjectiveTracking();
        registerBringEntityObjectiveTracking();
        registerEscortObjectiveTracking();
        registerReachStructureObjectiveTracking();
        registerDimensionObjectiveTracking();
        registerDefendRaidObjectiveTracking();
        registerWaitTimeObjectiveTracking();
        registerPlayerCopy();
        registerPlayerWorldChangeSync();
        registerPendingEscortWorldTransfers();
        registerDelayedRespawnSync();
        registerJoinSync();
    }

    // Runs on every entity load but rolls a villager only once: the roll-done flag is set before
    // anything else, so a villager that gets nothing, or already has a quest, is never rolled on a
    // later load. chooseVillagerAssignment decides between a quest, a rumor or neither.
    private static void registerVillagerQuestRoll() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (!(entity instanceof class_1646 villager)) return;

            if (villager instanceof QuestGiver qg) {
                if (qg.norsario$isQuestRollDone()) return;

                qg.norsario$setQuestRollDone(true);

                // A villager that already has a quest is not rolled again.
                if (qg.norsario$hasQuest()) return;

                switch (QuestConfig.INSTANCE.chooseVillagerAssignment(world.method_8409())) {
                    case QUEST -> assignRandomQuest(villager, qg, world.method_8409());
                    case RUMOR -> assignRandomRumor(villager, qg);
                    default -> {
                    }
                }
            } else {
                // Villagers that are not QuestGiver are only logged; no assignment is attempted.
                Norsario.LOGGER.warn("Villager {} is not a QuestGiver. VillagerEntityMixin may not be applied.", villager.method_5667());
            }
        });
    }

    // Registers two UseEntityCallback listeners: a capture listener in its own earlier phase, and
    // the main one that routes the click to companion, threat, guard, rumor or villager quest
    // dialogues.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerQuestInteraction() {
        // Puts the capture phase ahead of the default phase, so the villager's assignment is
        // snapshotted before any default-phase listener handles the same click.
        UseEntityCallback.EVENT.addPhaseOrdering(GUARD_CONVERSION_CAPTURE_PHASE, Event.DEFAULT_PHASE);
        // Always returns field_5811 and never opens anything; its only effect is
        // rememberGuardConversion when GuardVillagersCompat reports the click as a guard
        // conversion.
        UseEntityCallback.EVENT.register(GUARD_CONVERSION_CAPTURE_PHASE, (player, world, hand, entity, hitResult) -> {
            if (world.method_8608()) return class_1269.field_5811;
            if (!(entity instanceof class_1646 villager)) return class_1269.field_5811;
            if (!(villager instanceof QuestGiver questGiver)) return class_1269.field_5811;
            if (!GuardVillagersCompat.isGuardConversionInteraction(player, hand, villager)) return class_1269.field_5811;

            rememberGuardConversion(world, villager, questGiver);
            return class_1269.field_5811;
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Companion clicks are handled first. Only the owning player gets the companion
            // dialogue and field_21466; anyone else gets field_5811.
            if (entity instanceof class_1309 companionEntity && entity instanceof QuestCompanion companion && companion.norsario$isCompanion()) {
                if (world.method_8608()) return class_1269.field_21466;

                if (player instanceof class_3222 serverPlayer) {
                    if (QuestCompanionManager.isOwnedCompanion(serverPlayer, entity)) {
                        QuestDialogueNetworking.openCompanionDialogue(serverPlayer, companionEntity);
                        return class_1269.field_21466;
                    }
                    return class_1269.field_5811;
                }

                return class_1269.field_5811;
            }

            // A mercy quest id on the entity takes priority over its threat-target role. Each open
            // helper reports whether it handled the click, mapped to field_21466 for true and
            // field_5811 for false.
            if (entity instanceof class_1309 threatEntity && entity instanceof QuestThreatTarget threatTarget) {
                if (threatTarget.norsario$getMercyQuestId() != null) {
                    if (world.method_8608()) return class_1269.field_21466;

                    if (player instanceof class_3222 serverPlayer) {
                        return openMercyQuestDialogue(serverPlayer, threatEntity, threatTarget)
                                ? class_1269.field_21466
                                : class_1269.field_5811;
                    }

                    return class_1269.field_5811;
                }

                if (threatTarget.norsario$isQuestThreatTarget()) {
                    if (world.method_8608()) return class_1269.field_21466;

                    if (player instanceof class_3222 serverPlayer) {
                        return openThreatTargetDialogue(serverPlayer, threatEntity, threatTarget)
                                ? class_1269.field_21466
                                : class_1269.field_5811;
                    }

                    return class_1269.field_5811;
                }
            }

            // When method_5715 is true for the player, villager and guard clicks return field_5811
            // before any quest or rumor logic runs.
            if (player.method_5715() && (entity instanceof class_1646 || GuardVillagersCompat.isGuardVillager(entity))) return class_1269.field_5811;

            // Guard path: a guard without a quest opens its rumor if it has one and otherwise
            // returns field_5811; a guard with a quest goes to openGuardVillagerQuestDialogue.
            if (entity instanceof class_1309 guardEntity && GuardVillagersCompat.isGuardVillager(entity)) {
                if (!GuardVillagersCompat.hasQuest(entity)) {
                    if (!GuardVillagersCompat.hasRumor(entity)) return class_1269.field_5811;

                    if (world.method_8608()) return class_1269.field_21466;
                    if (player instanceof class_3222 serverPlayer) {
                        openAssignedGuardVillagerRumor(serverPlayer, guardEntity);
                        return class_1269.field_21466;
                    }

                    return class_1269.field_5811;
                }

                if (world.method_8608()) return class_1269.field_21466;

                if (player instanceof class_3222 serverPlayer) {
                    return openGuardVillagerQuestDialogue(serverPlayer, guardEntity) ? class_1269.field_21466 : class_1269.field_5811;
                }

                return class_1269.field_5811;
            }

            // Everything below handles only villagers that carry the QuestGiver state.
            if (!(entity instanceof class_1646 villager)) return class_1269.field_5811;

            if (GuardVillagersCompat.isGuardConversionInteraction(player, hand, villager)) {
                // Let Guard Villagers handle the conversion interaction.
                return class_1269.field_5811;
            }

            if (!(villager instanceof QuestGiver qg)) return class_1269.field_5811;

            // ------------------ Quest mode ------------------
            if (!qg.norsario$hasQuest()) {
                // Without a quest, the method_8608 check returns field_5811 rather than
                // field_21466, and on the server a rumor dialogue opens only when a rumor is
                // assigned.
                if (world.method_8608()) return class_1269.field_5811;

                if (player instanceof class_3222 serverPlayer && qg.norsario$hasRumor()) {
                    openAssignedRumor(serverPlayer, villager, qg);
                    return class_1269.field_21466;
                }

                return class_1269.field_5811;
            }

            // From here the villager has a quest, so the click returns field_21466 on both sides
            // of the method_8608 check.
            if (world.method_8608()) return class_1269.field_21466;

            if (player instanceof class_3222 serverPlayer) {
                class_2960 questId = qg.norsario$getQuestId();
                // hasQuest and a null quest id can disagree; the player then only gets a message,
                // and field_21466 is still returned.
                if (questId == null) {
                    serverPlayer.method_7353(class_2561.method_43470("This villager has no valid quest id."), false);
                    return class_1269.field_21466;
                }

                QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
                if (quest == null) {
                    // An unknown quest id whose path starts with quest_board_contract/ or
                    // village_contract_ is cleared from the villager together with the claimed
                    // flag, and the click returns field_5811 as if no quest were present; any
                    // other unknown id only produces a message.
                    if (isTemporaryQuestBoardContract(questId)) {
                        qg.norsario$setQuestId(null);
                        qg.norsario$setQuestClaimed(false);
                        return class_1269.field_5811;
                    }

                    serverPlayer.method_7353(class_2561.method_43470("This villager has an invalid quest: " + questId), false);
                    return class_1269.field_21466;
                }

                // Progress is looked up by this villager's UUID, the giver key used for all quest
                // progress in this class.
                QuestPlayer qp = (QuestPlayer) serverPlayer;
                PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(villager.method_5667());

                // Finished progress from this villager for a different quest is ignored so the new
                // quest can be offered: if quest A from this villager was claimed and the villager
                // now carries quest B, prog becomes null and B is offered.
                boolean existingProgressBelongsToDifferentFinishedQuest = prog != null
                        && !prog.getQuestId().equals(questId)
                        && (prog.isClaimed() || prog.isCompleted() || prog.isFailed());
                if (existingProgressBelongsToDifferentFinishedQuest) {
                    prog = null;
                }

                // A failed attempt at the same quest is also dropped, so the quest is offered
                // again instead of showing the failure.
                if (prog != null && prog.isFailed() && prog.getQuestId().equals(questId)) {
                    prog = null;
                }

                // Only a fresh offer checks visibility; a hidden quest falls back to the
                // villager's own method_5992 interaction with the same hand, while existing
                // progress is always shown.
                if (prog == null && !QuestAvailability.canSeeQuest(serverPlayer, quest)) {
                    villager.method_5992(serverPlayer, hand);
                    return class_1269.field_21466;
                }

                if (prog == null) {
                    QuestDialogueNetworking.openQuestOffer(serverPlayer, villager, quest);
                    return class_1269.field_21466;
                }

                // Position and inventory-based collect counts are refreshed before any state
                // check, so the dialogue below reflects the current inventory.
                updateQuestGiverPosition(serverPlayer, prog, villager);
                updateCollectItemObjectives(serverPlayer, quest, prog);

                // If the villager changed, the active quest should be turned in by the villager who originally gave it.
                if (!prog.getQuestGiverUuid().equals(villager.method_5667())) {
                    serverPlayer.method_7353(
                            class_2561.method_43470("You must return to the villager who gave you this quest."),
                            false
                    );

                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                // Progress can belong to this villager yet name another quest id, for example when
                // an unfinished earlier quest is still held after the villager's quest changed.
                if (!prog.getQuestId().equals(questId)) {
                    serverPlayer.method_7353(
                            class_2561.method_43470("This villager's quest changed and no longer matches your quest."),
                            false
                    );

                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                // Talking to the giver satisfies return-to-giver objectives first, so
                // recomputeCompletion can mark a quest complete in this same click when returning
                // was its last step.
                completeReturnToQuestGiverObjectives(prog, quest);
                prog.recomputeCompletion(quest);

                // Dialogue order from here: failed, already claimed, next sequential stage or
                // in-progress, spared without giver rewards, and finally the reward.
                if (prog.isFailed()) {
                    QuestDialogueNetworking.openQuestFailed(serverPlayer, villager, quest);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (prog.isClaimed()) {
                    QuestDialogueNetworking.openQuestAlreadyClaimed(serverPlayer, villager, quest);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                if (!prog.isCompleted()) {
                    // When the current sequential stage is finished and another stage follows, the
                    // giver hands out the next stage instead of the in-progress view.
                    if (prog.isCurrentSequentialStageComplete(quest) && prog.hasNextSequentialStage(quest)) {
                        QuestDialogueNetworking.openQuestObjectiveAdvance(serverPlayer, villager, quest, prog);
                        QuestNetworking.syncQuestToClient(serverPlayer, prog);
                        return class_1269.field_21466;
                    }

                    QuestDialogueNetworking.openQuestInProgress(serverPlayer, villager, quest, prog);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                // A completed quest whose threat was spared, and whose active stage target does
                // not grant spare rewards from the giver, ends in the spared dialogue instead of
                // the reward.
                if (quest.hasThreatTarget()
                        && prog.isThreatTargetSpared()
                        && !quest.threatTargetForStage(prog.getCurrentObjectiveStage()).shouldGiveSpareRewardsFromGiver()) {
                    QuestDialogueNetworking.openQuestSpared(serverPlayer, villager, quest, prog);
                    QuestNetworking.syncQuestToClient(serverPlayer, prog);
                    return class_1269.field_21466;
                }

                QuestDialogueNetworking.openQuestReward(serverPlayer, villager, quest, prog);
                QuestNetworking.syncQuestToClient(serverPlayer, prog);

                return class_1269.field_21466;
            }

            // Reached on the server when the player is not a class_3222; the click is still
            // reported as field_21466.
            return class_1269.field_21466;
        });
    }

    // Sets every active return-to-giver objective to its required amount. It does not recompute
    // completion; both callers do that right after. Claimed or failed progress and objectives of
    // other stages are left alone.
    private static void completeReturnToQuestGiverObjectives(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress == null || quest == null) return;
        if (progress.isClaimed() || progress.isFailed()) return;

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isReturnToQuestGiverObjective()) continue;
            if (!progress.isObjectiveActive(objective)) continue;

            int required = progress.getObjectiveRequiredAmount(objective);
            progress.setObjectiveProgress(objective.getId(), required, required);
        }
    }


    // Guard version of the villager quest flow using the mob dialogue variants. A hidden quest
    // returns false with no fallback interaction, failed and claimed progress share the
    // already-claimed dialogue, and there is no stage-advance or spared branch. A true result
    // means the click was handled, including the invalid-quest message.
    private static boolean openGuardVillagerQuestDialogue(class_3222 player, class_1309 guard) {
        class_2960 questId = GuardVillagersCompat.getQuestId(guard);
        if (questId == null) return false;

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest == null) {
            player.method_7353(class_2561.method_43470("This guard has an invalid quest: " + questId), false);
            return true;
        }

        QuestPlayer qp = (QuestPlayer) player;
        PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(guard.method_5667());

        // Same rule as for villagers: finished progress for another quest from this guard, or
        // failed progress for this quest, is ignored so the current quest can be offered.
        boolean existingProgressBelongsToDifferentFinishedQuest = prog != null
                && !prog.getQuestId().equals(questId)
                && (prog.isClaimed() || prog.isCompleted() || prog.isFailed());
        if (existingProgressBelongsToDifferentFinishedQuest) {
            prog = null;
        }

        if (prog != null && prog.isFailed() && prog.getQuestId().equals(questId)) {
            prog = null;
        }

        if (prog == null && !QuestAvailability.canSeeQuest(player, quest)) return false;

        if (prog == null) {
            QuestDialogueNetworking.openMobQuestOffer(player, guard, quest, "");
            return true;
        }

        updateQuestGiverPosition(player, prog, guard);
        updateCollectItemObjectives(player, quest, prog);

        if (!prog.getQuestGiverUuid().equals(guard.method_5667())) {
            player.method_7353(class_2561.method_43470("You must return to the guard who gave you this quest."), false);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        if (!prog.getQuestId().equals(questId)) {
            player.method_7353(class_2561.method_43470("This guard's quest changed and no longer matches your quest."), false);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        completeReturnToQuestGiverObjectives(prog, quest);
        prog.recomputeCompletion(quest);

        if (prog.isFailed() || prog.isClaimed()) {
            QuestDialogueNetworking.openMobQuestAlreadyClaimed(player, guard, quest);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        if (!prog.isCompleted()) {
            QuestDialogueNetworking.openMobQuestInProgress(player, guard, quest, prog);
            QuestNetworking.syncQuestToClient(player, prog);
            return true;
        }

        QuestDialogueNetworking.openMobQuestReward(player, guard, quest, prog);
        QuestNetworking.syncQuestToClient(player, prog);
        return true;
    }

    // Opens a threat target's dialogue for the progress found through the giver UUID stored on the
    // target. It needs open progress, a quest with threat targets whose id matches the target's
    // marker, and stage data for this entity that allows sparing or a delivery; otherwise it
    // returns false and the click falls through.
    private static boolean openThreatTargetDialogue(class_3222 player, class_1309 entity, QuestThreatTarget threatTarget) {
        if (!(player instanceof QuestPlayer qp)) return false;

        PlayerQuestProgress prog = qp.norsario$getQuestFromGiver(threatTarget.norsario$getThreatQuestGiverUuid());
        if (prog == null || prog.isClaimed() || prog.isFailed()) return false;

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(prog.getQuestId());
        if (quest == null || !quest.hasThreatTarget()) return false;
        if (!quest.id().equals(threatTarget.norsario$getThreatQuestId())) return false;

        // Only data for the current objective stage is considered; among several targets of the
        // same entity type, a name match wins.
        QuestThreatTargetData activeTargetData = findThreatTargetDataForEntity(quest, entity, prog.getCurrentObjectiveStage());
        if (activeTargetData == null || (!activeTargetData.isSpareEnabled() && !activeTargetData.hasDelivery())) return false;

        // While sparing is possible and no branch has been chosen, talking marks the target again
        // for this quest and giver with the boolean set to true, passes null to method_5980 and
        // calls method_6340 on its method_5942() result.
        if (activeTargetData.isSpareEnabled()
                && !prog.isThreatTargetAttackTriggered()
                && !prog.isThreatTargetSpared()
                && !threatTarget.norsario$isThreatPacified()) {
            threatTarget.norsario$setThreatTarget(quest.id(), prog.getQuestGiverUuid(), true);

            if (entity instanceof class_1308 mob) {
                mob.method_5980(null);
                mob.method_5942().method_6340();
            }
        }

        // The clicked entity becomes the tracked target and its block position the marker, whether
        // or not the spare branch above ran.
        prog.setThreatTargetUuid(entity.method_5667());
        prog.setThreatTargetPos(entity.method_24515());

        // Delivery targets never complete talk objectives here; other targets do unless the stage
        // expects an attack first, as decided by shouldCompleteTalkOnThreatInteraction.
        if (!activeTargetData.hasDelivery()
                && shouldCompleteTalkOnThreatInteraction(quest, prog, activeTargetData)) {
            completeTalkToEntityObjectives(prog, quest, entity);
        }

        QuestNetworking.syncQuestToClient(player, prog);
        QuestDialogueNetworking.openThreatTargetDialogue(player, entity, quest, prog);
        return true;
    }

    private static final double COMPANION_MAX_DISTANCE_SQUARED = 64.0 * 64.0;
    private static final double ESCORT_COMBAT_ASSIST_RANGE = 48.0;

    // Returns false only when sparing is enabled, no branch has been chosen yet, and the current
    // stage contains a sequential attack-only objective; null input returns true. Example: stage 2
    // has a sequential attack-only objective and the player talks before hitting, so the result is
    // false and talking does not count.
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

    // Completes each active talk-to-entity objective whose entity type is exactly this entity's
    // type, then recomputes completion; other stages and types are untouched.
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

    // ALLOW_DAMAGE listener that never blocks damage. Damage credited to a player, directly or
    // through a projectile owner, marks the attack branch, flags the target as provoked, ends any
    // dialogue focus on it, makes the player its target and closes its dialogue for all players.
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

    // Handles only the first open progress for the marked quest, and the marked giver when one is
    // set, then returns. Sparing already chosen keeps the spare branch and logs a conflict;
    // otherwise the first hit sets the attack branch, applies attack traits once and syncs, and
    // later hits only log.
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
            // A failed quest lookup or missing spare-enabled stage data ends the whole method, not
            // just this progress entry.
            if (quest == null || !quest.hasThreatTarget()) {
                return;
            }

            QuestThreatTargetData activeTargetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
            if (activeTargetData == null || !activeTargetData.isSpareEnabled()) {
                return;
            }

            // The hit target's UUID and position are recorded before the spare check, so they
            // update even when the hit is ignored for branching.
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

    // Assigns a random quest only to a giver without one, resetting the assignment state so the
    // new quest is not considered started. With no quest available it falls back to a rumor and
    // logs where quest files are expected.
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

    // Gives a rumor only to a giver with neither quest nor rumor. A rumor id for which
    // method_12829 returns null is skipped, leaving the villager with nothing.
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

    // Three outcomes: an unknown rumor id opens the generic rumor dialogue, a rumor RumorManager
    // rejects for this player and place opens the unavailable dialogue, and otherwise the rumor
    // itself is shown.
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

    // Same three outcomes as openAssignedRumor, reading the rumor id from the guard through
    // GuardVillagersCompat.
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

    // Second ALLOW_DAMAGE listener, also always returning true. A player attacker sends the
    // player's escorted givers and owned companions after the victim; any other living attacker is
    // targeted by the victim player's companions and, when the victim is a following companion, by
    // that companion itself.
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

    // Sends each following companion owned by the player within 48 blocks of the player's bounding
    // box after the target, skipping the target itself and mobs failing method_5805 or
    // canEscortMobAssistInCombat. Escort companions get combat control for this target before the
    // target is set.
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

    // The damaged companion itself turns on its attacker. The owner is looked up only to require
    // that they are online, in the same world, and that the attacker is a valid target for them;
    // self-damage and companions that are not following are ignored.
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

    // Resolves who to credit for damage: the source's attacker when present, otherwise the direct
    // source, with projectiles mapped to their owner. A null source gives null.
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

    // For every open quest with an escort objective in any stage, the giver loaded in the player's
    // world is sent after the target, and the target UUID is stored in the progress so the escort
    // tick keeps pursuing it after this damage event.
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

    // A valid combat target must be a class_1588, pass method_5805, not be the player, and not be
    // flagged by method_31481. The player argument is only checked for null and identity.
    private static boolean canEscortCompanionAttackTarget(class_3222 player, class_1309 target) {
        return player != null
                && target instanceof class_1588
                && target.method_5805()
                && target != player
                && !target.method_31481();
    }

    // A mob may fight if it is a class_1588 or has the class_5134.field_23721 attribute.
    private static boolean canEscortMobAssistInCombat(class_1308 escortMob) {
        return escortMob != null
                && (escortMob instanceof class_1588
                || escortMob.method_5996(class_5134.field_23721) != null);
    }

    // Copies the progress's stored combat target into the escort's control; with null progress the
    // player UUID is still set and the allowed target becomes null.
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

    // Used once escorting is over: keeps the mob passive, calls method_5648(false), sets the mob
    // again to its own coordinates and flags field_6037, the same tail as refreshTeleportedEscort.
    private static void refreshCompletedEscortMob(class_3222 player, class_1308 escortMob) {
        if (player == null || escortMob == null) {
            return;
        }

        keepCompletedEscortPassive(player, escortMob);
        escortMob.method_5648(false);
        escortMob.method_5859(escortMob.method_23317(), escortMob.method_23318(), escortMob.method_23321());
        escortMob.field_6037 = true;
    }

    // Leaves the player as controller with no allowed target and passes null to method_5980.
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

    // Resolves the stored combat target in the player's world. The stored UUID is cleared when the
    // entity is missing or invalid, or when it is more than 48 blocks from the escort and more
    // than 64 from the player. Example: 50 blocks from the escort but 60 from the player is kept,
    // since 3600 is at most 4096.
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

    // Every tick, for each player passing the method_29504 and method_7325 checks, tracked
    // companions (which may be far away) are ticked first; then owned companions within 64 blocks
    // of the player's box are re-tracked, given combat control matching their current target, and
    // ticked. A companion near the player can reach tickCompanion from both steps in one tick.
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

    // Records or overwrites the owner's entry for this companion with its current world and block
    // position. A dead or null companion leaves any older entry untouched.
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

    // Walks the owner's tracked companions with an iterator so entries can be removed. Each entry
    // force-loads its last area and looks the companion up by UUID; a following companion in the
    // player's world is teleported when beyond 64 blocks and ticked otherwise. Entries whose world
    // is gone, whose entity is missing or not alive, or whose owner changed are removed.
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
            // Shifting by 4 converts block to chunk coordinates and floors negatives: block x -17
            // gives chunk -2, block x 31 gives chunk 1.
            level.method_8497(lastKnownPos.method_10263() >> 4, lastKnownPos.method_10260() >> 4);

            class_1297 entity = level.method_14190(trackedCompanion.companionUuid());
            if (entity instanceof class_1308 mob && entity instanceof QuestCompanion companion && mob.method_5805()) {
                if (!player.method_5667().equals(companion.norsario$getCompanionOwnerUuid())) {
                    iterator.remove();
                    continue;
                }

                trackCompanion(player, mob);
                // Companions not following, or in a different world from the player, stay tracked
                // but are neither moved nor ticked here.
                if (!companion.norsario$isCompanionFollowing() || mob.method_37908() != player.method_37908()) {
                    continue;
                }

                // COMPANION_MAX_DISTANCE_SQUARED is 64 * 64 = 4096; after the teleport the entry
                // is re-tracked at the new position.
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

    // Dialogue for a creature offering its own mercy quest; progress is keyed by the creature's
    // UUID. Unlike the villager flow there is no visibility check, and failed progress for the
    // same quest is not reset, so it opens the already-claimed dialogue.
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

    // Every 10 ticks, for each open progress with tracked threat UUIDs, looks up each target in
    // the player's current world. Pacified targets lose their target; the others target the player
    // unless method_7337 is true for the player or they are beyond 96 blocks. The nearest target
    // becomes the progress's active target and position, with a sync only when one of them
    // changed.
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
                            // A pacified target can still become the active marker, but only when
                            // its registry id equals the current stage target's entity id.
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

                        // 96 * 96 = 9216; a target that already aims at the player drops that
                        // target when out of range or when method_7337 is true.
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
                        // Each pass also calls method_6226 on method_5988() with the player and
                        // 30.0f, 30.0f.
                        mob.method_5988().method_6226(player, 30.0f, 30.0f);
                    }

                    boolean changed = false;
                    if (activeThreatUuid != null && !activeThreatUuid.equals(progress.getThreatTargetUuid())) {
                        progress.setThreatTargetUuid(activeThreatUuid);
                        changed = true;
                    }
                    // The stored position is not moved onto the mob while an unfinished
                    // generated-block objective uses it.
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

    // True when a threat position is stored and some active generated-block objective is still
    // below its required amount; prepareBreakBlockObjectives may have set that position to a found
    // or placed block, and the aggression and clearing code leave it in place then.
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

    // Quest threats are credited first; only when no player's progress changed that way is the
    // killer, resolved through getDamageAttacker, credited as a player.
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

    // Chooses which online players may get credit. An ambush owner restricts it to that player;
    // otherwise an ambush target player, or any player for whom isQuestThreatKillRelevantToPlayer
    // holds, qualifies; a non-ambush threat has neither UUID and every online player is tried. The
    // first player whose progress changes stops the search.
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

    // True when the player has open progress for the threat's marked quest, with the marked giver
    // when one is set, that still lists this entity's UUID.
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

    // Credits one kill to every open progress. Threat-only objectives need a quest threat, unless
    // the attack branch is chosen, the objective is attack-only and the kill happened within 96
    // blocks of the threat position; the entity type must then match unless the UUID is tracked.
    // Returns true when any progress changed.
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

                // A tracked UUID counts even when the entity type differs from the objective's
                // type.
                boolean trackedQuestThreatTarget = progress.isThreatTargetUuid(killedEntity.method_5667());
                boolean killedQuestThreatTarget = trackedQuestThreatTarget || isKilledQuestThreatTargetForProgress(killedEntity, quest, progress);
                if (objective.isThreatTargetOnly() && quest.hasThreatTarget() && !killedQuestThreatTarget) {
                    // Example: after the attack branch, an untracked mob killed 40 blocks from the
                    // threat marker counts for an attack-only threat objective; killed 120 blocks
                    // away it does not.
                    boolean canCountUntrackedAttackSpawn = progress.isThreatTargetAttackTriggered() && objective.isAttackOnly() && isNearThreatArea(killedEntity, progress, 96);
                    if (!canCountUntrackedAttackSpawn) {
                        continue;
                    }
                }

                if (killedEntity.method_5864() != objective.getEntityType() && !trackedQuestThreatTarget) {
                    continue;
                }

                // One kill can advance several objectives of the same quest; each is capped at its
                // required amount.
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

            // After any change: death drops (tracked UUID only), removal of the UUID with
            // selection of the nearest remaining threat, then completion.
            dropThreatTargetDeathRewards(killedEntity, quest, progress);

            if (progress.removeThreatTargetUuid(killedEntity.method_5667())) {
                selectNextLivingThreatTarget(player, progress);
            }
            boolean wasCompleted = progress.isCompleted();
            progress.recomputeCompletion(quest);
            // When a board contract has just become complete and tryClaimCompletedContract returns
            // true, the marker, sync and messages below are skipped for this progress.
            if (progress.isCompleted() && !wasCompleted && QuestBoardNetworking.tryClaimCompletedContract(player, quest, progress)) {
                anyChanged = true;
                continue;
            }
            // The marker is cleared only once no living unpacified threat and no unfinished
            // threat-only kill objective remain.
            if (clearResolvedThreatTargetMarker(player, quest, progress)) {
                changed = true;
            }
            // May also fail the quest if the giver is loaded in the player's world but no longer
            // alive.
            updateQuestGiverPositionFromUuid(player, progress);

            if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                anyChanged = true;
                continue;
            }

            QuestNetworking.syncQuestToClient(player, progress);

            // Board contracts never get the return-to-giver message; they and unfinished quests
            // get a progress line such as 3 / 5, sent with true as the second argument.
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

    // Among tracked UUIDs loaded in the player's world that are marked threats and pass
    // method_5805, picks the one with the smallest squared distance to the player. If none
    // qualify, the previous UUID and position stay.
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

    // A kill counts as this quest's threat when the UUID is tracked, or when an untracked entity's
    // marker names this quest; quests without threat targets always give false.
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

    // Clears the threat UUID and position only when UUIDs are still listed but none is a living
    // unpacified threat, no active threat-only kill objective is unfinished, and no
    // generated-block objective holds the position. Returns true only if something was set before.
    private static boolean clearResolvedThreatTargetMarker(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || progress.getThreatTargetUuids().isEmpty() || hasLivingTrackedThreatTarget(player, progress) || hasUnresolvedActiveThreatKillObjective(quest, progress) || shouldPreserveObjectiveTargetPosition(progress)) {
            return false;
        }
        boolean changed = progress.getThreatTargetUuid() != null || progress.getThreatTargetPos() != null;
        progress.setThreatTargetUuid(null);
        progress.setThreatTargetPos(null);
        return changed;
    }

    // True when the block at pos has the objective's block id and, for spawner objectives, spawns
    // the required mob; any null input gives false.
    private static boolean isPreparedObjectiveBlockPresent(class_3218 world, QuestObjective objective, class_2338 pos) {
        if (world == null || objective == null || objective.getBlockId() == null || pos == null) {
            return false;
        }

        class_2680 state = world.method_8320(pos);
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return objective.getBlockId().equals(blockId) && matchesRequiredMob(objective, world.method_8321(pos));
    }

    // Unlike selectNextLivingThreatTarget, pacified targets do not count as living threats here.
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

    // True while an active kill objective restricted to threat targets is below its required
    // amount.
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

    // Drops the matching target's death rewards at the entity, but only for UUIDs tracked by this
    // progress. Target data is matched across all stages; rewards that are not items, or whose
    // created stack is empty, are skipped.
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

    // Matches by registry id and, when requiredStage is given, by stage. A target whose non-blank
    // name equals the entity's method_5797 name wins; otherwise the first id match is returned.
    // Example: targets Scout and Chief share an entity id; an entity named Chief gets Chief, one
    // named Rider or unnamed gets Scout.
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

    // Delegates to the public handleBlockBroken, which can also be called from outside; its
    // duplicate guard covers a break reported twice.
    private static void registerBlockBreakProgression() {
        PlayerBlockBreakEvents.AFTER.register((world, playerEntity, pos, state, blockEntity) -> handleBlockBroken(playerEntity, pos, state, blockEntity));
    }

    // Adds one to each active break-block objective of every open quest when the broken block
    // matches the objective's block (with spawner tolerance), its required mob and its range.
    // Non-class_3222 players and states passing method_26215 are ignored.
    public static void handleBlockBroken(class_1657 playerEntity, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!(playerEntity instanceof class_3222 player)) {
            return;
        }
        if (state == null || state.method_26215()) {
            return;
        }

        // Ignore a repeated break event for the same block in the same tick
        ProcessedBlockBreak currentBreak = new ProcessedBlockBreak(player.method_51469().method_27983(), pos.method_10062(), player.method_51469().method_8510());
        // put returns the previous entry for the player; equality with the new one means a second
        // report in the same tick. Only the latest break per player is kept, so breaking A, then
        // B, then A in one tick counts A twice.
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

            // A change recomputes completion; when autoAdvanceSequentialObjective returns true the
            // sync is skipped, as in the other handlers here.
            if (changed) {
                progress.recomputeCompletion(quest);
                if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                    continue;
                }
                QuestNetworking.syncQuestToClient(player, progress);
            }
        }
    }

    // Public hook for an explosion. Only explosions whose entity is a class_1541 in a server world
    // count; every player in that world gets one progress per active detonate objective whose
    // range covers the explosion's block position.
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

    // Accepts the explosion near the objective's own target, then near the threat position, both
    // within max(1, completionRange). Otherwise, for a structure objective, it must happen within
    // max(96, completionRange * 4) of the player and inside or likely inside the structure.
    // Example: range 10 gives 96, range 30 gives 120.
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

    // Block use marks quest containers as opened, then, if the held item is a class_1747 whose
    // block matches an active place-block objective, queues a pending placement. The listener
    // always returns field_5811; the placement is checked on later end-of-tick passes once the
    // block exists.
    private static void registerBlockPlaceProgression() {
        UseBlockCallback.EVENT.register((playerEntity, world, hand, hitResult) -> {
            if (world.method_8608() || !(playerEntity instanceof class_3222 player)) {
                return class_1269.field_5811;
            }

            // Runs for every server-side block use, before any item check, even with an empty
            // hand.
            markQuestChestOpened(player, hitResult.method_17777());

            class_1799 stack = player.method_5998(hand);
            class_1792 item = stack.method_7909();
            if (!(item instanceof class_1747 blockItem)) {
                return class_1269.field_5811;
            }

            var blockId = class_7923.field_41175.method_10221(blockItem.method_7711());
            // Only exact block ids are pre-filtered here; wall variants are accepted later only
            // when the held block already matched.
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
                // Entries are removed before processing and retries gathered in a separate list,
                // because adding to the list while iterating it would break the iterator.
                iterator.remove();

                class_3222 player = server.method_3760().method_14602(placement.playerUuid());
                // Offline players and players failing the method_29504 or method_7325 checks lose
                // the placement without retry; so does a player now in another world.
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

    // Records the state of each position in the cube from -2 to +2 around the click, 125 entries,
    // in method_10097 iteration order; null input gives an empty map.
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

    // Marks the first open progress whose unopened quest container sits exactly at the clicked
    // position, syncs it, notifies and returns, so one click opens at most one container.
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

    // True when any open progress has an active place-block objective for exactly this block id.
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

    // Looks for the new block at the clicked position first, then at the face neighbour, then at
    // every other snapshotted position in order; the first position whose state changed and now
    // matches wins, otherwise null.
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

    // Positions outside the snapshot have no previous state and never match.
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

    // Exact id match, or one of three wall-mounted pairs.
    private static boolean isMatchingPlacedBlock(class_2960 expectedBlockId, class_2960 placedBlockId) {
        if (expectedBlockId == null || placedBlockId == null) {
            return false;
        }
        if (expectedBlockId.equals(placedBlockId)) {
            return true;
        }
        return isWallMountedVariant(expectedBlockId, placedBlockId);
    }

    // Example: an objective for minecraft:torch accepts a minecraft:wall_torch placed on a wall;
    // an objective for the wall form does not accept the standing torch.
    private static boolean isWallMountedVariant(class_2960 expectedBlockId, class_2960 placedBlockId) {
        return idEquals(expectedBlockId, "minecraft:torch") && idEquals(placedBlockId, "minecraft:wall_torch")
                || idEquals(expectedBlockId, "minecraft:soul_torch") && idEquals(placedBlockId, "minecraft:soul_wall_torch")
                || idEquals(expectedBlockId, "minecraft:redstone_torch") && idEquals(placedBlockId, "minecraft:redstone_wall_torch");
    }

    // Compares against the full namespace:path string of the id.
    private static boolean idEquals(class_2960 id, String expected) {
        return id != null && expected.equals(id.toString());
    }

    // Adds one per matching objective within range, then recomputes, auto-advances or syncs, and
    // sends the completion or progress message as kill progression does.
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

    // Structure objectives count inside the structure (except for neighbouring-village protection
    // contracts) or within max(1, completionRange) of the structure anchor, and no anchor means
    // false. Generated-block objectives without a structure count anywhere. The rest count within
    // range of the giver position, or of the player when no giver position is known.
    private static boolean isWithinObjectiveBlockRange(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress,
                                                       QuestObjective objective, class_2338 blockPos) {
        if (player == null || progress == null || objective == null || blockPos == null) {
            return false;
        }

        var structureId = getObjectiveStructureId(quest, objective, progress);
        if (structureId != null) {
            // Resolving the anchor may store a new threat position in the progress as a side
            // effect.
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


    // Makes sure each active generated-block objective has its blocks in the world: it reuses a
    // block still present at the stored target, otherwise finds an anchor inside the structure or
    // queues an async locate, counts matching blocks already there and places the missing ones.
    // Returns true when the progress was changed; this method itself does not sync.
    public static boolean prepareBreakBlockObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress, class_2338 origin, int fallbackY) {
        if (player == null || quest == null || progress == null) {
            return false;
        }

        boolean changed = false;
        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isGeneratedBlockObjective() || objective.getBlockId() == null || !progress.isObjectiveActive(objective)) {
                continue;
            }

            // Objectives without their own structure may borrow one from a reach-structure
            // objective; with none, the objective is skipped with a warning.
            class_2960 structureId = getObjectiveStructureId(quest, objective, progress);
            if (structureId == null) {
                Norsario.LOGGER.warn("Quest {} objective {} generated block preparation skipped: no structure id.", quest.id(), objective.getId());
                continue;
            }

            class_2338 preparedTargetPos = progress.getObjectiveTargetPos(objective.getId());
            // A block still present at the stored target needs no work; its position becomes the
            // threat marker and any queued structure locate for it is cancelled.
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
            // A player standing inside the structure supplies the anchor.
            class_2338 playerStructureAnchor = QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, player.method_24515())
                ? QuestThreatTargetSpawner.findLocalStructureAnchor(player.method_51469(), structureId, player.method_24515())
                : null;
            if (playerStructureAnchor != null) {
                structureAnchor = playerStructureAnchor;
                progress.setThreatTargetPos(playerStructureAnchor);
                changed = true;
            }

            // Computed before the anchor is validated, so a force-place objective whose stored
            // anchor lies outside the structure still falls back to that anchor, then to origin,
            // then to the player's position.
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
            // Anchors outside the structure are discarded and the marker cleared.
            if (!anchorWasInsideStructure) {
                structureAnchor = null;
                progress.setThreatTargetPos(null);
                changed = true;
            }
            if (structureAnchor == null) {
                class_2338 searchOrigin = origin == null ? player.method_24515() : origin;
                // With no confirmed anchor an async locate is queued and this objective waits for
                // its result; only when no locate could be started does a force-place objective
                // use the fallback anchor.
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

            // Force-place objectives skip counting and always place the full amount.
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
            // A minimum horizontal distance of 14 from the player's position is passed to the
            // placement calls only for class_2246.field_10260 blocks; other blocks use 0.
            int minPlacementDistance = class_2246.field_10260.equals(class_7923.field_41175.method_10223(objective.getBlockId())) ? 14 : 0;
            // Example: required 3 with 1 already present tries two placements, stopping at the
            // first one that fails.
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
                // The wording depends on force-place and on whether one or several blocks were
                // placed; the position is clickable.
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

    // The listener always returns method_22430 with the held stack. For each open progress, the
    // first active, unfinished read-book objective whose item matches that stack through
    // QuestItemMarker is completed in full.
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
                    // At most one read-book objective per progress completes per use.
                    break;
                }
            }
            return class_1271.method_22430(stack);
        });
    }

    // Detonate-TNT objectives need a single target block; other objectives need their required
    // amount, at least 1.
    private static int getGeneratedBlockTargetAmount(PlayerQuestProgress progress, QuestObjective objective) {
        if (objective.isDetonateTntObjective()) {
            return 1;
        }
        return Math.max(1, progress.getObjectiveRequiredAmount(objective));
    }

    private record ExistingObjectiveBlocks(int count, class_2338 firstPos) {
    }

    // Counts matching blocks inside the structure within a cube around center. The radius is
    // completionRange with 16 as minimum and 64 when it is 0: range 10 gives 16, range 40 gives
    // 40. Y is clipped to method_31607() + 1 and method_31600() - 2. Counting stops at maxCount;
    // firstPos is the first match in iteration order.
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

    // First asks QuestThreatTargetSpawner for a usable structure position, passing the avoid
    // position and minimum distance; if that fails the restore check, scans a cube of radius
    // completionRange (16 minimum, 32 when 0) and uses the first position outside the minimum
    // distance that passes isSafeObjectiveBlockRestorePos.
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

    // Places the block with method_8501, configures a spawner, applies the block patch, then calls
    // method_8413 with the old and new state and flag 3.
    private static class_2338 placeObjectiveBlockAt(class_3218 world, QuestObjective objective, class_2338 pos, class_2248 block, String placementMode) {
        class_2680 oldState = world.method_8320(pos);
        world.method_8501(pos, block.method_9564());
        configureObjectiveSpawner(world, objective, pos);
        int patchedBlocks = applyObjectiveBlockPatch(world, objective, pos);
        Norsario.LOGGER.info("Quest objective block {} placed at {} by {}; patched {} surrounding block(s).", objective.getId(), pos, placementMode, patchedBlocks);
        world.method_8413(pos, oldState, world.method_8320(pos), 3);
        return pos.method_10062();
    }

    // Scans a smaller cube, radius completionRange clamped to 6..24 (16 when 0), for a free
    // two-high, fluid-free spot on a solid floor inside the structure; range 40 gives 24, range 3
    // gives 6. With none found it falls back to emergency placement at center, only when center is
    // inside the structure and far enough from the avoid position.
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

    // Horizontal distance only, in long arithmetic to avoid overflow. With minimum 14 (196),
    // offset 10, 10 gives 200 and is allowed, offset 10, 9 gives 181 and is not. A null position
    // or a minimum of 0 or less allows everything.
    private static boolean isOutsideMinimumPlacementDistance(class_2338 pos, class_2338 avoidPos, int minDistance) {
        if (pos == null || avoidPos == null || minDistance <= 0) {
            return true;
        }
        long dx = (long) pos.method_10263() - avoidPos.method_10263();
        long dz = (long) pos.method_10260() - avoidPos.method_10260();
        long minimum = minDistance;
        return dx * dx + dz * dz >= minimum * minimum;
    }

    // Places at center with Y clamped to method_31607() + 2 .. method_31600() - 3, puts
    // class_2246.field_10515 under it when the floor passes method_26215 or fails the method_26206
    // top-face test, and sets class_2246.field_10124 above it when method_26215 is false there.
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

    // Forced spots need method_26215 at the position and above, no fluid, a floor passing
    // method_26206 on its top face, and a position inside the structure.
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

    // Same as the forced check except that the block above is not examined.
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

    // Only for objectives with a required mob whose block at pos has a class_2636 block entity.
    // Sets the spawn entity type and, when spawn equipment is configured, reads the spawner data,
    // replaces SpawnData with the generated entity NBT and loads it back; finally calls
    // method_5431 on the block entity.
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

    // Builds entity NBT with the mob id. A mainhand entry writes HandItems as [mainhand, empty]
    // with both drop chances 0. Armour is written in the order feet, legs, chest, head, each
    // missing slot as an empty compound with chance 0, and only when at least one slot has an
    // item.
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

    // Returns null for a missing slot or an empty stack; otherwise the stack encoded by
    // method_57358 with the world's registry access.
    private static class_2487 createEquipmentNbt(class_3218 world, QuestObjective objective, String slot) {
        QuestItemStackData itemData = objective.getSpawnEquipment().get(slot);
        if (itemData == null) {
            return null;
        }

        class_1799 stack = itemData.createStack(world);
        if (stack.method_7960()) {
            return null;
        }
        return (class_2487) stack.method_57358(world.method_30349());
    }

    // For each position within radius of center (Euclidean, center excluded) that
    // canPatchObjectiveBlock accepts, a falloff roll decides whether it is replaced by a block
    // picked from the patch palette; ids not in the registry are skipped. Returns how many blocks
    // changed.
    private static int applyObjectiveBlockPatch(class_3218 world, QuestObjective objective, class_2338 center) {
        if (world == null || objective == null || center == null || !objective.hasBlockPatch()) {
            return 0;
        }

        QuestBlockPatchData patch = objective.getBlockPatch();
        int radius = patch.radius();
        int radiusSquared = radius * radius;
        int patchedBlocks = 0;
        int consideredBlocks = 0;
        int skippedByFalloff = 0;
        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - radius,
                Math.max(world.method_31607(), center.method_10264() - radius),
                center.method_10260() - radius,
                center.method_10263() + radius,
                Math.min(world.method_31600() - 1, center.method_10264() + radius),
                center.method_10260() + radius
        )) {
            class_2338 patchPos = checkedPos.method_10062();
            // method_10262 gives the squared distance: with radius 3 (radiusSquared 9), an offset
            // of 2, 2, 1 (9) is kept and 2, 2, 2 (12) is skipped.
            if (patchPos.equals(center) || patchPos.method_10262(center) > radiusSquared) {
                continue;
            }
            if (!canPatchObjectiveBlock(world, patchPos, patch.replaceSolidOnly())) {
                continue;
            }
            consideredBlocks++;
            if (!shouldPatchBlockAtDistance(world.method_8409(), patchPos, center, radius, patch.falloffStart())) {
                skippedByFalloff++;
                continue;
            }

            class_2960 replacementId = patch.pickBlock(world.method_8409());
            if (replacementId == null || !class_7923.field_41175.method_10250(replacementId)) {
                continue;
            }

            class_2248 replacement = (class_2248) class_7923.field_41175.method_10223(replacementId);
            class_2680 oldState = world.method_8320(patchPos);
            world.method_8652(patchPos, replacement.method_9564(), 3);
            world.method_8413(patchPos, oldState, world.method_8320(patchPos), 3);
            patchedBlocks++;
        }

        Norsario.LOGGER.info(
                "Applied block_patch for objective {} around {} with radius {}; considered {} block(s), skipped {} by falloff, patched {} block(s), palette={}.",
                objective.getId(),
                center,
                radius,
                consideredBlocks,
                skippedByFalloff,
                patchedBlocks,
                patch.palette()
        );
        return patchedBlocks;
    }

    // Positions within falloffStart of the radius are always patched; beyond it density drops
    // linearly from 0.96 to 0.12 at the edge, is scaled by a position-hash noise, clamped to
    // 0.08..0.96 and compared with a random roll. Example: radius 10, falloffStart 0.5, distance
    // 8: normalized 0.8, edge progress 0.6, density 0.456; with hash % 37 = 18 the noise is 1.0
    // and the chance stays 0.456.
    private static boolean shouldPatchBlockAtDistance(class_5819 random,
                                                      class_2338 pos,
                                                      class_2338 center,
                                                      int radius,
                                                      double falloffStart) {
        if (random == null || pos == null || center == null || radius <= 0) {
            return true;
        }

        double distance = Math.sqrt(pos.method_10262(center));
        double normalized = Math.min(1.0, distance / radius);
        if (normalized <= falloffStart || falloffStart >= 1.0) {
            return true;
        }

        int hash = Math.abs((pos.method_10263() * 73428767) ^ (pos.method_10264() * 912931) ^ (pos.method_10260() * 42317861));
        double edgeProgress = (normalized - falloffStart) / (1.0 - falloffStart);
        double density = 0.96 - (edgeProgress * 0.84);
        double noise = 0.82 + ((hash % 37) / 100.0);
        density = Math.max(0.08, Math.min(0.96, density * noise));
        return random.method_43058() < density;
    }

    // Rejects states passing method_26215, positions with fluid, states whose method_26214 value
    // is below 0, and anything with a block entity; with replaceSolidOnly the top face must also
    // pass method_26206.
    private static boolean canPatchObjectiveBlock(class_3218 world,
                                                  class_2338 pos,
                                                  boolean replaceSolidOnly) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215() || !world.method_8316(pos).method_15769() || state.method_26214(world, pos) < 0.0F) {
            return false;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity != null) {
            return false;
        }
        return !replaceSolidOnly || state.method_26206(world, pos, class_2350.field_11036);
    }

    // Anchor preference: the existing anchor for neighbouring-village protection contracts, a
    // structure around the player (stored as the new marker), the existing anchor for the two
    // hard-coded village objective ids, an existing anchor inside the structure, and finally
    // locateStructureAnchorTargetLoadedOnly around the giver or player, stored when found.
    private static class_2338 getObjectiveStructureAnchor(class_3222 player,
                                                     PlayerQuestProgress progress,
                                                     QuestObjective objective,
                                                     class_2960 structureId) {
        if (player == null || progress == null || objective == null || structureId == null) {
            return null;
        }

        // Neighboring village protection keeps its existing anchor.
        class_2338 existingAnchor = progress.getThreatTargetPos();
        if (existingAnchor != null && isNeighboringVillageProtectionQuest(QuestManager.INSTANCE.getQuest(progress.getQuestId()))) {
            return existingAnchor;
        }

        // Prefer a structure around the player's current position.
        class_2338 playerStructureAnchor = QuestThreatTargetSpawner.findLocalStructureAnchor(
                player.method_51469(),
                structureId,
                player.method_24515()
        );
        if (playerStructureAnchor != null) {
            progress.setThreatTargetPos(playerStructureAnchor);
            return playerStructureAnchor;
        }

        if (existingAnchor != null
                && ("place_village_lights".equals(objective.getId()) || "raise_village_golems".equals(objective.getId()))) {
            return existingAnchor;
        }
        if (existingAnchor != null && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, existingAnchor)) {
            return existingAnchor;
        }

        class_2338 origin = progress.getQuestGiverPos();
        if (origin == null) {
            origin = player.method_24515();
        }

        class_2338 structureAnchor = QuestThreatTargetSpawner.locateStructureAnchorTargetLoadedOnly(player.method_51469(), structureId, origin, objective.getSearchRadius(), origin.method_10264());
        if (structureAnchor != null) {
            progress.setThreatTargetPos(structureAnchor);
        }
        return structureAnchor;
    }

    // True for a board contract with protection settings whose resolved minimum structure distance
    // is above 0.
    private static boolean isNeighboringVillageProtectionQuest(QuestDefinition quest) {
        QuestBoardContract contract = getQuestBoardContract(quest);
        if (contract == null || contract.protection() == null) {
            return false;
        }

        QuestBoardProtectionData protection = QuestBoardKillQuestManager.INSTANCE.resolveCurrentProtectionSettings(contract.protection());
        return protection != null && protection.minStructureDistance() > 0;
    }

    private static boolean isQuestBoardContract(QuestDefinition quest) {
        return getQuestBoardContract(quest) != null;
    }

    private static boolean isVillageProtectionContract(QuestDefinition quest) {
        QuestBoardContract contract = getQuestBoardContract(quest);
        return contract != null && contract.protection() != null;
    }

    // A quest is a board contract when QuestBoardKillQuestManager holds a contract for its id.
    private static QuestBoardContract getQuestBoardContract(QuestDefinition quest) {
        return quest == null ? null : QuestBoardKillQuestManager.INSTANCE.getContract(quest.id());
    }

    // An objective's own structure id wins. Break-block objectives without one borrow from
    // reach-structure objectives: a non-sequential one replaces the result whenever met, a
    // sequential one when its stage is at most the current stage and not below the best such stage
    // so far. Example at stage 2 with sequential stages 1, 3, 2 in that order: 1 is taken, 3
    // skipped, then 2 replaces it.
    private static class_2960 getObjectiveStructureId(QuestDefinition quest, QuestObjective objective, PlayerQuestProgress progress) {
        if (objective == null) {
            return null;
        }

        if (objective.getStructureId() != null) {
            return objective.getStructureId();
        }

        if (quest == null || progress == null || !objective.isBreakBlockObjective()) {
            return null;
        }

        class_2960 fallbackStructureId = null;
        int bestStage = Integer.MIN_VALUE;
        int currentStage = progress.getCurrentObjectiveStage();
        for (QuestObjective candidate : quest.allObjectives()) {
            if (candidate == null || !candidate.isReachStructureObjective() || candidate.getStructureId() == null) {
                continue;
            }

            if (!candidate.isSequential()) {
                fallbackStructureId = candidate.getStructureId();
                continue;
            }

            int candidateStage = candidate.getStage();
            if (candidateStage <= currentStage && candidateStage >= bestStage) {
                bestStage = candidateStage;
                fallbackStructureId = candidate.getStructureId();
            }
        }

        return fallbackStructureId;
    }

    // Checks the entity's block position against the threat marker with method_19771 and a range
    // of at least 1; no marker gives false.
    private static boolean isNearThreatArea(class_1309 entity, PlayerQuestProgress progress, int range) {
        if (entity == null || progress == null || progress.getThreatTargetPos() == null) {
            return false;
        }

        return entity.method_24515().method_19771(progress.getThreatTargetPos(), Math.max(1, range));
    }

    /**
     * Special quest fail condition: quest giver dies during quest
     */
    private static void registerQuestGiverDeathFail() {
        // On any living death, every online player's progress whose giver UUID is the dead entity
        // and that is neither claimed nor failed is failed, which includes completed but unclaimed
        // quests. The death position is stored before the failure sync.
        ServerLivingEntityEvents.AFTER_DEATH.register((killedEntity, damageSource) -> {
            class_1937 currentWorld = killedEntity.method_37908();
            if (!(currentWorld instanceof class_3218 serverWorld)) {
                return;
            }
            
            // Check every online player's quests to see if a quest giver just died
            for (class_3222 player : serverWorld.method_8503().method_3760().method_14571()) {
                QuestPlayer questPlayer = (QuestPlayer) player;
                
                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    // Check: if this quest is active and the quest giver just died
                    if (progress != null 
                            && killedEntity.method_5667().equals(progress.getQuestGiverUuid())
                            && !progress.isClaimed()
                            && !progress.isFailed()) {
                        
                        // Quest giver died! Fail the quest
                        progress.setQuestGiverPos(killedEntity.method_24515());
                        progress.setFailed(true);
                        QuestAdvancements.triggerQuestFailed(player);
                        QuestNetworking.syncQuestToClient(player, progress);
                        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
                        player.method_7353(
                            class_2561.method_43470("Quest failed: ")
                                .method_10852(quest != null ? QuestTranslations.text(quest.title()) : class_2561.method_43470(progress.getQuestId().toString()))
                                .method_10852(class_2561.method_43470(". The quest giver died.")),
                            false
                        );
                    }
                }
            }
        });
    }

    /**
     * Periodically track quest giver positions and check if they're still alive
     */
    private static void registerQuestGiverPositionTracking() {
        // Every 300 ticks each open progress is checked against its giver in the player's current
        // world; a giver in another world or an unloaded chunk is left untouched.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            questGiverTrackingTick++;
            
            // Check quest giver status every 300 ticks (15 seconds)
            if (questGiverTrackingTick < 300) {
                return;
            }
            
            questGiverTrackingTick = 0;
            
            // Check every online player's quests
            for (class_3222 player : server.method_3760().method_14571()) {
                QuestPlayer questPlayer = (QuestPlayer) player;
                
                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }
                    
                    // Find the quest giver entity by UUID in the current dimension
                    updateQuestGiverPositionOrFailIfInvalid(player, progress);
                }
            }
        });
    }

    /**
     * Find quest giver by UUID in the player's world, update their position if still alive, otherwise fail the quest
     */
    private static void updateQuestGiverPositionFromUuid(class_3222 player, PlayerQuestProgress progress) {
        // Same check as the periodic pass, used right after kill progress changes.
        updateQuestGiverPositionOrFailIfInvalid(player, progress);
    }

    private static void updateQuestGiverPositionOrFailIfInvalid(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null || progress.getQuestGiverUuid() == null) {
            return;
        }

        class_1297 entity = player.method_51469().method_14190(progress.getQuestGiverUuid());
        if (entity == null) {
            // The quest giver may not be loaded in the player's current world.
            // Only treat a loaded, dead entity as a quest failure.
            return;
        }

        // A loaded entity that is not a class_1309, is flagged by method_31481 or fails
        // method_5805 fails the quest; a living one updates the stored position.
        if (!(entity instanceof class_1309)
                || entity.method_31481()
                || !entity.method_5805()) {
            // Quest giver is gone - fail the quest
            failQuestBecauseQuestGiverIsGone(player, progress);
            return;
        }

        updateQuestGiverPosition(player, progress, (class_1309) entity);
    }

    /**
     * Mark quest as failed because quest giver is no longer alive
     */
    private static void failQuestBecauseQuestGiverIsGone(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null) {
            return;
        }
        
        // This guard keeps the advancement and message from firing twice for the same progress.
        if (progress.isClaimed() || progress.isFailed()) {
            return; // Already claimed or failed
        }
        
        // Mark as failed
        progress.setFailed(true);
        QuestAdvancements.triggerQuestFailed(player);
        QuestNetworking.syncQuestToClient(player, progress);
        
        // Notify player
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        player.method_7353(
            class_2561.method_43470("Quest failed: ")
                .method_10852(quest != null ? QuestTranslations.text(quest.title()) : class_2561.method_43470(progress.getQuestId().toString()))
                .method_10852(class_2561.method_43470(". The quest giver is no longer alive.")),
            false
        );
    }

    /**
     * Update quest giver position for a living quest giver
     */
    private static void updateQuestGiverPosition(class_3222 player, PlayerQuestProgress progress, class_1309 questGiver) {
        // A null stored position counts as a change, so the first call always syncs; an unchanged
        // position sends nothing.
        if (player == null || progress == null || questGiver == null) {
            return;
        }
        
        class_2338 newPos = questGiver.method_24515();
        
        // Only sync if position changed
        if (progress.getQuestGiverPos() != null && progress.getQuestGiverPos().equals(newPos)) {
            return;
        }
        
        progress.setQuestGiverPos(newPos);
        QuestNetworking.syncQuestToClient(player, progress);
    }

    // Sets each active, undelivered collect objective to the marked item count capped at its
    // amount, so progress follows the inventory both ways: amount 5 with 7 items gives 5, dropping
    // to 3 items gives 3. Items whose registry lookup yields null are skipped.
    private static void updateCollectItemObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null || progress.isClaimed() || progress.isFailed()) {
            return;
        }

        boolean changed = false;
        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isCollectItemObjective() || progress.isObjectiveDelivered(objective.getId()) || !progress.isObjectiveActive(objective)) {
                continue;
            }

            class_1792 item = (class_1792) player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
            if (item == null) {
                continue;
            }

            int count = QuestItemMarker.count(player, quest, objective, item, progress);
            int newProgress = Math.min(count, objective.getAmount());

            if (progress.getObjectiveProgress(objective.getId()) != newProgress) {
                progress.setObjectiveProgress(objective.getId(), newProgress, objective.getAmount());
                changed = true;
            }
        }

        if (changed) {
            progress.recomputeCompletion(quest);
            if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                return;
            }
            QuestNetworking.syncQuestToClient(player, progress);
        }
    }

    private static boolean matchesRequiredMob(QuestObjective objective, class_2586 blockEntity) {
        return matchesRequiredMob(objective, blockEntity, null);
    }

    // No required mob matches anything. Non-minecraft block ids whose path contains spawner are
    // accepted without reading NBT. A class_2636 spawner is read for SpawnData.entity.id, then
    // SpawnData.id, and matches when that id equals the required mob or cannot be parsed; any
    // other block entity, or none, matches.
    private static boolean matchesRequiredMob(QuestObjective objective, class_2586 blockEntity, class_2960 brokenBlockId) {
        if (objective.getRequiredMobId() == null) {
            return true;
        }

        if (brokenBlockId != null && !"minecraft".equals(brokenBlockId.method_12836()) && brokenBlockId.method_12832().contains("spawner")) {
            return true;
        }

        if (blockEntity instanceof class_2636 spawnerBlockEntity) {
            class_2487 nbt = spawnerBlockEntity.method_11390().method_8272(new class_2487());
            class_2487 spawnData = nbt.method_10562("SpawnData");
            class_2487 entityData = spawnData.method_10562("entity");
            class_2960 mobId = class_2960.method_12829(entityData.method_10558("id"));
            if (mobId == null) {
                mobId = class_2960.method_12829(spawnData.method_10558("id"));
            }
            return mobId == null || objective.getRequiredMobId().equals(mobId);
        }

        return true;
    }

    // A null required block or an exact id match passes. Beyond that only objectives requiring
    // class_2246.field_10260 are lenient: any class_2636 block entity, any id whose path contains
    // spawner, or any block whose method_9539 key contains spawner is accepted.
    private static boolean matchesObjectiveBlock(QuestObjective objective, class_2680 state, class_2586 blockEntity, class_2960 brokenBlockId) {
        class_2960 requiredBlockId = objective.getBlockId();
        if (requiredBlockId == null || requiredBlockId.equals(brokenBlockId)) {
            return true;
        }

        if (!requiredBlockId.equals(class_7923.field_41175.method_10221(class_2246.field_10260))) {
            return false;
        }

        if (blockEntity instanceof class_2636) {
            return true;
        }

        String path = brokenBlockId == null ? "" : brokenBlockId.method_12832();
        if (path.contains("spawner")) {
            Norsario.LOGGER.info("Accepted spawner-compatible block {} for objective {}.", brokenBlockId, objective.getId());
            return true;
        }

        class_2248 block = state == null ? null : state.method_26204();
        String blockTranslationKey = block == null ? "" : block.method_9539();
        return blockTranslationKey.contains("spawner");
    }

    // Sums the counts of every inventory slot whose stack matches the item, over method_5439()
    // slots.
    private static int countItem(class_3222 player, class_1792 item) {
        int count = 0;

        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(item)) {
                count += stack.method_7947();
            }
        }

        return count;
    }

    // Variant without progress: every mandatory objective's base amount counts.
    private static int getMandatoryTotal(QuestDefinition quest) {
        return getMandatoryTotal(quest, null);
    }

    // Sums mandatory objective amounts; for sequential quests with progress only objectives
    // required now count, using the progress's required amount. Example: mandatory 3 and 2 in
    // stage 1 and 4 in stage 2, at stage 1, gives 5. The result is at least 1, so the progress
    // line never shows / 0.
    private static int getMandatoryTotal(QuestDefinition quest, PlayerQuestProgress progress) {
        int total = 0;

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective.isMandatory() && (progress == null || !quest.hasSequentialObjectives() || progress.isObjectiveRequiredNow(objective))) {
                total += progress == null ? objective.getAmount() : progress.getObjectiveRequiredAmount(objective);
            }
        }

        return Math.max(1, total);
    }

    // COPY_FROM moves the quest data to the new player object, syncs each progress at once, and
    // schedules a full resync 10 ticks later.
    private static void registerPlayerCopy() {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            QuestPlayer oldQuestPlayer = (QuestPlayer) oldPlayer;
            QuestPlayer newQuestPlayer = (QuestPlayer) newPlayer;

            newQuestPlayer.norsario$copyQuestDataFrom(oldQuestPlayer);

            for (PlayerQuestProgress progress : newQuestPlayer.norsario$getQuests()) {
                QuestNetworking.syncQuestToClient(newPlayer, progress);
            }

            PENDING_RESPAWN_SYNCS.put(newPlayer.method_5667(), 10);
        });
    }

    // After a world change, escorted givers and tracked companions from the origin world are
    // queued to follow, traits and quests are synced, and a full resync is scheduled 20 ticks
    // later.
    private static void registerPlayerWorldChangeSync() {
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            if (player == null) {
                return;
            }

            queueEscortQuestGiverTransfers(player, origin, destination);
            queueCompanionWorldTransfers(player, origin, destination);
            QuestNetworking.syncPlayerTraitsToClient(player);
            QuestNetworking.syncAllQuestsToClient(player);
            PENDING_RESPAWN_SYNCS.put(player.method_5667(), 20);
        });
    }

    // Queues each companion tracked in the origin world, replacing any earlier entry for the same
    // player and companion, with 100 attempts. Nothing happens when both worlds are the same.
    private static void queueCompanionWorldTransfers(class_3222 player,
                                                     class_3218 origin,
                                                     class_3218 destination) {
        if (player == null || origin == null || destination == null || origin == destination) {
            return;
        }

        Map<UUID, TrackedCompanion> tracked = TRACKED_COMPANIONS.get(player.method_5667());
        if (tracked == null || tracked.isEmpty()) {
            return;
        }

        for (TrackedCompanion companion : tracked.values()) {
            if (companion == null || companion.companionUuid() == null) {
                continue;
            }
            if (companion.worldKey() != origin.method_27983()) {
                continue;
            }

            PENDING_COMPANION_WORLD_TRANSFERS.removeIf(
                    pending -> pending.playerUuid.equals(player.method_5667())
                            && pending.companionUuid.equals(companion.companionUuid())
            );
            PENDING_COMPANION_WORLD_TRANSFERS.add(new PendingCompanionWorldTransfer(
                    player.method_5667(),
                    companion.companionUuid(),
                    origin,
                    destination,
                    companion.lastKnownPos(),
                    100
            ));
        }
    }

    // Collect-item counts are rescanned every 10 ticks.
    private static final int COLLECT_ITEM_SCAN_INTERVAL = 10;

    // Queues at most one transfer per giver, since the HashSet add fails for a repeat, and only
    // for open quests that still have an unfinished escort objective in any stage.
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

    // Every tick tries each pending transfer. An entry is dropped when its player is offline or no
    // longer in the destination world, removed on success, and otherwise loses one attempt; at 0
    // the escort case logs and tells the player, the companion case only logs.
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

    // A guard that loads where a villager was just converted inherits its assignment before any
    // roll. Otherwise the guard is rolled once, like villagers, but a random quest comes from the
    // guard quest list in QuestConfig.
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

    // Snapshots a villager's quest or rumor at the conversion click; a villager with neither is
    // ignored. The rumor id comes from the rumor quest id or, failing that, from parsing the rumor
    // id. An earlier pending entry within 1.0 in the same world is replaced.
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

    // Drops expired entries (expiresAt before the current world time), then hands the first entry
    // in the same world within 2.0 of the guard to it and removes that entry; a quest wins over a
    // rumor. Example: remembered at time 100 gives expiresAt 102; a guard loading at 102 still
    // matches, at 103 the entry is gone.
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
                // The started state travels with the quest, so reconcileIgnoredQuests treats the
                // guard's quest as started as well.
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

    // Picks a quest id from QuestConfig's guard list. An id unknown to QuestManager only logs a
    // warning, with no rumor fallback; an empty pick falls back to a rumor.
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

    // Same as villager rumors but stored through GuardVillagersCompat and using the random passed
    // in.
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

    // Public entry that walks every loaded entity in every world and replaces ignored quests that
    // have not been started.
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

    // A quest that QuestConfig ignores and that has not been started is cleared and a new random
    // quest rolled, which may fall back to a rumor. Returns whether a replacement happened.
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

    // Guard version of the replacement, clearing the quest through GuardVillagersCompat.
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

    // Returns true when the transfer is finished or pointless (null input, another owner, not
    // following) and false to retry next tick. A missing companion triggers a load around its last
    // known position. The entity is moved with method_5731 to a safe spot near the player, or the
    // player's block, then marked as the player's companion, reset and tracked in its new world.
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

        // The entity returned by method_5731 is the one marked, refreshed and tracked.
        transferredState.norsario$setCompanion(player.method_5667(), true);
        refreshTeleportedEscort(transferredCompanion);
        trackCompanion(player, transferredCompanion);
        return true;
    }

    // Returns true when there is nothing left to move (no open progress, no unfinished escort
    // objective) or the move succeeded, and false to retry. After the move the giver position is
    // updated, escort objectives are prepared for the new world, and the progress is synced.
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

    // Claimed and failed progress is skipped, but completed unclaimed progress is rescanned, so
    // counts keep following the inventory until the reward is taken.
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

    // Every 5 ticks, for each quest with an escort objective, finds the giver, force-loading its
    // saved chunk if needed, and drives it: passive after failure or completion, fighting the
    // stored combat target, teleporting beyond 24 blocks, walking toward the player beyond 5.
    // Escort objectives complete only when both player and giver are near the destination and
    // close together.
    private static void registerEscortObjectiveTracking() {
        // Escort progress is not trigger-like; the server checks live positions so both the player and escorted quest giver must arrive together.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            escortObjectiveTick++;

            if (escortObjectiveTick < 5) {
                return;
            }

            escortObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasEscortEntityObjective(quest)) {
                        continue;
                    }

                    class_1297 entity = getLoadedOrForceLoadedQuestGiver(player, progress);

                    if (entity instanceof class_1308 mob && mob.method_5805()) {
                        // Failed progress only releases combat control; completed or claimed
                        // progress keeps the mob passive.
                        if (progress.isFailed()) {
                            clearEscortCombatControl(mob);
                            continue;
                        }

                        if (progress.isCompleted() || progress.isClaimed()) {
                            keepCompletedEscortPassive(player, mob);
                            continue;
                        }

                        boolean hasActiveEscortDestinationObjective = hasUnresolvedActiveEscortEntityObjective(quest, progress);

                        // When no active escort objective is unfinished, the mob is kept passive
                        // and refreshed instead of escorted.
                        if (!hasActiveEscortDestinationObjective) {
                            refreshCompletedEscortMob(player, mob);
                            continue;
                        }

                        updateEscortCombatControl(player, mob, progress);

                        suppressEscortedVillagerRoutine(mob);

                        class_1309 combatTarget = getEscortCombatTarget(player, mob, progress);
                        updateEscortCombatControl(player, mob, progress);
                        double escortPlayerDistanceSq = mob.method_5858(player);

                        // A mob that cannot fight drops the stored combat target.
                        if (combatTarget != null && !canEscortMobAssistInCombat(mob)) {
                            progress.setEscortCombatTargetUuid(null);
                            combatTarget = null;
                            updateEscortCombatControl(player, mob, progress);
                        }

                        if (combatTarget != null) {
                            // Combat has priority over following.
                            if (mob.method_5968() != combatTarget) {
                                mob.method_5980(combatTarget);
                            }

                            // 4.0 is a squared distance of 2 blocks; the mob pathfinds toward the
                            // target at 1.25 only when farther.
                            if (mob.method_5858(combatTarget) > 4.0D) {
                                mob.method_5942().method_6335(combatTarget, 1.25D);
                            }
                        } else if (escortPlayerDistanceSq > 24.0D * 24.0D) {
                            updateEscortCombatControl(player, mob, progress);
                            teleportEscortNearPlayer(mob, player);
                            continue;
                        } else if (escortPlayerDistanceSq > 5.0D * 5.0D) {
                            // Follow/pathfind gently. Teleporting is reserved for large distances.
                            updateEscortCombatControl(player, mob, progress);
                            mob.method_5942().method_6335(player, 0.65D);
                        }

                        updateQuestGiverPosition(player, progress, mob);

                        class_2338 destination = progress.getThreatTargetPos();

                        // With no destination, a player and mob both inside the structure of an
                        // active escort objective turn the player's block into the destination and
                        // cancel any queued locate.
                        if (destination == null) {
                            for (QuestObjective objectiveCandidate : quest.allObjectives()) {
                                if (objectiveCandidate.isEscortEntityObjective()
                                        && progress.isObjectiveActive(objectiveCandidate)
                                        && objectiveCandidate.getStructureId() != null
                                        && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objectiveCandidate.getStructureId(), player.method_24515())
                                        && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objectiveCandidate.getStructureId(), mob.method_24515())) {
                                    destination = player.method_24515().method_10062();
                                    progress.setThreatTargetPos(destination);
                                    QuestThreatTargetSpawner.cancelPendingStructureDestinationLocate(player.method_5667(), quest.id(), objectiveCandidate.getStructureId());
                                    QuestNetworking.syncQuestToClient(player, progress);
                                    break;
                                }
                            }
                        }

                        // The destination can still be null here; ask the async locator again
                        // instead of searching for nearby structures synchronously on the server tick.
                        if (destination == null) {
                            prepareMissingReachStructureDestination(player, quest, progress);
                            destination = progress.getThreatTargetPos();

                            if (destination == null) {
                                continue;
                            }
                        }

                        // Outside the field_25180 world the destination's Y is moved to the
                        // surface; a change is stored and synced.
                        class_2338 normalizedDestination = normalizeEscortDestination(player, destination);

                        if (!normalizedDestination.equals(destination)) {
                            destination = normalizedDestination;
                            progress.setThreatTargetPos(destination);
                            QuestNetworking.syncQuestToClient(player, progress);
                        }

                        boolean progressChanged = false;

                        for (QuestObjective objective : quest.allObjectives()) {
                            if (!objective.isEscortEntityObjective() || !progress.isObjectiveActive(objective)) {
                                continue;
                            }

                            // Both must be within max(32, completionRange) horizontally of the
                            // destination and the mob within 16 blocks of the player in the same
                            // world. Example: range 10 uses 32, and an offset of 20, 20 (800, at
                            // most 1024) counts.
                            int effectiveRange = Math.max(32, objective.getCompletionRange());
                            boolean playerAtStructure = isWithinHorizontalDistance(player.method_24515(), destination, effectiveRange);
                            boolean mobAtStructure = isWithinHorizontalDistance(mob.method_24515(), destination, effectiveRange);
                            boolean mobWithPlayer = mob.method_37908() == player.method_37908()
                                    && mob.method_5858(player) <= 16.0D * 16.0D;

                            if (!playerAtStructure || !mobAtStructure || !mobWithPlayer) {
                                continue;
                            }

                            // Completion uses the objective's base amount for both progress and
                            // total.
                            progress.setObjectiveProgress(objective.getId(), objective.getAmount(), objective.getAmount());
                            progressChanged = true;
                        }

                        if (!progressChanged) {
                            continue;
                        }

                        boolean wasCompleted = progress.isCompleted();
                        progress.recomputeCompletion(quest);
                        refreshCompletedEscortMob(player, mob);

                        if (progress.isCompleted() && !wasCompleted) {
                            refreshCompletedEscortMob(player, mob);
                        }

                        if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                            continue;
                        }

                        QuestNetworking.syncQuestToClient(player, progress);

                        if (progress.isCompleted() && !wasCompleted) {
                            player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                    .method_10852(QuestTranslations.text(quest.title()))
                                    .method_10852(class_2561.method_43470(".")), false);
                        }
                    }
                }
            }
        });
    }


    // Public: gives the player the items for every active place-block objective,
    // objective.getAmount() of the item looked up by the block id, named after the quest item when
    // one is set. The per-stage marker is written only when something was given, so a second call
    // in the same stage does nothing while a stage that gave nothing can try again.
    public static void giveActiveStagePlacementMaterials(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
        if (player == null || quest == null || progress == null) {
            return;
        }

        // The marker makes sure the materials of a stage are handed out only once.
        String rewardMarker = "placement_materials_stage_" + progress.getCurrentObjectiveStage();

        if (progress.isOptionalObjectiveRewarded(rewardMarker)) {
            return;
        }

        boolean gaveMaterials = false;
        List<String> materialDescriptions = new ArrayList<>();

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null
                    || !objective.isPlaceBlockObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getBlockId() == null) {
                continue;
            }

            class_1792 item = player.method_51469().method_30349()
                    .method_30530(class_7924.field_41197)
                    .method_10223(objective.getBlockId());

            if (item == null) {
                continue;
            }

            class_1799 stack = new class_1799(item, objective.getAmount());

            if (!objective.getQuestItemName().isBlank()) {
                stack.method_57379(class_9334.field_49631, QuestTranslations.text(objective.getQuestItemName()));
            }

            // Whatever does not fit into the inventory is dropped at the player.
            if (!player.method_31548().method_7394(stack) || !stack.method_7960()) {
                player.method_7328(stack, false);
            }

            String itemName = objective.getQuestItemName().isBlank()
                    ? item.method_7848().getString()
                    : objective.getQuestItemName();
            materialDescriptions.add(objective.getAmount() + " " + itemName);
            gaveMaterials = true;
        }

        if (gaveMaterials) {
            progress.markOptionalObjectiveRewarded(rewardMarker);
            player.method_7353(class_2561.method_43470("The quest giver gives you the materials for the next objective: "
                    + String.join(", ", materialDescriptions) + "."), false);
        }
    }

    // A loaded giver releases any recovery ticket. Otherwise a ticket is added at the chunk of the
    // saved position with level 0 and the giver UUID, the chunk loaded with method_8497 and the
    // UUID looked up again; the ticket is released only when the giver is found.
    private static class_1297 getLoadedOrForceLoadedQuestGiver(class_3222 player, PlayerQuestProgress progress) {
        if (player == null || progress == null || progress.getQuestGiverUuid() == null) {
            return null;
        }

        class_1297 loadedEntity = player.method_51469().method_14190(progress.getQuestGiverUuid());

        if (loadedEntity != null) {
            releaseEscortRecoveryChunk(player.method_51469(), progress);
            return loadedEntity;
        }

        class_2338 questGiverPos = progress.getQuestGiverPos();

        if (questGiverPos == null) {
            return null;
        }

        // If the quest giver was unloaded, load its saved chunk and look it up by UUID again.
        class_1923 questGiverChunk = new class_1923(questGiverPos);
        player.method_51469().method_14178().method_17297(
                ESCORT_RECOVERY_CHUNK_TICKET,
                questGiverChunk,
                0,
                progress.getQuestGiverUuid()
        );
        player.method_51469().method_8497(questGiverChunk.field_9181, questGiverChunk.field_9180);

        loadedEntity = player.method_51469().method_14190(progress.getQuestGiverUuid());

        if (loadedEntity != null) {
            releaseEscortRecoveryChunk(player.method_51469(), progress);
        }

        return loadedEntity;
    }

    // Removes the ticket for the chunk of the current saved giver position; it matches the ticket
    // that was added only while that position stays in the same chunk.
    private static void releaseEscortRecoveryChunk(class_3218 world, PlayerQuestProgress progress) {
        if (world == null || progress == null || progress.getQuestGiverUuid() == null || progress.getQuestGiverPos() == null) {
            return;
        }

        class_1923 questGiverChunk = new class_1923(progress.getQuestGiverPos());
        world.method_14178().method_17300(
                ESCORT_RECOVERY_CHUNK_TICKET,
                questGiverChunk,
                0,
                progress.getQuestGiverUuid()
        );
    }

    // Every 20 ticks, for open quests with reach-structure objectives whose destination is already
    // set. Each unfinished active objective either clears a loaded stale destination and restarts
    // the locate, or completes when the player is inside the structure or within max(8,
    // completionRange) horizontally of the destination.
    private static void registerReachStructureObjectiveTracking() {
        // Reach-structure is also not trigger-like; it is a position/range objective based on a generated structure area.
        // The threat target position is used as the target location.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            reachStructureObjectiveTick++;

            if (reachStructureObjectiveTick < 20) {
                return;
            }

            reachStructureObjectiveTick = 0;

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

                    if (quest == null || !hasReachStructureObjective(quest)) {
                        continue;
                    }

                    class_2338 destination = progress.getThreatTargetPos();

                    // The destination is located asynchronously and stored as threatTargetPos.
                    // The server tick only checks the distance and never synchronously searches for a structure.
                    if (destination == null) {
                        continue;
                    }

                    // The surface-adjusted destination is stored; it reaches the client with the
                    // next sync of this progress.
                    class_2338 normalizedDestination = normalizeEscortDestination(player, destination);

                    if (!normalizedDestination.equals(destination)) {
                        destination = normalizedDestination;
                        progress.setThreatTargetPos(destination);
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isReachStructureObjective() || !progress.isObjectiveActive(objective)) {
                            continue;
                        }

                        int effectiveRange = Math.max(8, objective.getCompletionRange());
                        int requiredAmount = progress.getObjectiveRequiredAmount(objective);

                        if (progress.getObjectiveProgress(objective.getId()) >= requiredAmount) {
                            continue;
                        }


                        // A loaded destination that is not the requested structure is stale:
                        // clear that marker and start the async locator again.
                        if (objective.getStructureId() != null
                                && destination != null
                                && progress.getObjectiveTargetPos(objective.getId()) == null
                                && player.method_51469().method_14178().method_12123(destination.method_10263() >> 4, destination.method_10260() >> 4)
                                && !QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objective.getStructureId(), destination)
                                && !QuestThreatTargetSpawner.isLikelyLocalStructureArea(player.method_51469(), objective.getStructureId(), destination)) {
                            Norsario.LOGGER.warn(
                                    "Quest {} objective {} cleared stale structure destination {} for {}.",
                                    quest.id(),
                                    objective.getId(),
                                    destination,
                                    objective.getStructureId()
                            );

                            progress.setThreatTargetPos(null);
                            QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                                    player,
                                    quest,
                                    progress.getQuestGiverUuid(),
                                    progress,
                                    objective.getStructureId(),
                                    player.method_24515(),
                                    objective.getSearchRadius()
                            );
                            progressChanged = true;
                            continue;
                        }

                        // If the player is already inside the requested structure, do not keep focusing a faraway stale target.
                        boolean playerInsideTargetStructure = objective.getStructureId() != null
                                && (QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), objective.getStructureId(), player.method_24515())
                                || QuestThreatTargetSpawner.isLikelyLocalStructureArea(player.method_51469(), objective.getStructureId(), player.method_24515()));

                        // Inside the structure, the local anchor or the player's block becomes
                        // both the quest marker and this objective's target.
                        if (playerInsideTargetStructure) {
                            class_2338 localDestination = QuestThreatTargetSpawner.findLocalStructureAnchor(player.method_51469(), objective.getStructureId(), player.method_24515());
                            destination = localDestination == null ? player.method_24515() : localDestination;
                            progress.setThreatTargetPos(destination);
                            progress.setObjectiveTargetPos(objective.getId(), destination);

                            // Spawn the stage's threat at this structure if none is tracked yet.
                            QuestThreatTargetData activeStageThreat = quest.threatTargetForStage(progress.getCurrentObjectiveStage());

                            // A stage threat flagged to spawn on accept for this same structure is
                            // prepared here when no threat is tracked yet.
                            if (activeStageThreat != null
                                    && activeStageThreat.shouldSpawnOnAccept()
                                    && objective.getStructureId().equals(activeStageThreat.getStructureId())
                                    && progress.getThreatTargetUuids().isEmpty()) {
                                QuestThreatTargetSpawner.prepareThreatTarget(
                                        player,
                                        player.method_51469(),
                                        quest,
                                        progress.getQuestGiverUuid(),
                                        progress,
                                        progress.getQuestGiverPos(),
                                        player.method_24515()
                                );
                            }
                        }

                        // Example: range 5 uses 8, so a player 6 blocks east and 5 south of the
                        // destination (61, at most 64) completes it.
                        boolean completedNow = playerInsideTargetStructure
                                || isWithinHorizontalDistance(player.method_24515(), destination, effectiveRange);

                        if (!completedNow) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), requiredAmount, requiredAmount);
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    boolean wasCompleted = progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }

                    QuestNetworking.syncQuestToClient(player, progress);

                    if (progress.isCompleted() && !wasCompleted) {
                        player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                .method_10852(QuestTranslations.text(quest.title()))
                                .method_10852(class_2561.method_43470(".")), false);
                    }
                }
            }
        });


    }

    // Starts one async structure locate, from the player's position, for the first active
    // reach-structure objective with a structure id; nothing happens while a destination is
    // stored.
    private static void prepareMissingReachStructureDestination(
            class_3222 player,
            QuestDefinition quest,
            PlayerQuestProgress progress
    ) {
        if (player == null || quest == null || progress == null || progress.getThreatTargetPos() != null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (!objective.isReachStructureObjective()
                    || !progress.isObjectiveActive(objective)
                    || objective.getStructureId() == null) {
                continue;
            }

            class_2338 origin = player.method_24515();
            QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    objective.getStructureId(),
                    origin,
                    objective.getSearchRadius()
            );
            return;
        }
    }


    private static void registerDimensionObjectiveTracking() {
        // Dimension objectives are player-world checks, not entity tracking or trigger matching.
        // Enter Nether completes when the player is in the Nether; Leave Nether completes when the player is back outside it.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            dimensionObjectiveTick++;

            if (dimensionObjectiveTick < 20) {
                return;
            }

            dimensionObjectiveTick = 0;

            for (class_3222 player : server.method_3760().method_14571()) {
                if (player.method_29504() || player.method_7325()) {
                    continue;
                }

                // Only the class_1937.field_25180 world counts as inside; every other world counts
                // as outside, so an active leave objective completes on the next pass if the
                // player is already outside.
                boolean inNether = player.method_51469().method_27983() == class_1937.field_25180;
                QuestPlayer questPlayer = (QuestPlayer) player;

                for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                    if (progress == null || progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                        continue;
                    }

                    QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

                    if (quest == null || !hasDimensionObjective(quest)) {
                        continue;
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isEnterNetherObjective() && !objective.isLeaveNetherObjective()) {
                            continue;
                        }

                        // Enter objectives complete when inNether is true and leave objectives
                        // when it is false; objectives already at their amount are skipped.
                        if (!progress.isObjectiveActive(objective) || objective.isEnterNetherObjective() != inNether) {
                            continue;
                        }

                        int requiredAmount = progress.getObjectiveRequiredAmount(objective);

                        if (progress.getObjectiveProgress(objective.getId()) >= requiredAmount) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), requiredAmount, requiredAmount);
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    boolean wasCompleted = progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
                        continue;
                    }

                    QuestNetworking.syncQuestToClient(player, progress);

                    if (progress.isCompleted() && !wasCompleted) {
                        player.method_7353(class_2561.method_43470("Quest objective completed: ")
                                .method_10852(QuestTranslations.text(quest.title()))
                                .method_10852(class_2561.method_43470(".")), false);
                    }
                }
            }
        });
    }

    private static void registerBringEntityObjectiveTracking() {
        // Bring-entity objectives count loaded living entities of a specific type near the quest area.
        // The first observed count becomes a baseline, so pre-existing entities do not satisfy the objective.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            bringEntityObjectiveTick++;

            if (bringEntityObjectiveTick < 20) {
                return;
            }

            bringEntityObjectiveTick = 0;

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

                    if (quest == null || !hasBringEntityObjective(quest)) {
                        continue;
                    }

                    // Scan center: the threat marker, then the giver position, then the player;
                    // village protection contracts wait until a marker exists.
                    class_2338 scanCenter = progress.getThreatTargetPos();

                    // Village protection contracts are only counted once a target position has been set.
                    if (isVillageProtectionContract(quest) && scanCenter == null) {
                        continue;
                    }

                    if (scanCenter == null) {
                        scanCenter = progress.getQuestGiverPos();
                    }

                    if (scanCenter == null) {
                        scanCenter = player.method_24515();
                    }

                    // Scanning waits while method_12123 reports the center's chunk as not loaded,
                    // so the baseline is never taken from an empty area.
                    if (!player.method_51469().method_14178().method_12123(scanCenter.method_10263() >> 4, scanCenter.method_10260() >> 4)) {
                        continue;
                    }

                    boolean progressChanged = false;

                    for (QuestObjective objective : quest.allObjectives()) {
                        if (!objective.isBringEntityObjective() || !progress.isObjectiveActive(objective)) {
                            continue;
                        }

                        // Counts entities of exactly the objective's type passing method_5805
                        // within max(16, completionRange) of the center. Example: baseline 2, now
                        // 5, amount 2 gives min(3, 2) = 2. Progress is set, not added, so it falls
                        // when entities leave.
                        int range = Math.max(16, objective.getCompletionRange());
                        class_238 searchBox = new class_238(scanCenter).method_1014(range);
                        int currentCount = player.method_51469().method_18023(objective.getEntityType(), searchBox, class_1297::method_5805).size();

                        if (!progress.hasObjectiveBaseline(objective.getId())) {
                            progress.setObjectiveBaseline(objective.getId(), currentCount);
                        }

                        int relativeProgress = Math.max(0, currentCount - progress.getObjectiveBaseline(objective.getId()));
                        relativeProgress = Math.min(relativeProgress, objective.getAmount());

                        if (progress.getObjectiveProgress(objective.getId()) == relativeProgress) {
                            continue;
                        }

                        progress.setObjectiveProgress(objective.getId(), relativeProgress, objective.getAmount());
                        progressChanged = true;
                    }

                    if (!progressChanged) {
                        continue;
                    }

                    progress.isCompleted();
                    progress.recomputeCompletion(quest);

                    // Unlike the other trackers this one syncs without trying
                    // autoAdvanceSequentialObjective.
                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        });
    }

    // Every 40 ticks, for open defend-raid quests whose attack branch has been chosen, settles the
    // raid outcome through updateDefendRaidProgress with notifications.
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

    // Returns true when the progress was failed or its defend-raid objectives completed. A stored
    // outcome for the tracked raid id decides first. Otherwise the raid is found by tracked id,
    // then within 128 of the quest center, then within 128 of the player, and the first raid found
    // is remembered. method_20024 records LOST and fails, method_20023 records WON and completes;
    // anything else returns false.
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

        // Raid ids of 0 or below mean no raid is tracked yet.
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

    // Completes every active defend-raid objective with its base amount; with none active it
    // returns false and nothing is recomputed.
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

    // In the field_25180 world the destination is kept. Elsewhere its Y becomes the field_13202
    // heightmap top at x, z; a top below method_31607() + 8 is replaced by the higher of that
    // threshold and the player's Y. Example with a floor of -64: threshold -56, a top of -60 and a
    // player at Y 70 give 70.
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

    // Compares squared horizontal distance in long arithmetic so large coordinates cannot
    // overflow; Y is ignored.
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

    // Same-world only; findSafeEscortTeleportPos never returns null for non-null arguments, and
    // the mob is placed at the centre of the chosen block.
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

    // Post-teleport reset shared by every move in this file: method_5648(false), method_18799 with
    // class_243.field_1353, field_6017 set to 0, method_24830(true), method_6340 on method_5942(),
    // the mob set again to its own coordinates, and field_6037 flagged.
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

    // Tries 32 random x and z offsets from method_39332(-3, 3); offset 1, -1 is rejected while 2,
    // 0 is tried. Each accepted offset checks Y offsets -1, 0 and 1, and the first safe spot wins;
    // otherwise the player's own block is returned.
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

    // Only for villagers: sets their profession data to class_3852.field_17051 when it differs and
    // erases four memory modules on every escort pass.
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

    // A spot needs a floor whose top face passes method_26206 and at least two of the four
    // horizontal neighbours' floors passing the same test (the count starts at 1 for the floor
    // itself, so it must reach 3), no fluid at the feet or head position, and no collision from
    // method_8587 for the mob's box moved onto the block centre.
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

    // These has-objective helpers scan all objectives for one kind, without looking at stage or
    // progress.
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

    // True when any escort objective is active for the current stage, finished or not.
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

    // Only active escort objectives below their required amount count; this decides whether the
    // escort tick still guides the mob.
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

    // Ignores activity, so a later-stage escort objective still counts; world transfers use this
    // to keep the escort following between stages.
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

    // Every 20 ticks, including completed unclaimed progress. Plain wait objectives gain 1 per
    // pass; wait-until objectives are recomputed from the stored target tick; objectives already
    // at their amount are skipped.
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

    // On the first call stores the absolute target tick as the objective's long baseline, then
    // returns amount minus the seconds still remaining. Example: amount 60 with 100 ticks left
    // gives 5 seconds and progress 55; 1 tick left still counts as 1 second; an amount below the
    // seconds remaining gives 0.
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

    // Time of day is worldTime mod 24000; next_night aims at 13000, anything else at 0, always
    // strictly in the future. Example: worldTime 30000 is time 6000, so next_night gives 37000 and
    // otherwise 48000. At exactly 13000, next_night waits a full day.
    private static long getNextWaitTargetTick(long worldTime, String waitUntil) {
        long timeOfDay = Math.floorMod(worldTime, 24000L);
        long targetTimeOfDay = "next_night".equals(waitUntil) ? 13000L : 0L;
        long ticksUntilTarget = targetTimeOfDay - timeOfDay;

        if (ticksUntilTarget <= 0L) {
            ticksUntilTarget += 24000L;
        }

        return worldTime + ticksUntilTarget;
    }

    // Counts each pending entry down by one per tick; when it reaches 0 the player, if online,
    // gets traits and all quests synced and the entry is removed.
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

    // Searches every world in method_3738 order and returns the first entity with the UUID, or
    // null.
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

    // Disconnect suspends the player's progressive structure locates. Join sends quest definitions
    // and traits, settles defend-raid quests silently, schedules the locates to resume, and sends
    // all quest progress last, after the raid check.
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

    // Only the path is checked, not the namespace: norsario:village_contract_12 and
    // any:quest_board_contract/a both count.
    private static boolean isTemporaryQuestBoardContract(class_2960 questId) {
        if (questId == null) {
            return false;
        }

        String path = questId.method_12832();
        return path.startsWith("quest_board_contract/")
                || path.startsWith("village_contract_");
    }

    // Runs the raid check for each open defend-raid quest without chat messages.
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

    // Plain-text position; the fallback text is used when no giver position is stored.
    private static String formatQuestGiverPos(PlayerQuestProgress progress) {
        if (progress == null || progress.getQuestGiverPos() == null) {
            return "the original villager";
        }

        class_2338 pos = progress.getQuestGiverPos();
        return "X " + pos.method_10263() + ", Y " + pos.method_10264() + ", Z " + pos.method_10260();
    }

    // Builds the coordinates as text styled with class_124.field_1075 and method_30938(true), plus
    // a click event of kind field_11750 carrying /tp x y z for that block.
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

    // Same clickable format for the stored giver position, with the original-villager text when
    // none is stored.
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

}
