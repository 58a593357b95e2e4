/*
 * Holds one quest's configuration as an immutable record: objectives, threat targets, offer and
 * return dialogue, follow-up quest ids for normal, kill and spare outcomes, unlock requirements,
 * trait lists and rewards. Accessors smooth over optional data so callers need no null checks:
 * list accessors return an empty list for null, and the structure search policy falls back to
 * QuestStructureSearchPolicy.defaults(). Objectives and threat targets can be given singly or as
 * lists. allObjectives and allThreatTargets merge the two forms, preferring a non-empty list, and
 * threatTargetForStage picks a stage's target from that merged view.
 */
package net.norsario.quest;

import java.util.List;

import net.minecraft.class_2960;

public record QuestDefinition(
        class_2960 id,
        String title,
        String offerSummaryLine,
        QuestObjective objective,
        List<QuestObjective> objectives,
        QuestThreatTargetData threatTarget,
        List<QuestThreatTargetData> threatTargets,
        boolean sequentialObjectives,
        List<QuestDialogueStep> offerDialogueSteps,
        List<QuestDialogueStep> returnDialogueSteps,
        List<QuestDialogueStep> returnDialogueStepsOnKill,
        List<QuestDialogueStep> returnDialogueStepsOnSpare,
        String offerIntroLine,
        String returnDialogueLine,
        String rewardDialogueLine,
        String alreadyCompletedLine,
        class_2960 nextQuestId,
        class_2960 nextQuestOnKillId,
        class_2960 nextQuestOnSpareId,
        boolean recruitCompanion,
        List<class_2960> requiredCompletedQuestIds,
        List<class_2960> requiredAdvancementIds,
        List<String> requiredTraits,
        List<String> traitsOnAccept,
        List<String> traitsOnComplete,
        List<String> traitsOnFail,
        List<String> traitsOnSpare,
        List<String> traitsOnAttack,
        List<QuestReward> rewards,
        QuestStructureSearchPolicy structureSearchPolicy
) {


    /**
     * Shorter constructor for definitions without a structure search policy; it forwards every
     * argument unchanged and supplies QuestStructureSearchPolicy.defaults() as the last component.
     */
    public QuestDefinition(
            class_2960 id,
            String title,
            String offerSummaryLine,
            QuestObjective objective,
            List<QuestObjective> objectives,
            QuestThreatTargetData threatTarget,
            List<QuestThreatTargetData> threatTargets,
            boolean sequentialObjectives,
            List<QuestDialogueStep> offerDialogueSteps,
            List<QuestDialogueStep> returnDialogueSteps,
            List<QuestDialogueStep> returnDialogueStepsOnKill,
            List<QuestDialogueStep> returnDialogueStepsOnSpare,
            String offerIntroLine,
            String returnDialogueLine,
            String rewardDialogueLine,
            String alreadyCompletedLine,
            class_2960 nextQuestId,
            class_2960 nextQuestOnKillId,
            class_2960 nextQuestOnSpareId,
            boolean recruitCompanion,
            List<class_2960> requiredCompletedQuestIds,
            List<class_2960> requiredAdvancementIds,
            List<String> requiredTraits,
            List<String> traitsOnAccept,
            List<String> traitsOnComplete,
            List<String> traitsOnFail,
            List<String> traitsOnSpare,
            List<String> traitsOnAttack,
            List<QuestReward> rewards
    ) {
        this(
                id,
                title,
                offerSummaryLine,
                objective,
                objectives,
                threatTarget,
                threatTargets,
                sequentialObjectives,
                offerDialogueSteps,
                returnDialogueSteps,
                returnDialogueStepsOnKill,
                returnDialogueStepsOnSpare,
                offerIntroLine,
                returnDialogueLine,
                rewardDialogueLine,
                alreadyCompletedLine,
                nextQuestId,
                nextQuestOnKillId,
                nextQuestOnSpareId,
                recruitCompanion,
                requiredCompletedQuestIds,
                requiredAdvancementIds,
                requiredTraits,
                traitsOnAccept,
                traitsOnComplete,
                traitsOnFail,
                traitsOnSpare,
                traitsOnAttack,
                rewards,
                QuestStructureSearchPolicy.defaults()
        );
    }

    /**
     * Overrides the implicit accessor because the canonical constructor accepts null for this
     * component; callers then get defaults() instead of null.
     */
    public QuestStructureSearchPolicy structureSearchPolicy() {
        return this.structureSearchPolicy == null
                ? QuestStructureSearchPolicy.defaults()
                : this.structureSearchPolicy;
    }



    /**
     * Checks only the single threatTarget component, so a definition that lists targets only in
     * threatTargets reports false here.
     */
    public boolean hasThreatTarget() {
        return this.threatTarget != null;
    }

    public boolean hasSequentialObjectives() {
        return this.sequentialObjectives;
    }

    /**
     * A non-empty objectives list wins over the single objective; otherwise the single one is
     * wrapped, and List.of throws NullPointerException if objective is also null, so one of the
     * two must be set.
     */
    public List<QuestObjective> allObjectives() {
        if (this.objectives != null && !this.objectives.isEmpty()) {
            return this.objectives;
        }

        return List.of(this.objective);
    }

    /**
     * Same preference as allObjectives, but a null single target yields an empty list instead of
     * an exception.
     */
    public List<QuestThreatTargetData> allThreatTargets() {
        if (this.threatTargets != null && !this.threatTargets.isEmpty()) {
            return this.threatTargets;
        }

        return this.threatTarget == null ? List.of() : List.of(this.threatTarget);
    }

    public QuestThreatTargetData threatTargetForStage(int stage) {
        // Prefer a target for this stage that can be spared, then any target for this stage.
        for (QuestThreatTargetData targetData : allThreatTargets()) {
            // Null entries and targets of other stages are skipped in both passes.
            if (targetData == null || targetData.getStage() != stage) {
                continue;
            }

            if (targetData.isSpareEnabled()) {
                return targetData;
            }
        }

        // Second pass is reached only when no spare-enabled target matched; for stage 2 with
        // targets [A stage 2 no spare, B stage 2 spare] the first pass returns B, and with only A
        // present this pass returns A.
        for (QuestThreatTargetData targetData : allThreatTargets()) {
            if (targetData != null && targetData.getStage() == stage) {
                return targetData;
            }
        }

        // No target for the stage: returns the single threatTarget whatever its own stage, which
        // may be null.
        return this.threatTarget;
    }

    public boolean hasNextQuest() {
        return this.nextQuestId != null;
    }

    /**
     * The kill and spare follow-ups are tested separately from nextQuestId; none of the three
     * implies another.
     */
    public boolean hasNextQuestOnKill() {
        return this.nextQuestOnKillId != null;
    }

    public boolean hasNextQuestOnSpare() {
        return this.nextQuestOnSpareId != null;
    }

    /**
     * Shadows the record accessor to turn a null list into an empty immutable one; the same rule
     * holds for the other requirement and trait lists below.
     */
    public List<class_2960> requiredCompletedQuestIds() {
        return this.requiredCompletedQuestIds == null ? List.of() : this.requiredCompletedQuestIds;
    }

    public List<class_2960> requiredAdvancementIds() {
        return this.requiredAdvancementIds == null ? List.of() : this.requiredAdvancementIds;
    }

    /**
     * Goes through the null-safe accessors, so a null list and an empty list both count as no
     * requirement.
     */
    public boolean hasUnlockRequirements() {
        return !requiredCompletedQuestIds().isEmpty()
                || !requiredAdvancementIds().isEmpty()
                || !requiredTraits().isEmpty();
    }

    public List<String> requiredTraits() {
        return this.requiredTraits == null ? List.of() : this.requiredTraits;
    }

    public List<String> traitsOnAccept() {
        return this.traitsOnAccept == null ? List.of() : this.traitsOnAccept;
    }

    public List<String> traitsOnComplete() {
        return this.traitsOnComplete == null ? List.of() : this.traitsOnComplete;
    }

    public List<String> traitsOnFail() {
        return this.traitsOnFail == null ? List.of() : this.traitsOnFail;
    }

    public List<String> traitsOnSpare() {
        return this.traitsOnSpare == null ? List.of() : this.traitsOnSpare;
    }

    public List<String> traitsOnAttack() {
        return this.traitsOnAttack == null ? List.of() : this.traitsOnAttack;
    }
}
