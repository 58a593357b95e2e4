/*
 * Immutable definition of a quest threat target, covering its spawn rules, dialogue and choice
 * labels, spare and death rewards, health, equipment, effects, optional mount, attack ambushes and
 * delivery objectives. The constructor normalises input: negative counts and radii become 0, the
 * spawn range is kept ordered, several strings default to empty, and each collection is made
 * unmodifiable, or empty when null. The with methods rebuild through that same constructor with
 * one field replaced. The has methods derive presence from nullable or empty fields.
 */
package net.norsario.quest;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public class QuestThreatTargetData {
	private final class_2960 entityId;
	private final class_2960 structureId;
	private final int searchRadius;
	private final int minStructureDistance;
	private final int spawnRadius;
	private final int spawnMinRadius;
	private final int spawnMaxRadius;
	private final int spawnYOffset;
	private final int stage;
	private final boolean spawnNearPlayer;
	private final boolean spawnNearQuestGiver;
	private final boolean spawnNearQuestTarget;
	private final boolean spawnOnAccept;
	private final boolean spareEnabled;
	private final boolean glow;
	private final String name;
	private final String offerLine;
	private final String targetLine;
	private final List<QuestDialogueStep> dialogueSteps;
	private final String sparedLine;
	private final String postSpareLine;
	private final String villagerSparedLine;
	private final List<QuestReward> spareRewards;
	private final List<QuestReward> deathDrops;
	private final QuestMercyOutcomeData mercyOutcome;
	private final double maxHealth;
	private final Map<String, QuestItemStackData> equipment;
	private final List<QuestStatusEffectData> statusEffects;
	private final class_2960 mountEntityId;
	private final String mountName;
	private final double mountMaxHealth;
	private final Map<String, QuestItemStackData> mountEquipment;
	private final class_2960 attackAmbushEntityId;
	private final String attackAmbushName;
	private final int attackAmbushCount;
	private final double attackAmbushMaxHealth;
	private final Map<String, QuestItemStackData> attackAmbushEquipment;
	/**
	 * List form of the ambush; getAttackAmbushes shows how it combines with the single-entity
	 * fields above.
	 */
	private final List<QuestAmbushData> attackAmbushes;
	private final String attackChoiceLabel;
	private final String spareChoiceLabel;
	private final String attackReturnLine;
	private final boolean spareRewardsFromGiver;
	private final QuestSpareHandoffData spareHandoff;
	private final boolean recruitCompanion;
	private final List<String> deliveryObjectiveIds;
	private final String deliveryChoiceLabel;
	private final String deliveredLine;
	private final boolean departAfterDelivery;

	/**
	 * offerLine, targetLine, sparedLine, postSpareLine, villagerSparedLine, the ids, mercyOutcome
	 * and spareHandoff are stored as given and may be null; searchRadius, spawnYOffset and the
	 * health values are not clamped.
	 */
	public QuestThreatTargetData(
			class_2960 entityId,
			class_2960 structureId,
			int searchRadius,
			int minStructureDistance,
			int spawnRadius,
			int spawnMinRadius,
			int spawnMaxRadius,
			int spawnYOffset,
			int stage,
			boolean spawnNearPlayer,
			boolean spawnNearQuestGiver,
			boolean spawnNearQuestTarget,
			boolean spawnOnAccept,
			boolean spareEnabled,
			boolean glow,
			String name,
			String offerLine,
			String targetLine,
			List<QuestDialogueStep> dialogueSteps,
			String sparedLine,
			String postSpareLine,
			String villagerSparedLine,
			List<QuestReward> spareRewards,
			List<QuestReward> deathDrops,
			QuestMercyOutcomeData mercyOutcome,
			double maxHealth,
			Map<String, QuestItemStackData> equipment,
			List<QuestStatusEffectData> statusEffects,
			class_2960 mountEntityId,
			String mountName,
			double mountMaxHealth,
			Map<String, QuestItemStackData> mountEquipment,
			class_2960 attackAmbushEntityId,
			String attackAmbushName,
			int attackAmbushCount,
			double attackAmbushMaxHealth,
			Map<String, QuestItemStackData> attackAmbushEquipment,
			List<QuestAmbushData> attackAmbushes,
			String attackChoiceLabel,
			String spareChoiceLabel,
			String attackReturnLine,
			boolean spareRewardsFromGiver,
			QuestSpareHandoffData spareHandoff,
			boolean recruitCompanion,
			List<String> deliveryObjectiveIds,
			String deliveryChoiceLabel,
			String deliveredLine,
			boolean departAfterDelivery
	) {
		this.entityId = entityId;
		this.structureId = structureId;
		this.searchRadius = searchRadius;
		// Negative distances and radii are raised to 0, so callers can treat them as non-negative.
		this.minStructureDistance = Math.max(0, minStructureDistance);
		this.spawnRadius = Math.max(0, spawnRadius);
		this.spawnMinRadius = Math.max(0, spawnMinRadius);
		// Keeps the range ordered: min -4 and max 2 become 0 and 2, while min 10 and max 5 become
		// 10 and 10.
		this.spawnMaxRadius = Math.max(this.spawnMinRadius, spawnMaxRadius);
		this.spawnYOffset = spawnYOffset;
		this.stage = Math.max(0, stage);
		this.spawnNearPlayer = spawnNearPlayer;
		this.spawnNearQuestGiver = spawnNearQuestGiver;
		this.spawnNearQuestTarget = spawnNearQuestTarget;
		this.spawnOnAccept = spawnOnAccept;
		this.spareEnabled = spareEnabled;
		this.glow = glow;
		// This name, the mount and ambush names, the choice labels, the return line and the
		// delivered line all default to an empty string, so their getters never return null.
		this.name = name == null ? "" : name;
		this.offerLine = offerLine;
		this.targetLine = targetLine;
		// List.copyOf gives an unmodifiable list and throws NullPointerException if any element is
		// null; a null argument becomes an empty list.
		this.dialogueSteps = dialogueSteps == null ? List.of() : List.copyOf(dialogueSteps);
		this.sparedLine = sparedLine;
		this.postSpareLine = postSpareLine;
		this.villagerSparedLine = villagerSparedLine;
		this.spareRewards = spareRewards == null ? List.of() : List.copyOf(spareRewards);
		this.deathDrops = deathDrops == null ? List.of() : List.copyOf(deathDrops);
		this.mercyOutcome = mercyOutcome;
		this.maxHealth = maxHealth;
		// Map.copyOf likewise rejects null keys or values and yields an unmodifiable map, so
		// getters can hand out these collections without copying them again.
		this.equipment = equipment == null ? Map.of() : Map.copyOf(equipment);
		this.statusEffects = statusEffects == null ? List.of() : List.copyOf(statusEffects);
		this.mountEntityId = mountEntityId;
		this.mountName = mountName == null ? "" : mountName;
		this.mountMaxHealth = mountMaxHealth;
		this.mountEquipment = mountEquipment == null ? Map.of() : Map.copyOf(mountEquipment);
		this.attackAmbushEntityId = attackAmbushEntityId;
		this.attackAmbushName = attackAmbushName == null ? "" : attackAmbushName;
		this.attackAmbushCount = Math.max(0, attackAmbushCount);
		this.attackAmbushMaxHealth = attackAmbushMaxHealth;
		this.attackAmbushEquipment = attackAmbushEquipment == null ? Map.of() : Map.copyOf(attackAmbushEquipment);
		this.attackAmbushes = attackAmbushes == null ? List.of() : List.copyOf(attackAmbushes);
		this.attackChoiceLabel = attackChoiceLabel == null ? "" : attackChoiceLabel;
		this.spareChoiceLabel = spareChoiceLabel == null ? "" : spareChoiceLabel;
		this.attackReturnLine = attackReturnLine == null ? "" : attackReturnLine;
		this.spareRewardsFromGiver = spareRewardsFromGiver;
		this.spareHandoff = spareHandoff;
		this.recruitCompanion = recruitCompanion;
		this.deliveryObjectiveIds = deliveryObjectiveIds == null ? List.of() : List.copyOf(deliveryObjectiveIds);
		this.deliveryChoiceLabel = deliveryChoiceLabel == null ? "" : deliveryChoiceLabel;
		this.deliveredLine = deliveredLine == null ? "" : deliveredLine;
		this.departAfterDelivery = departAfterDelivery;
	}

	public class_2960 getEntityId() {
		return entityId;
	}

	public class_2960 getStructureId() {
		return structureId;
	}

	public int getSearchRadius() {
		return searchRadius;
	}

	public int getMinStructureDistance() {
		return minStructureDistance;
	}

	public int getSpawnRadius() {
		return spawnRadius;
	}

	public int getSpawnMinRadius() {
		return spawnMinRadius;
	}

	public int getSpawnMaxRadius() {
		return spawnMaxRadius;
	}

	public int getSpawnYOffset() {
		return spawnYOffset;
	}

	public int getStage() {
		return stage;
	}

	public boolean shouldSpawnNearPlayer() {
		return spawnNearPlayer;
	}

	public boolean shouldSpawnNearQuestGiver() {
		return spawnNearQuestGiver;
	}

	public boolean shouldSpawnNearQuestTarget() {
		return spawnNearQuestTarget;
	}

	public boolean shouldSpawnOnAccept() {
		return spawnOnAccept;
	}

	public boolean isSpareEnabled() {
		return spareEnabled;
	}

	public boolean shouldGlow() {
		return glow;
	}

	public String getName() {
		return name;
	}

	public String getOfferLine() {
		// May return null, unlike name and the choice labels.
		return offerLine;
	}

	public String getTargetLine() {
		return targetLine;
	}

	public List<QuestDialogueStep> getDialogueSteps() {
		return dialogueSteps;
	}

	public String getSparedLine() {
		return sparedLine;
	}

	public String getPostSpareLine() {
		return postSpareLine;
	}

	public String getVillagerSparedLine() {
		return villagerSparedLine;
	}

	public List<QuestReward> getSpareRewards() {
		return spareRewards;
	}

	public List<QuestReward> getDeathDrops() {
		return deathDrops;
	}

	public QuestMercyOutcomeData getMercyOutcome() {
		return mercyOutcome;
	}

	public boolean hasMercyOutcome() {
		return mercyOutcome != null;
	}

	public double getMaxHealth() {
		return maxHealth;
	}

	/**
	 * Any value at or below 0, such as 0.0, means no custom health.
	 */
	public boolean hasCustomMaxHealth() {
		return maxHealth > 0.0;
	}

	public Map<String, QuestItemStackData> getEquipment() {
		return equipment;
	}

	public List<QuestStatusEffectData> getStatusEffects() {
		return statusEffects;
	}

	public class_2960 getMountEntityId() {
		return mountEntityId;
	}

	public String getMountName() {
		return mountName;
	}

	public double getMountMaxHealth() {
		return mountMaxHealth;
	}

	public Map<String, QuestItemStackData> getMountEquipment() {
		return mountEquipment;
	}

	/**
	 * Decided by the mount entity id alone; a name, health or equipment without an id does not
	 * count.
	 */
	public boolean hasMount() {
		return mountEntityId != null;
	}

	public class_2960 getAttackAmbushEntityId() {
		return attackAmbushEntityId;
	}

	public String getAttackAmbushName() {
		return attackAmbushName;
	}

	public int getAttackAmbushCount() {
		return attackAmbushCount;
	}

	public double getAttackAmbushMaxHealth() {
		return attackAmbushMaxHealth;
	}

	public Map<String, QuestItemStackData> getAttackAmbushEquipment() {
		return attackAmbushEquipment;
	}

	/**
	 * True for either form of ambush: a single-entity definition with an id and a count of at
	 * least 1, or a non-empty ambush list.
	 */
	public boolean hasAttackAmbush() {
		return (attackAmbushEntityId != null && attackAmbushCount > 0) || !attackAmbushes.isEmpty();
	}

	public List<QuestAmbushData> getAttackAmbushes() {
		// The explicit list wins whenever it has entries, and the single-entity fields are then
		// ignored.
		if (!attackAmbushes.isEmpty()) {
			return attackAmbushes;
		}
		// The count is already clamped to at least 0, so this rejects a zero count or a missing
		// id.
		if (attackAmbushEntityId == null || attackAmbushCount <= 0) {
			return List.of();
		}
		// Wraps the single-entity fields into one QuestAmbushData, passing null, an empty string,
		// -1.0 and an empty map as its last four arguments; a new list and object are built on
		// every call.
		return List.of(new QuestAmbushData(
				attackAmbushEntityId,
				attackAmbushName,
				attackAmbushCount,
				attackAmbushMaxHealth,
				attackAmbushEquipment,
				null,
				"",
				-1.0,
				Map.of()
		));
	}

	public String getAttackChoiceLabel() {
		return attackChoiceLabel;
	}

	public String getSpareChoiceLabel() {
		return spareChoiceLabel;
	}

	public String getAttackReturnLine() {
		return attackReturnLine;
	}

	public boolean shouldGiveSpareRewardsFromGiver() {
		return spareRewardsFromGiver;
	}

	public QuestSpareHandoffData getSpareHandoff() {
		// May be null, since the constructor stores it as given.
		return spareHandoff;
	}

	public boolean shouldRecruitCompanion() {
		return recruitCompanion;
	}

	public List<String> getDeliveryObjectiveIds() {
		return deliveryObjectiveIds;
	}

	public boolean hasDelivery() {
		// Depends on the objective list alone; the choice label and delivered line do not affect
		// it.
		return !deliveryObjectiveIds.isEmpty();
	}

	public String getDeliveryChoiceLabel() {
		return deliveryChoiceLabel;
	}

	public String getDeliveredLine() {
		return deliveredLine;
	}

	public boolean shouldDepartAfterDelivery() {
		return departAfterDelivery;
	}

	public boolean hasStructure() {
		// A null structure id, for example one passed to withStructure, makes this false.
		return structureId != null;
	}

	/**
	 * Returns a new instance with only spareEnabled changed; going back through the constructor
	 * gives the same values again, since its clamps and copies have already been applied.
	 */
	public QuestThreatTargetData withSpareEnabled(boolean replacementSpareEnabled) {
		return new QuestThreatTargetData(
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
				replacementSpareEnabled,
				glow,
				name,
				offerLine,
				targetLine,
			dialogueSteps,
				sparedLine,
				postSpareLine,
				villagerSparedLine,
				spareRewards,
				deathDrops,
				mercyOutcome,
				maxHealth,
				equipment,
				statusEffects,
				mountEntityId,
				mountName,
				mountMaxHealth,
				mountEquipment,
				attackAmbushEntityId,
				attackAmbushName,
				attackAmbushCount,
				attackAmbushMaxHealth,
				attackAmbushEquipment,
				attackAmbushes,
				attackChoiceLabel,
				spareChoiceLabel,
				attackReturnLine,
				spareRewardsFromGiver,
				spareHandoff,
				recruitCompanion,
				deliveryObjectiveIds,
				deliveryChoiceLabel,
				deliveredLine,
				departAfterDelivery
		);
	}

	/**
	 * Same rebuild as withSpareEnabled, but replaces the structure id, which may be null.
	 */
	public QuestThreatTargetData withStructure(class_2960 replacementStructureId) {
		return new QuestThreatTargetData(
				entityId,
				replacementStructureId,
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
				spareRewards,
				deathDrops,
				mercyOutcome,
				maxHealth,
				equipment,
				statusEffects,
				mountEntityId,
				mountName,
				mountMaxHealth,
				mountEquipment,
				attackAmbushEntityId,
				attackAmbushName,
				attackAmbushCount,
				attackAmbushMaxHealth,
				attackAmbushEquipment,
				attackAmbushes,
				attackChoiceLabel,
				spareChoiceLabel,
				attackReturnLine,
				spareRewardsFromGiver,
				spareHandoff,
				recruitCompanion,
				deliveryObjectiveIds,
				deliveryChoiceLabel,
				deliveredLine,
				departAfterDelivery
		);
	}
}
