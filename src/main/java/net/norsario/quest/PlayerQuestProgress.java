/*
 * Holds one player's state for one accepted quest and saves it to and restores it from a
 * class_2487 compound. The state covers overall and per-objective progress, the current sequential
 * stage, threat targets, a quest item chest and the completed, claimed, failed and tracked flags.
 * recomputeCompletion and isCurrentSequentialStageComplete read the objectives of a
 * QuestDefinition against the per-objective maps and the stage to derive progress and completion,
 * and advanceObjectiveStage moves to the next stage. Progress-changing methods do nothing once the
 * quest is claimed or failed, while the sync setters overwrite fields directly. copy duplicates
 * every field, and toNbt and fromNbt round-trip them, filling defaults for missing keys.
 */
package net.norsario.quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

public class PlayerQuestProgress {
    private final class_2960 questId;
    private final UUID questGiverUuid;
    private class_2338 questGiverPos;
    /**
     * Primary threat target. Setters normally also put it in threatTargetUuids, and
     * removeThreatTargetUuid or replaceThreatTargetUuid move it to another member when it is
     * removed or replaced.
     */
    private UUID threatTargetUuid;
    /**
     * Every known threat target, including the primary one. It is a HashSet, so iteration order,
     * and so which member becomes primary after a removal, is not defined.
     */
    private final Set<UUID> threatTargetUuids = new HashSet<>();
    /**
     * Per-target positions keyed by target UUID. An entry is dropped whenever its target is
     * removed or replaced.
     */
    private final Map<UUID, class_2338> threatTargetPositions = new HashMap<>();
    /**
     * Single position kept apart from the per-target map. Only replaceThreatTargetUuid, its setter
     * and the sync and load paths change it.
     */
    private class_2338 threatTargetPos;
    private class_2338 questItemChestPos;
    /**
     * Goes with questItemChestPos: setQuestItemChestPos makes a new random token, and resets the
     * opened flag, each time the position changes.
     */
    private UUID questItemChestToken;
    private UUID escortCombatTargetUuid;
    private boolean questItemChestOpened;
    /**
     * Objective ids whose quest item chest has been prepared. Nothing in this class removes
     * entries, so a mark lasts for the life of the quest.
     */
    private final Set<String> preparedQuestItemChestObjectives = new HashSet<>();
    private boolean threatTargetSpared;
    private boolean mercyAmbushTriggered;
    private boolean threatTargetAttackTriggered;
    /**
     * Kept at zero or above by setRaidId and fromNbt.
     */
    private int raidId;
    /**
     * Overall count that recomputeCompletion overwrites with the summed progress of the mandatory
     * objectives, and that addProgress and spareThreatTarget raise directly.
     */
    private int progress;
    /**
     * Stage number of the sequential objectives now active. It is never negative, but it may jump
     * over numbers, because advanceObjectiveStage goes to the next stage that exists.
     */
    private int currentObjectiveStage;
    private long acceptedAtMillis;
    private long claimedAtMillis;
    /**
     * Per-objective counts. Written through setObjectiveProgress they are clamped to 0..maxAmount.
     * fromNbt loads them as stored.
     */
    private final Map<String, Integer> objectiveProgress = new HashMap<>();
    /**
     * Per-objective change to the defined amount. Only non-zero values are kept, because every
     * writer drops zero.
     */
    private final Map<String, Integer> objectiveExtraAmounts = new HashMap<>();
    /**
     * Values recorded per objective as a reference point, clamped to zero or above. A missing key
     * reads as 0, so hasObjectiveBaseline is the way to tell "not recorded" from a recorded zero.
     */
    private final Map<String, Integer> objectiveBaselines = new HashMap<>();
    private final Map<String, Long> objectiveLongBaselines = new HashMap<>();
    private final Map<String, class_2338> objectiveTargetPositions = new HashMap<>();
    private final Set<String> rewardedOptionalObjectives = new HashSet<>();
    private final Set<String> deliveredObjectives = new HashSet<>();
    private boolean completed;
    private boolean claimed;
    private boolean failed;
    private boolean tracked;
    /**
     * Never null: the setter maps null to "", and hasStructureLocateFailure treats a blank value
     * as "no failure".
     */
    private String structureLocateFailureReason = "";
    private class_2960 structureLocateFailureId;
    private int structureLocateAttemptedRadius;

    /**
     * Same as the three-argument constructor with no quest giver position.
     */
    public PlayerQuestProgress(class_2960 questId, UUID questGiverUuid) {
        this(questId, questGiverUuid, null);
    }

    /**
     * A new entry starts at stage 0 with no progress, stamped as accepted now and tracked. Every
     * optional field stays null or empty until a setter fills it.
     */
    public PlayerQuestProgress(class_2960 questId, UUID questGiverUuid, class_2338 questGiverPos) {
        this.questId = questId;
        this.questGiverUuid = questGiverUuid;
        this.questGiverPos = questGiverPos;
        this.progress = 0;
        this.currentObjectiveStage = 0;
        this.acceptedAtMillis = System.currentTimeMillis();
        this.claimedAtMillis = 0L;
        this.completed = false;
        this.claimed = false;
        this.failed = false;
        this.tracked = true;
    }

    public class_2960 getQuestId() {
        return questId;
    }

    public UUID getQuestGiverUuid() {
        return questGiverUuid;
    }

    public class_2338 getQuestGiverPos() {
        return questGiverPos;
    }

    public void setQuestGiverPos(class_2338 questGiverPos) {
        this.questGiverPos = questGiverPos;
    }

    public UUID getThreatTargetUuid() {
        return threatTargetUuid;
    }

    /**
     * Sets the primary target and also adds it to the set. Passing null clears only the primary
     * and leaves the set as it was.
     */
    public void setThreatTargetUuid(UUID threatTargetUuid) {
        this.threatTargetUuid = threatTargetUuid;
        if (threatTargetUuid != null) {
            this.threatTargetUuids.add(threatTargetUuid);
        }
    }

