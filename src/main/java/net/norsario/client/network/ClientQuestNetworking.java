/*
 * Registers client-side receivers for four quest packet kinds and turns each raw buffer into quest
 * definitions, per-player quest progress, a HUD notification or a trait set. Every receiver reads
 * its whole payload at once inside the callback, in the same fixed field order the sender writes.
 * It then hands the decoded values to context.client().execute, so QuestManager.INSTANCE and the
 * local player's QuestPlayer state are only changed on the client thread. The private readers form
 * a small decoder tree: readQuestDefinition calls the objective, reward, threat-target and list
 * readers, which share the optional-identifier and item-stack readers. Fields the packets do not
 * carry are filled with empty lists, empty strings, nulls or fixed defaults.
 */
package net.norsario.client.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.norsario.client.gui.QuestNotificationHud;
import net.norsario.network.QuestNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestDialogueStep;
import net.norsario.quest.QuestItemStackData;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestStatusEffectData;
import net.norsario.quest.QuestThreatTargetData;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class ClientQuestNetworking {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ClientQuestNetworking() {}

    /**
     * Call this during client setup, before any quest payload can arrive, because each handler
     * exists only once this call has attached it.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(QuestNetworking.SYNC_QUEST_DEFINITION_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_2540 buf = payload.buf();
            // The definition body comes before the replace flag in the buffer, so these two reads
            // must stay in this order or both values would be misparsed.
            QuestDefinition quest = readQuestDefinition(buf);
            boolean replace = buf.readBoolean();
            context.client().execute(() -> {
                // An unknown quest id is always stored. A known one is overwritten only when
                // replace is true and context.client().method_1496() returns false. For example,
                // replace=true with a known id and method_1496() true keeps the existing
                // definition.
                if ((replace && !context.client().method_1496()) || !QuestManager.INSTANCE.hasQuest(quest.id())) {
                    QuestManager.INSTANCE.putSyncedQuest(quest);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(QuestNetworking.SYNC_PLAYER_QUEST_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_2540 buf = payload.buf();
            UUID questGiverUuid = buf.method_10790();
            class_2960 questId = buf.method_10810();
            // Optional values are sent as a boolean presence flag followed by the value only when
            // the flag is true, so the value read is skipped when the flag is false.
            class_2338 questGiverPos = null;
            boolean hasQuestGiverPos = buf.readBoolean();
            if (hasQuestGiverPos) {
                questGiverPos = buf.method_10811();
            }
            int progressValue = buf.readInt();
            int currentObjectiveStage = buf.readInt();
            boolean completed = buf.readBoolean();
            boolean claimed = buf.readBoolean();
            boolean failed = buf.readBoolean();
            boolean tracked = buf.readBoolean();
            long acceptedAtMillis = buf.readLong();
            long claimedAtMillis = buf.readLong();
            String structureLocateFailureReason = buf.method_19772();
            // Null when the sender marked the identifier as absent.
            class_2960 structureLocateFailureId = readOptionalIdentifier(buf);
            int structureLocateAttemptedRadius = buf.readInt();
            Map<String, Integer> objectiveProgress = new HashMap<>();
            Map<String, Integer> objectiveExtraAmounts = new HashMap<>();
            // Each entry is an objective id followed by two ints, current progress then extra
            // amount. A repeated id keeps the last pair read.
            int objectiveProgressCount = buf.readInt();
            for (int i = 0; i < objectiveProgressCount; i++) {
                String objectiveId = buf.method_19772();
                objectiveProgress.put(objectiveId, buf.readInt());
                objectiveExtraAmounts.put(objectiveId, buf.readInt());
            }
            UUID threatTargetUuid = null;
            boolean hasThreatTargetUuid = buf.readBoolean();
            if (hasThreatTargetUuid) {
                threatTargetUuid = buf.method_10790();
            }
            // Both counts below are read from the buffer without a bound, so a count of zero
            // simply yields an empty set or map.
            Set<UUID> threatTargetUuids = new HashSet<>();
            int threatTargetUuidCount = buf.readInt();
            for (int i = 0; i < threatTargetUuidCount; i++) {
                threatTargetUuids.add(buf.method_10790());
            }
            Map<UUID, class_2338> threatTargetPositions = new HashMap<>();
            int threatTargetPositionCount = buf.readInt();
            for (int i = 0; i < threatTargetPositionCount; i++) {
                threatTargetPositions.put(buf.method_10790(), buf.method_10811());
            }
            class_2338 threatTargetPos = null;
            boolean hasThreatTargetPos = buf.readBoolean();
            if (hasThreatTargetPos) {
                threatTargetPos = buf.method_10811();
            }
            boolean threatTargetSpared = buf.readBoolean();
            boolean threatTargetAttackTriggered = buf.readBoolean();
            class_2338 questItemChestPos = null;
            boolean hasQuestItemChestPos = buf.readBoolean();
            if (hasQuestItemChestPos) {
                questItemChestPos = buf.method_10811();
            }
            boolean questItemChestOpened = buf.readBoolean();
            // questGiverPos and the other nullable values are assigned more than once, and lambdas
            // may capture only effectively final locals, so these single-assignment copies are
            // what the client-thread task captures.
            class_2338 finalQuestGiverPos = questGiverPos;
            UUID finalThreatTargetUuid = threatTargetUuid;
            Set<UUID> finalThreatTargetUuids = threatTargetUuids;
            Map<UUID, class_2338> finalThreatTargetPositions = threatTargetPositions;
            class_2338 finalThreatTargetPos = threatTargetPos;
            class_2338 finalQuestItemChestPos = questItemChestPos;
            context.client().execute(() -> {
                class_310 minecraftClient = class_310.method_1551();
                // When there is no local player the update is dropped, not queued or retried.
                if (minecraftClient.field_1724 == null) {
                    return;
                }
                class_746 currentPlayer = minecraftClient.field_1724;
                // A player that does not implement QuestPlayer also causes the whole update to be
                // dropped.
                if (!(currentPlayer instanceof QuestPlayer questPlayer)) {
                    return;
                }
                // A new progress object is built from scratch and passed whole to
                // norsario$syncQuestFromServer, rather than editing the player's existing one.
                PlayerQuestProgress progress = new PlayerQuestProgress(questId, questGiverUuid, finalQuestGiverPos);
                progress.setStructureLocateFailure(structureLocateFailureReason, structureLocateFailureId, structureLocateAttemptedRadius);
                progress.setCurrentObjectiveStage(currentObjectiveStage);
                // Per-objective values can only be restored when the definition is already in
                // QuestManager. If it is missing, they are skipped while the flags, timestamps and
                // target data below still apply. Packet ids with no matching objective are
                // ignored.
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
                if (quest != null) {
                    for (QuestObjective objective : quest.allObjectives()) {
                        Integer value = objectiveProgress.get(objective.getId());
                        if (value != null) {
                            // The target is the definition amount plus the synced extra. For
                            // example, amount 5 with extra 2 calls setObjectiveProgress(id, value,
                            // 7), and a missing extra counts as 0.
                            progress.setObjectiveProgress(objective.getId(), value, objective.getAmount() + objectiveExtraAmounts.getOrDefault(objective.getId(), 0));
                        }
                    }
                }
                progress.setSyncData(progressValue, completed, claimed, failed, tracked);
                progress.setSyncedTimestamps(acceptedAtMillis, claimedAtMillis);
                progress.setSyncedObjectiveExtraAmounts(objectiveExtraAmounts);
                progress.setSyncedThreatTargetData(finalThreatTargetUuid, finalThreatTargetUuids, finalThreatTargetPositions, finalThreatTargetPos, threatTargetSpared, threatTargetAttackTriggered);
                progress.setSyncedQuestItemChestData(finalQuestItemChestPos, questItemChestOpened);
                questPlayer.norsario$syncQuestFromServer(progress);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(QuestNetworking.QUEST_NOTIFICATION_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_2540 buf = payload.buf();
            // The int code is passed through unchanged; QuestNotificationHud.show decides what
            // each value means.
            int type = buf.readInt();
            String questTitle = buf.method_19772();
            context.client().execute(() -> QuestNotificationHud.show(type, questTitle));
        });

        ClientPlayNetworking.registerGlobalReceiver(QuestNetworking.SYNC_PLAYER_TRAITS_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_2540 buf = payload.buf();
            int traitCount = buf.readInt();
            // LinkedHashSet keeps arrival order and folds duplicates. Because entries are trimmed
            // first, " scout" and "scout" end up as one trait, and blank entries are dropped.
            Set<String> traits = new LinkedHashSet<>();
            for (int i = 0; i < traitCount; i++) {
                String trait = buf.method_19772();
                if (trait != null && !trait.isBlank()) {
                    traits.add(trait.trim());
                }
            }
            context.client().execute(() -> {
                class_310 minecraftClient = class_310.method_1551();
                // The instanceof test below is false for a null player, so no separate null check
                // is needed.
                class_746 currentPlayer = minecraftClient.field_1724;
                if (currentPlayer instanceof QuestPlayer questPlayer) {
                    questPlayer.norsario$syncTraitsFromServer(traits);
                }
            });
        });
    }

    /**
     * Reads only the fields the client receives. The order here (header, requirement lists,
     * objectives, rewards, threat targets) must match the sender exactly.
     */
    private static QuestDefinition readQuestDefinition(class_2540 buf) {
        class_2960 questId = buf.method_10810();
        String title = buf.method_19772();
        String offerSummaryLine = buf.method_19772();
        boolean sequentialObjectives = buf.readBoolean();
        boolean recruitCompanion = buf.readBoolean();
        List<class_2960> requiredCompletedQuestIds = readIdentifiers(buf);
        List<class_2960> requiredAdvancementIds = readIdentifiers(buf);
        List<String> requiredTraits = readStrings(buf);
        List<QuestObjective> objectives = new ArrayList<>();
        int objectiveCount = buf.readInt();
        for (int i = 0; i < objectiveCount; i++) {
            objectives.add(readQuestObjective(buf));
        }
        List<QuestReward> rewards = readRewards(buf);
        List<QuestThreatTargetData> threatTargets = readThreatTargets(buf);
        // A quest sent with zero objectives still gets a placeholder primary objective with id
        // "unknown" and amount 1. Otherwise the first objective read is the primary one.
        QuestObjective primaryObjective = objectives.isEmpty()
                ? new QuestObjective("unknown", null, 1)
                : objectives.get(0);
        // The constructor is positional, so each default must sit in its slot. The first threat
        // target, or null when none were kept, is passed separately from the full list.
        return new QuestDefinition(
                questId,
                title,
                offerSummaryLine,
                primaryObjective,
                objectives,
                threatTargets.isEmpty() ? null : threatTargets.get(0),
                threatTargets,
                sequentialObjectives,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                recruitCompanion,
                requiredCompletedQuestIds,
                requiredAdvancementIds,
                requiredTraits,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                rewards
        );
    }

    /**
     * Reads a count and then that many target records, but may return fewer targets than the count
     * because records without an entity id are dropped.
     */
    private static List<QuestThreatTargetData> readThreatTargets(class_2540 buf) {
        List<QuestThreatTargetData> threatTargets = new ArrayList<>();
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            class_2960 entityId = readOptionalIdentifier(buf);
            class_2960 structureId = readOptionalIdentifier(buf);
            int searchRadius = buf.readInt();
            int minStructureDistance = buf.readInt();
            int spawnRadius = buf.readInt();
            int spawnMinRadius = buf.readInt();
            int spawnMaxRadius = buf.readInt();
            int spawnYOffset = buf.readInt();
            int stage = buf.readInt();
            boolean spawnNearPlayer = buf.readBoolean();
            boolean spawnNearQuestGiver = buf.readBoolean();
            boolean spawnNearQuestTarget = buf.readBoolean();
            boolean spawnOnAccept = buf.readBoolean();
            boolean spareEnabled = buf.readBoolean();
            boolean glow = buf.readBoolean();
            String name = buf.method_19772();
            String offerLine = buf.method_19772();
            String targetLine = buf.method_19772();
            List<QuestDialogueStep> dialogueSteps = readDialogueSteps(buf);
            String sparedLine = buf.method_19772();
            String postSpareLine = buf.method_19772();
            String villagerSparedLine = buf.method_19772();
            double maxHealth = buf.readDouble();
            Map<String, QuestItemStackData> equipment = readEquipment(buf);
            List<QuestStatusEffectData> statusEffects = readStatusEffects(buf);
            String attackChoiceLabel = buf.method_19772();
            String spareChoiceLabel = buf.method_19772();
            String attackReturnLine = buf.method_19772();
            boolean recruitCompanion = buf.readBoolean();
            String deliveryChoiceLabel = buf.method_19772();
            List<String> deliveryObjectiveIds = readStrings(buf);
            // The skip happens only after every field of the record is read. Skipping earlier
            // would leave that record's bytes in the buffer and misalign every following read.
            if (entityId == null) {
                continue;
            }
            // Fields not sent to the client are filled with fixed defaults: empty lists and maps,
            // nulls, empty strings, -1.0, 0 and false.
            threatTargets.add(new QuestThreatTargetData(
                    entityId,
                    structureId,
                    searchRadius,
                    minStructureDistance,
                    spawnRadius,
                    spawnMinRadius,
                    spawnMaxRadius,
                    spawnYOffset,
                    stage,
                    spawnNearPlayer,
                    spawnNearQuestGiver,
                    spawnNearQuestTarget,
                    spawnOnAccept,
                    spareEnabled,
                    glow,
                    name,
                    offerLine,
                    targetLine,
                    dialogueSteps,
                    sparedLine,
                    postSpareLine,
                    villagerSparedLine,
                    List.of(),
                    List.of(),
                    null,
                    maxHealth,
                    equipment,
                    statusEffects,
                    null,
                    "",
                    -1.0,
                    Map.of(),
                    null,
                    "",
                    0,
                    -1.0,
                    Map.of(),
                    List.of(),
                    attackChoiceLabel,
                    spareChoiceLabel,
                    attackReturnLine,
                    false,
                    null,
                    recruitCompanion,
                    deliveryObjectiveIds,
                    deliveryChoiceLabel,
                    "",
                    false
            ));
        }
        return threatTargets;
    }

    /**
     * Java evaluates constructor arguments left to right, so the identifier, two ints and three
     * booleans are read in exactly the order listed. The result is an unmodifiable copy.
     */
    private static List<QuestStatusEffectData> readStatusEffects(class_2540 buf) {
        List<QuestStatusEffectData> effects = new ArrayList<>();
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            effects.add(new QuestStatusEffectData(
                    buf.method_10810(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean()
            ));
        }
        return List.copyOf(effects);
    }
    private static List<QuestDialogueStep> readDialogueSteps(class_2540 buf) {
        int count = buf.readInt();
        List<QuestDialogueStep> dialogueSteps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Both strings are always read, keeping the buffer aligned even when the step is later
            // discarded.
            QuestDialogueStep step = new QuestDialogueStep(
                    buf.method_19772(),
                    buf.method_19772()
            );
            // Steps that fail isUsable are dropped, so the returned list can be shorter than the
            // count sent.
            if (step.isUsable()) {
                dialogueSteps.add(step);
            }
        }
        return dialogueSteps;
    }

    private static Map<String, QuestItemStackData> readEquipment(class_2540 buf) {
        int count = buf.readInt();
        Map<String, QuestItemStackData> equipment = new java.util.LinkedHashMap<>();
        // The item is read before the slot is checked, so a skipped entry still consumes its
        // bytes. A repeated slot keeps the last item, and insertion order is preserved.
        for (int i = 0; i < count; i++) {
            String slot = buf.method_19772();
            QuestItemStackData itemStackData = readItemStackData(buf);
            if (slot == null || slot.isBlank() || itemStackData == null) {
                continue;
            }
            equipment.put(slot, itemStackData);
        }
        return equipment;
    }

    /**
     * Unlike readStrings, identifiers are kept as read, with no filtering or de-duplication.
     */
    private static List<class_2960> readIdentifiers(class_2540 buf) {
        int count = buf.readInt();
        List<class_2960> identifiers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            identifiers.add(buf.method_10810());
        }
        return identifiers;
    }

    private static List<String> readStrings(class_2540 buf) {
        int count = buf.readInt();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String value = buf.method_19772();
            // Null or blank strings are dropped and the rest are trimmed, so a count of 3 with one
            // blank entry yields two values.
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Field order must match the sender, with the bonus rewards read last through the same reward
     * reader used for quest rewards.
     */
    private static QuestObjective readQuestObjective(class_2540 buf) {
        String id = buf.method_19772();
        String type = buf.method_19772();
        class_2960 entityId = readOptionalIdentifier(buf);
        class_2960 blockId = readOptionalIdentifier(buf);
        class_2960 itemId = readOptionalIdentifier(buf);
        class_2960 requiredMobId = readOptionalIdentifier(buf);
        class_2960 structureId = readOptionalIdentifier(buf);
        int amount = buf.readInt();
        int searchRadius = buf.readInt();
        int completionRange = buf.readInt();
        boolean mandatory = buf.readBoolean();
        boolean attackOnly = buf.readBoolean();
        boolean threatTargetOnly = buf.readBoolean();
        boolean forcePlaceBlock = buf.readBoolean();
        boolean autoAdvance = buf.readBoolean();
        boolean sequential = buf.readBoolean();
        int stage = buf.readInt();
        String completionDialogueLine = buf.method_19772();
        String waitUntil = buf.method_19772();
        String questItemName = buf.method_19772();
        String questItemTag = buf.method_19772();
        boolean spawnInChest = buf.readBoolean();
        class_2960 containerBlockId = readOptionalIdentifier(buf);
        List<QuestReward> bonusRewards = readRewards(buf);
        // The three nulls fill objective fields the client never receives.
        return new QuestObjective(
                id, type, entityId, blockId, itemId, requiredMobId, structureId,
                amount, searchRadius, completionRange, mandatory, attackOnly, threatTargetOnly,
                forcePlaceBlock, autoAdvance, sequential, stage, completionDialogueLine, waitUntil,
                questItemName, questItemTag, spawnInChest, containerBlockId, null, null, null, bonusRewards
        );
    }

    /**
     * Each reward carries a type string, an amount and an item flag. An item is kept whatever its
     * type, while an entry without an item is kept only when its type is "xp".
     */
    private static List<QuestReward> readRewards(class_2540 buf) {
        List<QuestReward> rewards = new ArrayList<>();
        int rewardCount = buf.readInt();
        for (int i = 0; i < rewardCount; i++) {
            String type = buf.method_19772();
            int amount = buf.readInt();
            boolean hasItemStack = buf.readBoolean();
            if (hasItemStack) {
                rewards.add(QuestReward.item(readItemStackPayload(buf)));
            } else if ("xp".equals(type)) {
                rewards.add(QuestReward.xp(amount));
            }
        }
        return rewards;
    }

    /**
     * Null when the presence flag is false; otherwise the full item payload follows.
     */
    private static QuestItemStackData readItemStackData(class_2540 buf) {
        return buf.readBoolean() ? readItemStackPayload(buf) : null;
    }

    private static QuestItemStackData readItemStackPayload(class_2540 buf) {
        class_2960 itemId = buf.method_10810();
        int count = buf.readInt();
        int enchantmentCount = buf.readInt();
        // Enchantments keep their sent order. A repeated enchantment id keeps the last level read.
        Map<class_2960, Integer> enchantments = new java.util.LinkedHashMap<>();
        for (int enchantmentIndex = 0; enchantmentIndex < enchantmentCount; enchantmentIndex++) {
            enchantments.put(buf.method_10810(), buf.readInt());
        }
        return new QuestItemStackData(itemId, count, enchantments);
    }

    /**
     * Shared by most readers above for identifiers that may be absent, sent as a presence flag
     * followed by the identifier only when the flag is true.
     */
    private static class_2960 readOptionalIdentifier(class_2540 buf) {
        return buf.readBoolean() ? buf.method_10810() : null;
    }
}
