/*
 * Holds one immutable quest objective: a type string plus the targets, counts, flags and
 * attachments that type may use. The three shorter constructors and the one taking
 * containerBlockId each delegate to the constructor taking all 27 arguments, which does all of the
 * normalising. A null or blank id falls back to the type, and a negative stage becomes 0. Null
 * strings become empty, and a null map or list becomes an empty immutable one. The shorter forms
 * always pass threatTargetOnly true and forcePlaceBlock false, and pass null for each attachment
 * they do not take. The is...Objective predicates compare type against fixed strings, so an
 * unrecognised type makes every one of them false.
 */
package net.norsario.quest;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class QuestObjective {
    private final String id;
    private final String type;
    private final class_2960 entityId;
    private final class_2960 blockId;
    private final class_2960 itemId;
    private final class_2960 requiredMobId;
    private final class_2960 structureId;
    private final int amount;
    private final int searchRadius;
    private final int completionRange;
    private final boolean mandatory;
    private final boolean attackOnly;
    private final boolean threatTargetOnly;
    private final boolean forcePlaceBlock;
    private final boolean autoAdvance;
    private final boolean sequential;
    private final int stage;
    private final String completionDialogueLine;
    private final String waitUntil;
    private final String questItemName;
    private final String questItemTag;
    private final boolean spawnInChest;
    private final class_2960 containerBlockId;
    private final QuestBlockPatchData blockPatch;
    private final QuestBookData questBook;
    private final Map<String, QuestItemStackData> spawnEquipment;
    private final List<QuestReward> bonusRewards;

    /**
     * The id is built as type + ":" + entityId, with "unknown" when entityId is null; for example
     * kill_entity with a null entity gives "kill_entity:unknown". The objective is mandatory, not
     * attack-only, not sequential and not auto-advancing. Its stage, searchRadius and
     * completionRange are 0, and it carries no bonus rewards.
     */
    public QuestObjective(String type, class_2960 entityId, int amount) {
        this(type + ":" + (entityId == null ? "unknown" : entityId), type, entityId, null, null, null, null, amount, 0, 0, true, false, true, false, false, false, 0, "", "", "", "", false, null, null, null, null, List.of());
    }

    /**
     * Without an autoAdvance argument, this form leaves autoAdvance false, as well as
     * threatTargetOnly true and forcePlaceBlock false. It sets no container, block patch, book or
     * spawn equipment.
     */
    public QuestObjective(String id, String type, class_2960 entityId, class_2960 blockId, class_2960 itemId, class_2960 requiredMobId, class_2960 structureId, int amount, int searchRadius, int completionRange, boolean mandatory, boolean attackOnly, boolean sequential, int stage, String completionDialogueLine, String waitUntil, String questItemName, String questItemTag, boolean spawnInChest, List<QuestReward> bonusRewards) {
        this(id, type, entityId, blockId, itemId, requiredMobId, structureId, amount, searchRadius, completionRange, mandatory, attackOnly, true, false, false, sequential, stage, completionDialogueLine, waitUntil, questItemName, questItemTag, spawnInChest, null, null, null, null, bonusRewards);
    }

    /**
     * This matches the form taking autoAdvance without a container, except that it also keeps
     * containerBlockId; the block patch, book and equipment stay null.
     */
    public QuestObjective(String id, String type, class_2960 entityId, class_2960 blockId, class_2960 itemId, class_2960 requiredMobId, class_2960 structureId, int amount, int searchRadius, int completionRange, boolean mandatory, boolean attackOnly, boolean autoAdvance, boolean sequential, int stage, String completionDialogueLine, String waitUntil, String questItemName, String questItemTag, boolean spawnInChest, class_2960 containerBlockId, List<QuestReward> bonusRewards) {
        this(id, type, entityId, blockId, itemId, requiredMobId, structureId, amount, searchRadius, completionRange, mandatory, attackOnly, true, false, autoAdvance, sequential, stage, completionDialogueLine, waitUntil, questItemName, questItemTag, spawnInChest, containerBlockId, null, null, null, bonusRewards);
    }

    public QuestObjective(String id, String type, class_2960 entityId, class_2960 blockId, class_2960 itemId, class_2960 requiredMobId, class_2960 structureId, int amount, int searchRadius, int completionRange, boolean mandatory, boolean attackOnly, boolean threatTargetOnly, boolean forcePlaceBlock, boolean autoAdvance, boolean sequential, int stage, String completionDialogueLine, String waitUntil, String questItemName, String questItemTag, boolean spawnInChest, class_2960 containerBlockId, QuestBlockPatchData blockPatch, QuestBookData questBook, Map<String, QuestItemStackData> spawnEquipment, List<QuestReward> bonusRewards) {
        // A null or blank id becomes the type string. Two objectives of the same type created
        // without ids therefore get the same id.
        this.id = id == null || id.isBlank() ? type : id;
        this.type = type;
        this.entityId = entityId;
        this.blockId = blockId;
        this.itemId = itemId;
        this.requiredMobId = requiredMobId;
        this.structureId = structureId;
        this.amount = amount;
        this.searchRadius = searchRadius;
        this.completionRange = completionRange;
        this.mandatory = mandatory;
        this.attackOnly = attackOnly;
        this.threatTargetOnly = threatTargetOnly;
        this.forcePlaceBlock = forcePlaceBlock;
        this.autoAdvance = autoAdvance;
        this.sequential = sequential;
        // Negative stages are clamped, so -3 is stored as 0; getStage never returns a negative
        // value.
        this.stage = Math.max(0, stage);
        // These four strings are never null after construction. isWaitUntilObjective can therefore
        // call waitUntil.isBlank() without a null check.
        this.completionDialogueLine = completionDialogueLine == null ? "" : completionDialogueLine;
        this.waitUntil = waitUntil == null ? "" : waitUntil;
        this.questItemName = questItemName == null ? "" : questItemName;
        this.questItemTag = questItemTag == null ? "" : questItemTag;
        this.spawnInChest = spawnInChest;
        this.containerBlockId = containerBlockId;
        this.blockPatch = blockPatch;
        this.questBook = questBook;
        // Map.copyOf and List.copyOf give immutable copies, so later changes to the caller's map
        // or list do not show here. Both throw NullPointerException if a key, value or element is
        // null.
        this.spawnEquipment = spawnEquipment == null ? Map.of() : Map.copyOf(spawnEquipment);
        this.bonusRewards = bonusRewards == null ? List.of() : List.copyOf(bonusRewards);
    }

    /**
     * This is the autoAdvance form without containerBlockId, and it passes null for the container.
     */
    public QuestObjective(String id, String type, class_2960 entityId, class_2960 blockId, class_2960 itemId, class_2960 requiredMobId, class_2960 structureId, int amount, int searchRadius, int completionRange, boolean mandatory, boolean attackOnly, boolean autoAdvance, boolean sequential, int stage, String completionDialogueLine, String waitUntil, String questItemName, String questItemTag, boolean spawnInChest, List<QuestReward> bonusRewards) {
        this(id, type, entityId, blockId, itemId, requiredMobId, structureId, amount, searchRadius, completionRange, mandatory, attackOnly, true, false, autoAdvance, sequential, stage, completionDialogueLine, waitUntil, questItemName, questItemTag, spawnInChest, null, null, null, null, bonusRewards);
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public class_2960 getEntityId() { return entityId; }
    public class_2960 getBlockId() { return blockId; }
    public class_2960 getItemId() { return itemId; }
    public class_2960 getRequiredMobId() { return requiredMobId; }
    public class_2960 getStructureId() { return structureId; }
    public int getAmount() { return amount; }
    public int getSearchRadius() { return searchRadius; }
    public int getCompletionRange() { return completionRange; }
    public boolean isMandatory() { return mandatory; }
    public boolean isAttackOnly() { return attackOnly; }
    public boolean isThreatTargetOnly() { return threatTargetOnly; }
    public boolean shouldForcePlaceBlock() { return forcePlaceBlock; }
    public boolean shouldAutoAdvance() { return autoAdvance; }
    public boolean isSequential() { return sequential; }
    public int getStage() { return stage; }
    public String getCompletionDialogueLine() { return completionDialogueLine; }
    public String getWaitUntil() { return waitUntil; }
    public String getQuestItemName() { return questItemName; }
    public String getQuestItemTag() { return questItemTag; }
    /**
     * This is true only for a non-blank tag, because the constructor has already turned null into
     * "".
     */
    public boolean requiresQuestItemTag() { return questItemTag != null && !questItemTag.isBlank(); }
    public boolean shouldSpawnInChest() { return spawnInChest; }
    public class_2960 getContainerBlockId() { return containerBlockId; }
    public QuestBlockPatchData getBlockPatch() { return blockPatch; }
    /**
     * Having a patch is not enough: the patch's own isUsable check must also pass. The same
     * two-part test is used for the quest book below.
     */
    public boolean hasBlockPatch() { return blockPatch != null && blockPatch.isUsable(); }
    public QuestBookData getQuestBook() { return questBook; }
    public boolean hasQuestBook() { return questBook != null && questBook.isUsable(); }
    public Map<String, QuestItemStackData> getSpawnEquipment() { return spawnEquipment; }
    /**
     * spawnEquipment is never null after construction, so this test needs no null check.
     */
    public boolean hasSpawnEquipment() { return !spawnEquipment.isEmpty(); }
    public List<QuestReward> getBonusRewards() { return bonusRewards; }

    public boolean isKillEntityObjective() {
        return "kill_entity".equals(type);
    }

    public boolean isBreakBlockObjective() {
        return "break_block".equals(type);
    }

    public boolean isDetonateTntObjective() {
        return "detonate_tnt".equals(type);
    }

    /**
     * Both break_block and detonate_tnt objectives count as generated-block objectives.
     */
    public boolean isGeneratedBlockObjective() {
        return isBreakBlockObjective() || isDetonateTntObjective();
    }

    public boolean isPlaceBlockObjective() {
        return "place_block".equals(type);
    }

    public boolean isCollectItemObjective() {
        return "collect_item".equals(type);
    }

    public boolean isReadBookObjective() {
        return "read_book".equals(type);
    }

    public boolean isEscortEntityObjective() {
        return "escort_entity".equals(type);
    }

    public boolean isReachStructureObjective() {
        return "reach_structure".equals(type);
    }

    public boolean isEnterNetherObjective() {
        return "enter_nether".equals(type);
    }

    public boolean isLeaveNetherObjective() {
        return "leave_nether".equals(type);
    }

    public boolean isBringEntityObjective() {
        return "bring_entity".equals(type);
    }

    public boolean isTalkToEntityObjective() {
        return "talk_to_entity".equals(type);
    }

    public boolean isReturnToQuestGiverObjective() {
        return "return_to_quest_giver".equals(type);
    }

    public boolean isDefendRaidObjective() {
        return "defend_raid".equals(type);
    }

    public boolean isWaitTimeObjective() {
        return "wait_time".equals(type);
    }

    /**
     * A wait-until objective is a wait_time objective with a non-blank waitUntil.
     * isWaitTimeObjective is therefore also true for it.
     */
    public boolean isWaitUntilObjective() {
        return isWaitTimeObjective() && !waitUntil.isBlank();
    }

    /**
     * entityId is passed straight to the registry lookup with no null guard. The result for a null
     * or unregistered id is whatever method_10223 returns.
     */
    public class_1299<?> getEntityType() {
        return class_7923.field_41177.method_10223(entityId);
    }
}