    public Set<UUID> getThreatTargetUuids() {
        // Returns an unmodifiable copy, so callers cannot change the internal set through it. Use
        // the add, remove and replace methods instead.
        return Set.copyOf(this.threatTargetUuids);
    }

    public Map<UUID, class_2338> getThreatTargetPositions() {
        return Map.copyOf(this.threatTargetPositions);
    }

    /**
     * A null UUID is ignored and a null position removes the entry. Otherwise the result of
     * method_10062 on the position is stored, not the argument itself.
     */
    public void setThreatTargetPosition(UUID uuid, class_2338 pos) {
        if (uuid == null) {
            return;
        }
        if (pos == null) {
            this.threatTargetPositions.remove(uuid);
        } else {
            this.threatTargetPositions.put(uuid, pos.method_10062());
        }
    }

    /**
     * Checks the primary field as well as the set, because setSyncedThreatTargetData can leave a
     * primary that is not in a non-empty set.
     */
    public boolean isThreatTargetUuid(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return uuid.equals(this.threatTargetUuid) || this.threatTargetUuids.contains(uuid);
    }

    /**
     * Unlike setThreatTargetUuid, this never replaces an existing primary. The new UUID becomes
     * primary only when none is set, e.g. the first add on a fresh entry.
     */
    public void addThreatTargetUuid(UUID threatTargetUuid) {
        if (threatTargetUuid == null) {
            return;
        }
        if (this.threatTargetUuid == null) {
            this.threatTargetUuid = threatTargetUuid;
        }
        this.threatTargetUuids.add(threatTargetUuid);
    }

    /**
     * Removes the target and its stored position. Returns true if the UUID was in the set or was
     * the primary.
     */
    public boolean removeThreatTargetUuid(UUID threatTargetUuid) {
        if (threatTargetUuid == null) {
            return false;
        }
        boolean removed = this.threatTargetUuids.remove(threatTargetUuid);
        this.threatTargetPositions.remove(threatTargetUuid);
        if (threatTargetUuid.equals(this.threatTargetUuid)) {
            // Promotes whichever member the HashSet yields first, or null when the set is now
            // empty.
            this.threatTargetUuid = this.threatTargetUuids.stream().findFirst().orElse(null);
            removed = true;
        }
        return removed;
    }

    /**
     * Swaps one target for another while keeping its role. Returns false, changing nothing, for
     * null or identical UUIDs or when previousUuid is not a known target.
     */
    public boolean replaceThreatTargetUuid(UUID previousUuid, UUID replacementUuid, class_2338 replacementPos) {
        if (previousUuid == null || replacementUuid == null || previousUuid.equals(replacementUuid) || !this.isThreatTargetUuid(previousUuid)) {
            return false;
        }
        // Read before the set is changed, so that the primary pointer and threatTargetPos follow
        // the replacement only if the replaced target was the primary.
        boolean wasPrimary = previousUuid.equals(this.threatTargetUuid);
        this.threatTargetUuids.remove(previousUuid);
        this.threatTargetPositions.remove(previousUuid);
        this.threatTargetUuids.add(replacementUuid);
        if (wasPrimary) {
            this.threatTargetUuid = replacementUuid;
        }
        // With no replacement position, the old target's per-target position is still removed and
        // threatTargetPos is left unchanged.
        if (replacementPos != null) {
            class_2338 immutablePos = replacementPos.method_10062();
            this.threatTargetPositions.put(replacementUuid, immutablePos);
            // threatTargetPos moves only for the primary target, or to fill it when empty, so
            // replacing a secondary target does not move it.
            if (wasPrimary || this.threatTargetPos == null) {
                this.threatTargetPos = immutablePos;
            }
        }
        return true;
    }

    public class_2338 getThreatTargetPos() {
        return threatTargetPos;
    }

    public void setThreatTargetPos(class_2338 threatTargetPos) {
        this.threatTargetPos = threatTargetPos;
    }

    public class_2338 getQuestItemChestPos() {
        return questItemChestPos;
    }

    /**
     * A new token is issued when a non-null position differs from the stored one, or when no token
     * exists yet, and the chest is then marked not opened. Setting the same position again keeps
     * the token and the opened flag.
     */
    public void setQuestItemChestPos(class_2338 questItemChestPos) {
        boolean changed = questItemChestPos != null && !questItemChestPos.equals(this.questItemChestPos);
        this.questItemChestPos = questItemChestPos;
        if (questItemChestPos != null && (changed || this.questItemChestToken == null)) {
            this.questItemChestToken = UUID.randomUUID();
            this.questItemChestOpened = false;
        }
        // Clearing the position also clears the token and the opened flag, so a later position
        // always starts fresh.
        if (questItemChestPos == null) {
            this.questItemChestToken = null;
            this.questItemChestOpened = false;
        }
    }

    public UUID getQuestItemChestToken() {
        return questItemChestToken;
    }

    /**
     * Issues a token lazily without touching the position or the opened flag. Later calls return
     * the same token until setQuestItemChestPos changes or clears the position.
     */
    public UUID ensureQuestItemChestToken() {
        if (this.questItemChestToken == null) {
            this.questItemChestToken = UUID.randomUUID();
        }
        return this.questItemChestToken;
    }

    public boolean isQuestItemChestOpened() {
        return questItemChestOpened;
    }

    public void setQuestItemChestOpened(boolean questItemChestOpened) {
        this.questItemChestOpened = questItemChestOpened;
    }

    public boolean isQuestItemChestPrepared(String objectiveId) {
        return objectiveId != null && this.preparedQuestItemChestObjectives.contains(objectiveId);
    }

    /**
     * Null ids are ignored, and marking an id twice has no further effect.
     */
    public void markQuestItemChestPrepared(String objectiveId) {
        if (objectiveId != null) {
            this.preparedQuestItemChestObjectives.add(objectiveId);
        }
    }

    public UUID getEscortCombatTargetUuid() {
        return escortCombatTargetUuid;
    }

    public void setEscortCombatTargetUuid(UUID escortCombatTargetUuid) {
        this.escortCombatTargetUuid = escortCombatTargetUuid;
    }

    public boolean isThreatTargetSpared() {
        return threatTargetSpared;
    }

    public boolean isMercyAmbushTriggered() {
        return mercyAmbushTriggered;
    }

    public void setMercyAmbushTriggered(boolean mercyAmbushTriggered) {
        this.mercyAmbushTriggered = mercyAmbushTriggered;
    }

    public boolean isThreatTargetAttackTriggered() {
        return threatTargetAttackTriggered;
    }

    public void setThreatTargetAttackTriggered(boolean threatTargetAttackTriggered) {
        this.threatTargetAttackTriggered = threatTargetAttackTriggered;
    }

    public int getRaidId() {
        return raidId;
    }

    public void setRaidId(int raidId) {
        // Negative ids are clamped to 0.
        this.raidId = Math.max(0, raidId);
    }

    /**
     * Ends the quest at once by sparing: progress is set to maxAmount and the quest marked
     * completed. Does nothing if the quest is already claimed, failed or completed.
     */
    public void spareThreatTarget(int maxAmount) {
        if (this.claimed || this.failed || this.completed) {
            return;
        }
        this.threatTargetSpared = true;
        this.progress = maxAmount;
        this.completed = true;
    }

    /**
     * Only records the spare and leaves progress and completion to recomputeCompletion. Unlike
     * spareThreatTarget it still works on a completed quest.
     */
    public void markThreatTargetSpared() {
        if (this.claimed || this.failed) {
            return;
        }
        this.threatTargetSpared = true;
    }

    public int getObjectiveProgress(String objectiveId) {
        return this.objectiveProgress.getOrDefault(objectiveId, 0);
    }

    /**
     * Defined amount plus the stored extra, floored at 0. For example, amount 5 with extra -7
     * gives 0, and a null objective also gives 0.
     */
    public int getObjectiveRequiredAmount(QuestObjective objective) {
        if (objective == null) {
            return 0;
        }
        return Math.max(0, objective.getAmount() + this.getObjectiveExtraAmount(objective.getId()));
    }

    public int getObjectiveExtraAmount(String objectiveId) {
        return this.objectiveExtraAmounts.getOrDefault(objectiveId, 0);
    }

    /**
     * Adds to the current extra. A result of zero removes the key, e.g. an extra of 2 plus -2
     * leaves no entry.
     */
    public void addObjectiveExtraAmount(String objectiveId, int amount) {
        if (objectiveId == null || amount == 0) {
            return;
        }
        this.setObjectiveExtraAmount(objectiveId, this.objectiveExtraAmounts.getOrDefault(objectiveId, 0) + amount);
    }

    public void setObjectiveExtraAmount(String objectiveId, int amount) {
        if (objectiveId == null) {
            return;
        }
        if (amount == 0) {
            this.objectiveExtraAmounts.remove(objectiveId);
        } else {
            this.objectiveExtraAmounts.put(objectiveId, amount);
        }
    }

    /**
     * Replaces all extras with the given map. Null, zero-valued or null-keyed entries are skipped,
     * so a null map just clears them.
     */
    public void setSyncedObjectiveExtraAmounts(Map<String, Integer> objectiveExtraAmounts) {
        this.objectiveExtraAmounts.clear();
        if (objectiveExtraAmounts == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : objectiveExtraAmounts.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() == 0) {
                continue;
            }
            this.objectiveExtraAmounts.put(entry.getKey(), entry.getValue());
        }
    }

    public int getObjectiveBaseline(String objectiveId) {
        return this.objectiveBaselines.getOrDefault(objectiveId, 0);
    }

    public boolean hasObjectiveBaseline(String objectiveId) {
        return objectiveId != null && this.objectiveBaselines.containsKey(objectiveId);
    }

    /**
     * Null ids are ignored, and negative values are stored as 0.
     */
    public void setObjectiveBaseline(String objectiveId, int value) {
        if (objectiveId != null) {
            this.objectiveBaselines.put(objectiveId, Math.max(0, value));
        }
    }

    public long getObjectiveLongBaseline(String objectiveId) {
        return this.objectiveLongBaselines.getOrDefault(objectiveId, 0L);
    }

    public boolean hasObjectiveLongBaseline(String objectiveId) {
        return objectiveId != null && this.objectiveLongBaselines.containsKey(objectiveId);
    }

    public void setObjectiveLongBaseline(String objectiveId, long value) {
        if (objectiveId != null) {
            this.objectiveLongBaselines.put(objectiveId, Math.max(0L, value));
        }
    }

    public class_2338 getObjectiveTargetPos(String objectiveId) {
        return objectiveId == null ? null : this.objectiveTargetPositions.get(objectiveId);
    }

    /**
     * Null ids are ignored and a null position removes the entry. Otherwise the result of
     * method_10062 is stored.
     */
    public void setObjectiveTargetPos(String objectiveId, class_2338 pos) {
        if (objectiveId == null) {
            return;
        }
        if (pos == null) {
            this.objectiveTargetPositions.remove(objectiveId);
        } else {
            this.objectiveTargetPositions.put(objectiveId, pos.method_10062());
        }
    }

    /**
     * Works after completion but not after claim or failure, so progress can keep changing until
     * the quest is claimed.
     */
    public void setObjectiveProgress(String objectiveId, int value, int maxAmount) {
        if (objectiveId == null || this.claimed || this.failed) {
            return;
        }
        // Clamps into 0..maxAmount: with maxAmount 5, 7 becomes 5 and -2 becomes 0. A negative
        // maxAmount always gives 0.
        int clamped = Math.max(0, Math.min(value, maxAmount));
        this.objectiveProgress.put(objectiveId, clamped);
    }

    /**
     * Builds on the stored value, where a missing id counts as 0, and passes the sum through the
     * same clamp, so a negative amount cannot drop below 0.
     */
    public void addObjectiveProgress(String objectiveId, int amount, int maxAmount) {
        if (objectiveId == null || this.claimed || this.failed) {
            return;
        }
        this.setObjectiveProgress(objectiveId, this.getObjectiveProgress(objectiveId) + amount, maxAmount);
    }

    /**
     * Rebuilds progress and completed from the quest's objectives. Call it after changing
     * objective progress, extras, deliveries, the stage or the attack and spare flags. It does
     * nothing when the quest is claimed or failed.
     */
    public void recomputeCompletion(QuestDefinition quest) {
        if (quest == null || this.claimed || this.failed) {
            return;
        }
        // A spared target completes the quest without counting objectives, unless a mercy ambush
        // has been triggered, in which case the objectives below decide.
        if (this.threatTargetSpared && !this.mercyAmbushTriggered) {
            this.completed = true;
            return;
        }
        int mandatoryDone = 0;
        int mandatoryTotal = 0;
        boolean hasFutureSequentialStage = false;
        boolean hasPendingAttackChoice = false;
        for (QuestObjective objective : quest.allObjectives()) {
            // Checked before the mandatory filter, so any later sequential stage, even one holding
            // only optional objectives, keeps the quest from completing until
            // advanceObjectiveStage reaches it.
            if (quest.hasSequentialObjectives() && objective != null && objective.isSequential() && objective.getStage() > this.currentObjectiveStage) {
                hasFutureSequentialStage = true;
            }
            if (objective == null || !objective.isMandatory()) {
                continue;
            }
            // A mandatory attack-only objective in the current stage, while the player has neither
            // attacked nor spared, is an open choice. It blocks completion even though
            // isObjectiveActive leaves the objective out.
            if (objective.isSequential() && objective.getStage() == this.currentObjectiveStage && objective.isAttackOnly() && !this.threatTargetAttackTriggered && !this.threatTargetSpared) {
                hasPendingAttackChoice = true;
            }
            if (!this.isObjectiveRequiredNow(objective)) {
                continue;
            }
            int requiredAmount = this.getObjectiveRequiredAmount(objective);
            mandatoryTotal += requiredAmount;
            // A collect objective still waiting for delivery counts as 0 done, and each objective
            // counts at most its required amount. For amounts 3 and 2 with progress 3 and 1, total
            // is 5 and done is 4, so the quest is not complete.
            mandatoryDone += this.deliveryIsStillPending(quest, objective) ? 0 : Math.min(this.getObjectiveProgress(objective.getId()), requiredAmount);
        }
        // When no mandatory objective is required now, it falls back to the quest's single
        // objective() amount with the stored progress, e.g. amount 10 with progress 12 gives done
        // 10. This fallback is skipped while an attack choice is pending.
        if (mandatoryTotal <= 0 && !hasPendingAttackChoice && quest.objective() != null) {
            mandatoryTotal = quest.objective().getAmount();
            mandatoryDone = Math.min(this.progress, mandatoryTotal);
        }
        this.progress = mandatoryDone;
        // A total of zero never completes. This happens, for example, when every objective is
        // inactive and objective() is null.
        this.completed = !hasPendingAttackChoice && mandatoryTotal > 0 && mandatoryDone >= mandatoryTotal && !hasFutureSequentialStage;
    }

    public boolean isOptionalObjectiveRewarded(String objectiveId) {
        return objectiveId != null && this.rewardedOptionalObjectives.contains(objectiveId);
    }

    /**
     * Sequential objectives count only in the current stage, and attack-only objectives only once
     * the attack has been triggered. A non-sequential, non-attack objective is always active.
     */
    public boolean isObjectiveActive(QuestObjective objective) {
        return objective != null
            && (!objective.isSequential() || objective.getStage() == this.currentObjectiveStage)
            && (!objective.isAttackOnly() || this.threatTargetAttackTriggered);
    }

    public boolean isObjectiveRequiredNow(QuestObjective objective) {
        return this.isObjectiveActive(objective) && objective.isMandatory();
    }

    public int getCurrentObjectiveStage() {
        return currentObjectiveStage;
    }

    /**
     * Negative stages are stored as 0.
     */
    public void setCurrentObjectiveStage(int currentObjectiveStage) {
        this.currentObjectiveStage = Math.max(0, currentObjectiveStage);
    }

    /**
     * Counts only the mandatory, active sequential objectives of the current stage, using the same
     * per-objective sum as recomputeCompletion but ignoring later stages. Returns false when that
     * stage requires nothing.
     */
    public boolean isCurrentSequentialStageComplete(QuestDefinition quest) {
        if (quest == null || !quest.hasSequentialObjectives()) {
            return false;
        }

        int required = 0;
        int done = 0;
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective == null || !objective.isSequential() || objective.getStage() != this.currentObjectiveStage) {
                continue;
            }
            if (!objective.isMandatory() || !this.isObjectiveActive(objective)) {
                continue;
            }
            int requiredAmount = this.getObjectiveRequiredAmount(objective);
            required += requiredAmount;
            done += this.deliveryIsStillPending(quest, objective) ? 0 : Math.min(this.getObjectiveProgress(objective.getId()), requiredAmount);
        }
        return required > 0 && done >= required;
    }

    /**
     * A collect-item objective is pending while it is not marked delivered and some threat target
     * of the quest lists it among its delivery objectives.
     */
    private boolean deliveryIsStillPending(QuestDefinition quest, QuestObjective objective) {
        if (quest == null || objective == null || !objective.isCollectItemObjective() || this.isObjectiveDelivered(objective.getId())) {
            return false;
        }
        for (QuestThreatTargetData target : quest.allThreatTargets()) {
            if (target != null && target.hasDelivery() && target.getDeliveryObjectiveIds().contains(objective.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any sequential objective has a stage above the current one, whether or not it is
     * mandatory.
     */
    public boolean hasNextSequentialStage(QuestDefinition quest) {
        if (quest == null || !quest.hasSequentialObjectives()) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && objective.isSequential() && objective.getStage() > this.currentObjectiveStage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the smallest stage above the current one, so stages 0, 2 and 5 with current 0 go to
     * 2. When no later stage exists, the stage and completed stay unchanged.
     */
    public void advanceObjectiveStage(QuestDefinition quest) {
        if (quest == null || !quest.hasSequentialObjectives()) {
            return;
        }

        int nextStage = Integer.MAX_VALUE;
        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && objective.isSequential() && objective.getStage() > this.currentObjectiveStage) {
                nextStage = Math.min(nextStage, objective.getStage());
            }
        }
        if (nextStage != Integer.MAX_VALUE) {
            this.currentObjectiveStage = nextStage;
            // Cleared because completion of the earlier stage does not carry over. Call
            // recomputeCompletion to judge the new stage.
            this.completed = false;
        }
    }

    public void markOptionalObjectiveRewarded(String objectiveId) {
        if (objectiveId != null) {
            this.rewardedOptionalObjectives.add(objectiveId);
        }
    }

    public boolean isObjectiveDelivered(String objectiveId) {
        return objectiveId != null && this.deliveredObjectives.contains(objectiveId);
    }

    /**
     * Once marked, deliveryIsStillPending stops holding the objective's progress at zero.
     */
    public void markObjectiveDelivered(String objectiveId) {
        if (objectiveId != null) {
            this.deliveredObjectives.add(objectiveId);
        }
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isTracked() {
        return tracked;
    }

    public long getAcceptedAtMillis() {
        return acceptedAtMillis;
    }

    public long getClaimedAtMillis() {
        return claimedAtMillis;
    }

    /**
     * Negative timestamps are stored as 0.
     */
    public void setSyncedTimestamps(long acceptedAtMillis, long claimedAtMillis) {
        this.acceptedAtMillis = Math.max(0L, acceptedAtMillis);
        this.claimedAtMillis = Math.max(0L, claimedAtMillis);
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    /**
     * Writes the flag directly with none of the claimed or failed guards that the progress methods
     * use.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Counts toward the overall progress and completes the quest when it reaches maxAmount. It is
     * ignored once the quest is completed, claimed or failed.
     */
    public void addProgress(int amount, int maxAmount) {
        if (this.claimed || this.failed || this.completed) {
            return;
        }
        this.progress += amount;
        // Caps at maxAmount: progress 4 plus 3 with maxAmount 5 gives 5 and completes. There is no
        // lower bound, so a negative amount can lower the count without completing.
        if (this.progress >= maxAmount) {
            this.progress = maxAmount;
            this.completed = true;
        }
    }

    /**
     * Refused on a failed quest. Claiming forces completed on and tracked off. Passing false only
     * clears claimed and leaves completed and tracked as they are.
     */
    public void setClaimed(boolean claimed) {
        if (this.failed) {
            return;
        }
        this.claimed = claimed;
        if (claimed) {
            this.completed = true;
            this.tracked = false;
            // Stamps only the first claim, so claiming again, or claiming after
            // setSyncedTimestamps has set a time, keeps the earlier time.
            if (this.claimedAtMillis <= 0L) {
                this.claimedAtMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Refused on a claimed quest, so claimed and failed are never both set through these two
     * setters. Failing stops tracking, and clearing failed does not turn tracking back on.
     */
    public void setFailed(boolean failed) {
        if (this.claimed) {
            return;
        }
        this.failed = failed;
        if (failed) {
            this.tracked = false;
        }
    }

    /**
     * Overwrites the four state values with no guards. It turns tracking off for a claimed or
     * failed quest, and stamps the claim time now if none is set.
     */
    public void setSyncData(int progress, boolean completed, boolean claimed, boolean failed) {
        this.progress = progress;
        this.completed = completed;
        this.claimed = claimed;
        this.failed = failed;
        if (claimed || failed) {
            this.tracked = false;
        }
        if (claimed && this.claimedAtMillis <= 0L) {
            this.claimedAtMillis = System.currentTimeMillis();
        }
    }

    public void setSyncData(int progress, boolean completed, boolean claimed, boolean failed, boolean tracked) {
        this.setSyncData(progress, completed, claimed, failed);
        // Keeps the given tracking flag only for a quest that is neither claimed nor failed.
        this.tracked = tracked && !claimed && !failed;
    }

    public void setSyncedThreatTargetData(UUID threatTargetUuid, class_2338 threatTargetPos, boolean threatTargetSpared) {
        // Passes null collections, so the target set is cleared and refilled with just the given
        // primary, the per-target positions are emptied, and the current attack-triggered flag is
        // kept.
        this.setSyncedThreatTargetData(threatTargetUuid, null, null, threatTargetPos, threatTargetSpared, threatTargetAttackTriggered);
    }

    /**
     * Replaces all threat-target state with the given values, bypassing the checks in add, remove
     * and replace.
     */
    public void setSyncedThreatTargetData(UUID threatTargetUuid, Set<UUID> threatTargetUuids, Map<UUID, class_2338> threatTargetPositions, class_2338 threatTargetPos, boolean threatTargetSpared, boolean threatTargetAttackTriggered) {
        this.threatTargetUuid = threatTargetUuid;
        this.threatTargetUuids.clear();
        if (threatTargetUuids != null) {
            this.threatTargetUuids.addAll(threatTargetUuids);
        }
        // The primary is added only when the incoming set is empty or null, so a non-empty set
        // without the primary leaves it outside the set.
        if (threatTargetUuid != null && this.threatTargetUuids.isEmpty()) {
            this.threatTargetUuids.add(threatTargetUuid);
        }
        this.threatTargetPositions.clear();
        if (threatTargetPositions != null) {
            this.threatTargetPositions.putAll(threatTargetPositions);
        }
        this.threatTargetPos = threatTargetPos;
        this.threatTargetSpared = threatTargetSpared;
        this.threatTargetAttackTriggered = threatTargetAttackTriggered;
    }

    /**
     * Writes position and opened flag directly, leaving the token as it is, unlike
     * setQuestItemChestPos.
     */
    public void setSyncedQuestItemChestData(class_2338 questItemChestPos, boolean questItemChestOpened) {
        this.questItemChestPos = questItemChestPos;
        this.questItemChestOpened = questItemChestOpened;
    }

    /**
     * Copies every field into a new instance whose collections are separate from this one's. The
     * objects inside the collections are shared.
     */
    public PlayerQuestProgress copy() {
        PlayerQuestProgress copy = new PlayerQuestProgress(this.questId, this.questGiverUuid, this.questGiverPos);
        // setSyncData can turn tracking off and stamp a claim time, so the lines after it restore
        // the original tracked flag and timestamps. Keep that order.
        copy.setSyncData(this.progress, this.completed, this.claimed, this.failed);
        copy.currentObjectiveStage = this.currentObjectiveStage;
        copy.acceptedAtMillis = this.acceptedAtMillis;
        copy.claimedAtMillis = this.claimedAtMillis;
        copy.tracked = this.tracked;
        copy.objectiveProgress.putAll(this.objectiveProgress);
        copy.objectiveExtraAmounts.putAll(this.objectiveExtraAmounts);
        copy.objectiveBaselines.putAll(this.objectiveBaselines);
        copy.objectiveLongBaselines.putAll(this.objectiveLongBaselines);
        copy.objectiveTargetPositions.putAll(this.objectiveTargetPositions);
        copy.rewardedOptionalObjectives.addAll(this.rewardedOptionalObjectives);
        copy.deliveredObjectives.addAll(this.deliveredObjectives);
        copy.preparedQuestItemChestObjectives.addAll(this.preparedQuestItemChestObjectives);
        copy.threatTargetUuid = this.threatTargetUuid;
        copy.threatTargetUuids.addAll(this.threatTargetUuids);
        copy.threatTargetPositions.putAll(this.threatTargetPositions);
        copy.threatTargetPos = this.threatTargetPos;
        copy.questItemChestPos = this.questItemChestPos;
        copy.questItemChestToken = this.questItemChestToken;
        copy.escortCombatTargetUuid = this.escortCombatTargetUuid;
        copy.threatTargetSpared = this.threatTargetSpared;
        copy.mercyAmbushTriggered = this.mercyAmbushTriggered;
        copy.threatTargetAttackTriggered = this.threatTargetAttackTriggered;
        copy.questItemChestOpened = this.questItemChestOpened;
        copy.raidId = this.raidId;
        copy.structureLocateFailureReason = this.structureLocateFailureReason;
        copy.structureLocateFailureId = this.structureLocateFailureId;
        copy.structureLocateAttemptedRadius = this.structureLocateAttemptedRadius;
        return copy;
    }

    public boolean hasStructureLocateFailure() {
        return !this.structureLocateFailureReason.isBlank();
    }

    public String getStructureLocateFailureReason() {
        return structureLocateFailureReason;
    }

    public class_2960 getStructureLocateFailureId() {
        return structureLocateFailureId;
    }

    public int getStructureLocateAttemptedRadius() {
        return structureLocateAttemptedRadius;
    }

    /**
     * A null reason is stored as "", and a negative radius as 0.
     */
    public void setStructureLocateFailure(String reason, class_2960 structureId, int attemptedRadius) {
        this.structureLocateFailureReason = reason == null ? "" : reason;
        this.structureLocateFailureId = structureId;
        this.structureLocateAttemptedRadius = Math.max(0, attemptedRadius);
    }

    /**
     * Records the structure and radius with a blank reason, so hasStructureLocateFailure stays
     * false while a search is in progress.
     */
    public void setStructureLocateSearching(class_2960 structureId, int searchRadius) {
        this.setStructureLocateFailure("", structureId, searchRadius);
    }

    /**
     * Resets to the same state a fresh entry has: blank reason, no id, radius 0.
     */
    public void clearStructureLocateFailure() {
        this.setStructureLocateFailure("", null, 0);
    }

    /**
     * Writes every field under a fixed key that fromNbt reads back. Nullable UUIDs and positions
     * are omitted when null, and the collections are always written, even when empty.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("QuestId", this.questId.toString());
        nbt.method_25927("QuestGiverUuid", this.questGiverUuid);
        if (this.questGiverPos != null) {
            nbt.method_10544("QuestGiverPos", this.questGiverPos.method_10063());
        }
        if (this.threatTargetUuid != null) {
            nbt.method_25927("ThreatTargetUuid", this.threatTargetUuid);
        }
        // Target UUIDs are written as strings so that fromNbt can parse each one and skip any that
        // fail to parse.
        net.minecraft.class_2499 threatTargetUuidList = new net.minecraft.class_2499();
        for (UUID uuid : this.threatTargetUuids) {
            threatTargetUuidList.add(net.minecraft.class_2519.method_23256(uuid.toString()));
        }
        nbt.method_10566("ThreatTargetUuids", threatTargetUuidList);
        // Each per-target position becomes its own compound holding Uuid and Pos, since the map is
        // keyed by UUID rather than by a string.
        net.minecraft.class_2499 threatTargetPositionList = new net.minecraft.class_2499();
        for (Map.Entry<UUID, class_2338> entry : this.threatTargetPositions.entrySet()) {
            class_2487 positionNbt = new class_2487();
            positionNbt.method_25927("Uuid", entry.getKey());
            positionNbt.method_10544("Pos", entry.getValue().method_10063());
            threatTargetPositionList.add(positionNbt);
        }
        nbt.method_10566("ThreatTargetPositions", threatTargetPositionList);
        if (this.threatTargetPos != null) {
            nbt.method_10544("ThreatTargetPos", this.threatTargetPos.method_10063());
        }
        if (this.questItemChestPos != null) {
            nbt.method_10544("QuestItemChestPos", this.questItemChestPos.method_10063());
        }
        if (this.questItemChestToken != null) {
            nbt.method_25927("QuestItemChestToken", this.questItemChestToken);
        }
        if (this.escortCombatTargetUuid != null) {
            nbt.method_25927("EscortCombatTargetUuid", this.escortCombatTargetUuid);
        }
        nbt.method_10569("Progress", this.progress);
        nbt.method_10569("CurrentObjectiveStage", this.currentObjectiveStage);
        nbt.method_10544("AcceptedAtMillis", this.acceptedAtMillis);
        nbt.method_10544("ClaimedAtMillis", this.claimedAtMillis);
        class_2487 objectivesNbt = new class_2487();
        for (Map.Entry<String, Integer> entry : this.objectiveProgress.entrySet()) {
            objectivesNbt.method_10569(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("ObjectiveProgress", objectivesNbt);
        class_2487 objectiveExtraAmountsNbt = new class_2487();
        for (Map.Entry<String, Integer> entry : this.objectiveExtraAmounts.entrySet()) {
            objectiveExtraAmountsNbt.method_10569(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("ObjectiveExtraAmounts", objectiveExtraAmountsNbt);
        class_2487 baselinesNbt = new class_2487();
        for (Map.Entry<String, Integer> entry : this.objectiveBaselines.entrySet()) {
            baselinesNbt.method_10569(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("ObjectiveBaselines", baselinesNbt);
        class_2487 longBaselinesNbt = new class_2487();
        for (Map.Entry<String, Long> entry : this.objectiveLongBaselines.entrySet()) {
            longBaselinesNbt.method_10544(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("ObjectiveLongBaselines", longBaselinesNbt);
        class_2487 objectiveTargetPositionsNbt = new class_2487();
        for (Map.Entry<String, class_2338> entry : this.objectiveTargetPositions.entrySet()) {
            objectiveTargetPositionsNbt.method_10544(entry.getKey(), entry.getValue().method_10063());
        }
        nbt.method_10566("ObjectiveTargetPositions", objectiveTargetPositionsNbt);
        net.minecraft.class_2499 rewardedList = new net.minecraft.class_2499();
        for (String objectiveId : this.rewardedOptionalObjectives) {
            rewardedList.add(net.minecraft.class_2519.method_23256(objectiveId));
        }
        nbt.method_10566("RewardedOptionalObjectives", rewardedList);
        net.minecraft.class_2499 deliveredList = new net.minecraft.class_2499();
        for (String objectiveId : this.deliveredObjectives) {
            deliveredList.add(net.minecraft.class_2519.method_23256(objectiveId));
        }
        nbt.method_10566("DeliveredObjectives", deliveredList);
        net.minecraft.class_2499 preparedQuestItemChestObjectiveList = new net.minecraft.class_2499();
        for (String objectiveId : this.preparedQuestItemChestObjectives) {
            preparedQuestItemChestObjectiveList.add(net.minecraft.class_2519.method_23256(objectiveId));
        }
        nbt.method_10566("PreparedQuestItemChestObjectives", preparedQuestItemChestObjectiveList);
        nbt.method_10556("Completed", this.completed);
        nbt.method_10556("Claimed", this.claimed);
        nbt.method_10556("Failed", this.failed);
        nbt.method_10556("Tracked", this.tracked);
        // The locate fields are written only when the reason is not blank. The id and radius set
        // by setStructureLocateSearching are therefore not saved, and after loading they are null
        // and 0.
        if (this.hasStructureLocateFailure()) {
            nbt.method_10582("StructureLocateFailureReason", this.structureLocateFailureReason);
            if (this.structureLocateFailureId != null) {
                nbt.method_10582("StructureLocateFailureId", this.structureLocateFailureId.toString());
            }
            nbt.method_10569("StructureLocateAttemptedRadius", this.structureLocateAttemptedRadius);
        }
        nbt.method_10556("ThreatTargetSpared", this.threatTargetSpared);
        nbt.method_10556("MercyAmbushTriggered", this.mercyAmbushTriggered);
        nbt.method_10556("ThreatTargetAttackTriggered", this.threatTargetAttackTriggered);
        nbt.method_10556("QuestItemChestOpened", this.questItemChestOpened);
        nbt.method_10569("RaidId", this.raidId);
        return nbt;
    }

    /**
     * Returns null when the QuestId or QuestGiverUuid key is missing, or when method_12829 yields
     * null for the id. Any other missing key falls back to a default.
     */
    public static PlayerQuestProgress fromNbt(class_2487 nbt) {
        if (nbt == null || !nbt.method_10545("QuestId") || !nbt.method_10545("QuestGiverUuid")) {
            return null;
        }
        class_2960 questId = class_2960.method_12829(nbt.method_10558("QuestId"));
        if (questId == null) {
            return null;
        }
        UUID questGiverUuid = nbt.method_25926("QuestGiverUuid");
        class_2338 questGiverPos = null;
        if (nbt.method_10545("QuestGiverPos")) {
            questGiverPos = class_2338.method_10092(nbt.method_10537("QuestGiverPos"));
        }
        PlayerQuestProgress progress = new PlayerQuestProgress(questId, questGiverUuid, questGiverPos);
        if (nbt.method_10545("ThreatTargetUuid")) {
            // The saved primary is also put in the set, so isThreatTargetUuid and removal treat it
            // as a member after loading.
            progress.threatTargetUuid = nbt.method_25926("ThreatTargetUuid");
            progress.threatTargetUuids.add(progress.threatTargetUuid);
        }
        if (nbt.method_10545("ThreatTargetUuids")) {
            net.minecraft.class_2499 threatTargetUuidList = nbt.method_10554("ThreatTargetUuids", 8);
            for (int i = 0; i < threatTargetUuidList.size(); ++i) {
                try {
                    UUID uuid = UUID.fromString(threatTargetUuidList.method_10608(i));
                    progress.threatTargetUuids.add(uuid);
                    // With no saved primary key, the first entry that parses from the list becomes
                    // primary.
                    if (progress.threatTargetUuid == null) {
                        progress.threatTargetUuid = uuid;
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    // malformed UUID entries are skipped
                }
            }
        }
        if (nbt.method_10545("ThreatTargetPos")) {
            progress.threatTargetPos = class_2338.method_10092(nbt.method_10537("ThreatTargetPos"));
        }
        if (nbt.method_10545("ThreatTargetPositions")) {
            net.minecraft.class_2499 positionList = nbt.method_10554("ThreatTargetPositions", 10);
            for (int index = 0; index < positionList.size(); ++index) {
                class_2487 positionNbt = positionList.method_10602(index);
                // Entries that lack either the UUID or the position are skipped.
                if (!positionNbt.method_25928("Uuid") || !positionNbt.method_10545("Pos")) continue;
                progress.threatTargetPositions.put(positionNbt.method_25926("Uuid"), class_2338.method_10092(positionNbt.method_10537("Pos")));
            }
        }
        if (nbt.method_10545("QuestItemChestPos")) {
            progress.questItemChestPos = class_2338.method_10092(nbt.method_10537("QuestItemChestPos"));
        }
        if (nbt.method_25928("QuestItemChestToken")) {
            progress.questItemChestToken = nbt.method_25926("QuestItemChestToken");
        }
        if (nbt.method_10545("EscortCombatTargetUuid")) {
            progress.escortCombatTargetUuid = nbt.method_25926("EscortCombatTargetUuid");
        }
        progress.progress = nbt.method_10550("Progress");
        // Negative stages are read as 0, the same rule setCurrentObjectiveStage applies.
        progress.currentObjectiveStage = Math.max(0, nbt.method_10550("CurrentObjectiveStage"));
        // An entry saved without an accepted time counts as accepted at load time, and one without
        // a claim time has 0.
        progress.acceptedAtMillis = nbt.method_10545("AcceptedAtMillis") ? Math.max(0L, nbt.method_10537("AcceptedAtMillis")) : System.currentTimeMillis();
        progress.claimedAtMillis = nbt.method_10545("ClaimedAtMillis") ? Math.max(0L, nbt.method_10537("ClaimedAtMillis")) : 0L;
        if (nbt.method_10545("ObjectiveProgress")) {
            class_2487 objectivesNbt = nbt.method_10562("ObjectiveProgress");
            for (String key : objectivesNbt.method_10541()) {
                progress.objectiveProgress.put(key, objectivesNbt.method_10550(key));
            }
        }
        if (nbt.method_10545("ObjectiveExtraAmounts")) {
            class_2487 objectiveExtraAmountsNbt = nbt.method_10562("ObjectiveExtraAmounts");
            for (String key : objectiveExtraAmountsNbt.method_10541()) {
                int extraAmount = objectiveExtraAmountsNbt.method_10550(key);
                if (extraAmount != 0) {
                    progress.objectiveExtraAmounts.put(key, extraAmount);
                }
            }
        }
        if (nbt.method_10545("ObjectiveBaselines")) {
            class_2487 baselinesNbt = nbt.method_10562("ObjectiveBaselines");
            for (String key : baselinesNbt.method_10541()) {
                progress.objectiveBaselines.put(key, Math.max(0, baselinesNbt.method_10550(key)));
            }
        }
        if (nbt.method_10545("ObjectiveLongBaselines")) {
            class_2487 longBaselinesNbt = nbt.method_10562("ObjectiveLongBaselines");
            for (String key : longBaselinesNbt.method_10541()) {
                progress.objectiveLongBaselines.put(key, Math.max(0L, longBaselinesNbt.method_10537(key)));
            }
        }
        if (nbt.method_10545("ObjectiveTargetPositions")) {
            class_2487 objectiveTargetPositionsNbt = nbt.method_10562("ObjectiveTargetPositions");
            for (String key : objectiveTargetPositionsNbt.method_10541()) {
                progress.objectiveTargetPositions.put(key, class_2338.method_10092(objectiveTargetPositionsNbt.method_10537(key)));
            }
        }
        if (nbt.method_10545("RewardedOptionalObjectives")) {
            net.minecraft.class_2499 rewardedList = nbt.method_10554("RewardedOptionalObjectives", 8);
            for (int i = 0; i < rewardedList.size(); ++i) {
                progress.rewardedOptionalObjectives.add(rewardedList.method_10608(i));
            }
        }
        if (nbt.method_10545("DeliveredObjectives")) {
            net.minecraft.class_2499 deliveredList = nbt.method_10554("DeliveredObjectives", 8);
            for (int i = 0; i < deliveredList.size(); ++i) {
                progress.deliveredObjectives.add(deliveredList.method_10608(i));
            }
        }
        if (nbt.method_10545("PreparedQuestItemChestObjectives")) {
            net.minecraft.class_2499 preparedQuestItemChestObjectiveList = nbt.method_10554("PreparedQuestItemChestObjectives", 8);
            for (int i = 0; i < preparedQuestItemChestObjectiveList.size(); ++i) {
                progress.preparedQuestItemChestObjectives.add(preparedQuestItemChestObjectiveList.method_10608(i));
            }
        }
        progress.completed = nbt.method_10577("Completed");
        progress.claimed = nbt.method_10577("Claimed");
        progress.failed = nbt.method_10577("Failed");
        // Tracking defaults to on when the key is absent, but is always off for a claimed or
        // failed quest, the same rule the sync setters apply.
        progress.tracked = (!nbt.method_10545("Tracked") || nbt.method_10577("Tracked")) && !progress.claimed && !progress.failed;
        // Only read when a reason was saved. Otherwise the fields keep their defaults of "", null
        // and 0.
        if (nbt.method_10545("StructureLocateFailureReason")) {
            progress.structureLocateFailureReason = nbt.method_10558("StructureLocateFailureReason");
            progress.structureLocateFailureId = nbt.method_10545("StructureLocateFailureId") ? class_2960.method_12829(nbt.method_10558("StructureLocateFailureId")) : null;
            progress.structureLocateAttemptedRadius = Math.max(0, nbt.method_10550("StructureLocateAttemptedRadius"));
        }
        progress.threatTargetSpared = nbt.method_10577("ThreatTargetSpared");
        progress.mercyAmbushTriggered = nbt.method_10577("MercyAmbushTriggered");
        progress.threatTargetAttackTriggered = nbt.method_10577("ThreatTargetAttackTriggered");
        progress.questItemChestOpened = nbt.method_10577("QuestItemChestOpened");
        // Negative raid ids are read as 0, matching setRaidId.
        progress.raidId = Math.max(0, nbt.method_10550("RaidId"));
        return progress;
    }
}
