/*
 * Describes a quest-board contract as a record of quest id, target entity id, amount, rewards and
 * five optional payloads, and converts it into a QuestDefinition or an NBT compound and back.
 * toQuestDefinition picks one builder by a fixed precedence: escort, then incursion, protection,
 * delivery, and finally a plain or group kill contract. A contract carrying several payloads is
 * therefore shaped only by the first one present. toNbt writes every non-null payload under its
 * own key, and fromNbt reads each back through that payload's own fromNbt. Every constructor path
 * ends in the compact constructor, which normalises amount and rewards.
 */
package net.norsario.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestItemStackData;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestThreatTargetData;
import net.norsario.quest.QuestTranslations;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;

public record QuestBoardContract(class_2960 questId,
								 class_2960 entityId,
								 int amount,
								 List<QuestReward> rewards,
								 QuestBoardSpawnGroupData spawnGroup,
								 QuestBoardDeliveryData delivery,
								 QuestBoardProtectionData protection,
								 QuestBoardIncursionData incursion,
								 QuestBoardEscortData escort) {
	/**
	 * The shorter constructors pass null for each payload they leave out, so the compact
	 * constructor's clamping still runs for them.
	 */
	public QuestBoardContract(class_2960 questId, class_2960 entityId, int amount, List<QuestReward> rewards) {
		this(questId, entityId, amount, rewards, null, null, null, null, null);
	}

	public QuestBoardContract(class_2960 questId, class_2960 entityId, int amount, List<QuestReward> rewards, QuestBoardSpawnGroupData spawnGroup) {
		this(questId, entityId, amount, rewards, spawnGroup, null, null, null, null);
	}

	public QuestBoardContract(class_2960 questId, class_2960 entityId, int amount, List<QuestReward> rewards, QuestBoardSpawnGroupData spawnGroup, QuestBoardDeliveryData delivery) {
		this(questId, entityId, amount, rewards, spawnGroup, delivery, null, null, null);
	}

	public QuestBoardContract(class_2960 questId, class_2960 entityId, int amount, List<QuestReward> rewards, QuestBoardSpawnGroupData spawnGroup, QuestBoardDeliveryData delivery, QuestBoardProtectionData protection) {
		this(questId, entityId, amount, rewards, spawnGroup, delivery, protection, null, null);
	}

	public QuestBoardContract(class_2960 questId, class_2960 entityId, int amount, List<QuestReward> rewards, QuestBoardSpawnGroupData spawnGroup, QuestBoardDeliveryData delivery, QuestBoardProtectionData protection, QuestBoardIncursionData incursion) {
		this(questId, entityId, amount, rewards, spawnGroup, delivery, protection, incursion, null);
	}

	/**
	 * An amount of 0 or below becomes 1. Rewards become an unmodifiable copy, with null read as an
	 * empty list, so later changes to the caller's list do not reach the contract.
	 */
	public QuestBoardContract {
		amount = Math.max(1, amount);
		rewards = rewards == null ? List.of() : List.copyOf(rewards);
	}

	/**
	 * The elite and hunt-group checks need a spawn group and split on its eliteContract flag, so
	 * at most one of them is true. Without a spawn group both are false.
	 */
	public boolean isEliteContract() {
		return this.spawnGroup != null && this.spawnGroup.eliteContract();
	}

	public boolean isHuntGroupContract() {
		return this.spawnGroup != null && !this.spawnGroup.eliteContract();
	}

	public boolean isIncursionContract() {
		return this.incursion != null;
	}

	public boolean isEscortContract() { return this.escort != null; }

	/**
	 * The payload checks run in a fixed order, so an escort wins over everything else. The kill
	 * branch below is reached only when escort, incursion, protection and delivery are all null.
	 */
	public QuestDefinition toQuestDefinition() {
		if (this.escort != null) {
			return this.toEscortQuestDefinition();
		}
		if (this.incursion != null) {
			return this.toIncursionQuestDefinition();
		}
		if (this.protection != null) {
			return this.toProtectionQuestDefinition();
		}
		if (this.delivery != null) {
			return this.toDeliveryQuestDefinition();
		}
		// The display name is the string from method_12832 with underscores turned into spaces,
		// e.g. iron_golem gives iron golem.
		String mobName = this.entityId.method_12832().replace('_', ' ');
		// Counts each spawn-group id once per occurrence, keeping first-seen order and skipping
		// null ids. For example, ids [zombie, zombie, skeleton] give {zombie=2, skeleton=1}.
		Map<class_2960, Integer> entityCounts = new LinkedHashMap<>();
		if (this.spawnGroup != null) {
			for (class_2960 targetEntityId : this.spawnGroup.entityIds()) {
				if (targetEntityId != null) {
					entityCounts.merge(targetEntityId, 1, Integer::sum);
				}
			}
		}
		// This fallback applies with no spawn group, or when the group lists no non-null ids: the
		// contract's own entity and amount form the single objective. Otherwise the per-entity
		// counts come from the group, not from amount.
		if (entityCounts.isEmpty()) {
			entityCounts.put(this.entityId, this.amount);
		}
		List<QuestObjective> objectives = new ArrayList<>();
		for (Map.Entry<class_2960, Integer> entry : entityCounts.entrySet()) {
			objectives.add(new QuestObjective("kill_entity", entry.getKey(), entry.getValue()));
		}
		// The primary objective is the first in the map's insertion order. The list is never empty
		// because the map always holds at least one entry by this point.
		QuestObjective objective = objectives.get(0);
		// Threat targets come only from the spawn group, built from the contract's entity id and
		// amount. The first one becomes the primary target, and null is passed when there are
		// none.
		List<QuestThreatTargetData> threatTargets = this.spawnGroup == null
				? List.of()
				: this.spawnGroup.createThreatTargets(this.entityId, this.amount);
		// This is the title form of the group: each distinct id is pluralised with a plain s and
		// joined with and, e.g. zombies and skeletons.
		String groupName = entityCounts.keySet().stream()
				.map(id -> id.method_12832().replace('_', ' ') + "s")
				.collect(Collectors.joining(" and "));
		// This is the description form with counts, adding s only when a count is not 1. For
		// example, {zombie=2, skeleton=1} gives 2 zombies and 1 skeleton.
		String groupComposition = entityCounts.entrySet().stream()
				.map(entry -> entry.getValue() + " " + entry.getKey().method_12832().replace('_', ' ') + (entry.getValue() == 1 ? "" : "s"))
				.collect(Collectors.joining(" and "));
		// These are the non-blank group names, de-duplicated and kept in order. When any exist,
		// they are joined with & and used in the title in place of groupName.
		List<String> targetNames = this.spawnGroup == null
				? List.of()
				: this.spawnGroup.names().stream().filter(name -> name != null && !name.isBlank()).distinct().toList();
		String namedGroupDisplay = String.join(" & ", targetNames);
		// When names are present, the composition text switches from ids to names and prefixes a
		// count only for repeated names. For example, names [Brute, Brute, Shaman] give 2 Brute
		// and Shaman.
		if (this.spawnGroup != null && !targetNames.isEmpty()) {
			Map<String, Integer> namedCounts = new LinkedHashMap<>();
			for (String name : this.spawnGroup.names()) {
				if (name != null && !name.isBlank()) {
					namedCounts.merge(name, 1, Integer::sum);
				}
			}
			groupComposition = namedCounts.entrySet().stream()
					.map(entry -> entry.getValue() > 1 ? entry.getValue() + " " + entry.getKey() : entry.getKey())
					.collect(Collectors.joining(" and "));
		}
		// The structure name is empty when there is no spawn group or the group has no structure
		// id.
		String structureName = this.spawnGroup == null || this.spawnGroup.structureId() == null
				? ""
				: this.spawnGroup.structureId().method_12832().replace('_', ' ');
		// The spawn group's difficultyStars value is wrapped in brackets and appended to group
		// titles, so 3 gives [3]. Plain hunting contracts get no suffix.
		String difficultySuffix = this.spawnGroup == null ? "" : " [" + this.spawnGroup.difficultyStars() + "]";
		// Title and summary take three shapes: Hunting Contract when there is no spawn group,
		// otherwise Elite Contract or Threat Report by the eliteContract flag. All remaining slots
		// are empty lists, empty strings, false or null, and the contract's rewards go last.
		return new QuestDefinition(
				this.questId,
				this.spawnGroup == null ? "Hunting Contract: " + mobName : this.spawnGroup.eliteContract() ? "Elite Contract: " + (namedGroupDisplay.isBlank() ? groupName : namedGroupDisplay) + difficultySuffix : "Threat Report: " + (namedGroupDisplay.isBlank() ? groupName : namedGroupDisplay) + difficultySuffix,
				this.spawnGroup == null
						? "Eliminate " + this.amount + " " + mobName + (this.amount == 1 ? "" : "s") + " threatening the village."
						: this.spawnGroup.eliteContract()
						? "Elite targets were reported at a nearby " + structureName + ": " + groupComposition + ". Eliminate them."
						: "A group of " + groupComposition + " was reported at a nearby " + structureName + ". Eliminate them.",
				objective,
				List.copyOf(objectives),
				threatTargets.isEmpty() ? null : threatTargets.get(0),
				threatTargets,
				false,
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
				false,
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				List.of(),
				this.rewards);
	}

	/**
	 * The objective targets a villager bound for the escort's structure, using its search radius
	 * and completion range with an amount of 1. A villagerName starting with quest_board. is used
	 * as a key prefix, giving the title and summary as that name plus .contract_title and
	 * .contract_summary. The literal text, built from QuestTranslations.fallbackString, is used
	 * only otherwise.
	 */
	private QuestDefinition toEscortQuestDefinition() {
		String structureName = this.escort.structureId().method_12832().replace('_', ' ');
		boolean translatedName = this.escort.villagerName().startsWith("quest_board.");
		String displayName = QuestTranslations.fallbackString(this.escort.villagerName());
		QuestObjective objective = new QuestObjective("escort_villager", "escort_entity",
				class_2960.method_60655("minecraft", "villager"), null, null, null,
				this.escort.structureId(), 1, this.escort.searchRadius(), this.escort.completionRange(),
				true, false, true, false, false, false, 0, "", "", "", "", false, null, null, null, null, List.of());
		return new QuestDefinition(
				this.questId,
				translatedName ? this.escort.villagerName() + ".contract_title" : "Escort Contract: " + displayName,
				translatedName ? this.escort.villagerName() + ".contract_summary" : "Escort " + displayName + " safely to a nearby " + structureName + ".",
				objective, List.of(objective), null, List.of(), false, List.of(), List.of(), List.of(), List.of(),
				"", "", "", "", null, null, null, false, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
				List.of(), List.of(), this.rewards);
	}

	/**
	 * A protection type of exactly lighting builds a place_block objective with targetId as the
	 * block; any other type builds a bring_entity objective with targetId as the entity. A
	 * positive minStructureDistance switches the wording to a nearby village but does not change
	 * the objective's own structure, radius or range. The golem title and summary are fixed text
	 * and do not read targetId.
	 */
	private QuestDefinition toProtectionQuestDefinition() {
		boolean lighting = "lighting".equals(this.protection.type());
		boolean neighboringVillage = this.protection.minStructureDistance() > 0;
		String targetName = this.protection.targetId().method_12832().replace('_', ' ');
		QuestObjective objective = new QuestObjective(lighting ? "place_village_lights" : "raise_village_golems", lighting ? "place_block" : "bring_entity", lighting ? null : this.protection.targetId(), lighting ? this.protection.targetId() : null, null, null, this.protection.structureId(), this.amount, this.protection.searchRadius(), this.protection.completionRange(), true, false, true, false, false, false, 0, "", "", "", "", false, null, null, null, null, List.of());
		return new QuestDefinition(this.questId,
				lighting ? neighboringVillage ? "Village Protection: Light a Nearby Village" : "Village Protection: Light This Village" : neighboringVillage ? "Village Protection: Create Golems for a Nearby Village" : "Village Protection: Create Golems for This Village",
				lighting ? "Place " + this.amount + " " + targetName + "s around " + (neighboringVillage ? "the nearby village." : "this village.") : "Create " + this.amount + " iron golem" + (this.amount == 1 ? "" : "s") + " to protect " + (neighboringVillage ? "the nearby village." : "this village."),
				objective, List.of(objective), null, List.of(),
				false, List.of(), List.of(), List.of(), List.of(), "", "", "", "",
				null, null, null, false, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), this.rewards);
	}

	/**
	 * Builds a collect_item objective for amount items of itemId, using a shorter QuestObjective
	 * parameter list than the other builders. The villager from createRecipient is passed both as
	 * the primary target and as the only entry of the target list.
	 */
	private QuestDefinition toDeliveryQuestDefinition() {
		String itemName = this.delivery.itemId().method_12832().replace('_', ' ');
		String structureName = this.delivery.structureId().method_12832().replace('_', ' ');
		QuestObjective objective = new QuestObjective("deliver_items", "collect_item", null, null, this.delivery.itemId(), null, null, this.amount, 0, 0, true, false, false, 0, "", "", "", "", false, List.of());
		QuestThreatTargetData recipient = this.delivery.createRecipient();
		return new QuestDefinition(this.questId,
				"Delivery Contract: " + itemName,
				"Deliver " + this.amount + " " + itemName + (this.amount == 1 ? "" : "s") + " to " + this.delivery.recipientName() + " in a nearby " + structureName + ".",
				objective, List.of(objective), recipient, List.of(recipient),
				false, List.of(), List.of(), List.of(), List.of(), "", "", "", "",
				null, null, null, false, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), this.rewards);
	}

	/**
	 * An incursion carries two objectives in order: first kill amount guards of entityId, then
	 * break a spawner block tied to entityId near the guards' structure. The spawner objective
	 * receives 24 where other builders pass a completion range. It also receives the incursion's
	 * block patch and only the first map of the guards' equipment list, or an empty map when that
	 * list is empty. A missing structure id is shown as reported site, and killGuards is the
	 * primary objective.
	 */
	private QuestDefinition toIncursionQuestDefinition() {
		QuestBoardSpawnGroupData guards = this.incursion.guards();
		String mobName = this.entityId.method_12832().replace('_', ' ');
		String structureName = guards.structureId() == null ? "reported site" : guards.structureId().method_12832().replace('_', ' ');
		List<QuestThreatTargetData> threatTargets = guards.createThreatTargets(this.entityId, this.amount);
		QuestObjective killGuards = new QuestObjective("kill_incursion_guards", "kill_entity", this.entityId,
				null, null, null, null, this.amount, 0, 0, true, false, true, false, false, false, 0, "", "", "", "", false, null, null, null, null, List.of());
		Map<String, QuestItemStackData> spawnerEquipment = guards.equipment().isEmpty()
				? Map.of()
				: guards.equipment().get(0);
		QuestObjective breakSpawner = new QuestObjective("destroy_incursion_spawner", "break_block",
				null, class_2960.method_60655("minecraft", "spawner"), null, this.entityId,
				guards.structureId(), 1, guards.searchRadius(), 24, true, false, true, true, false, false, 0, "", "", "", "", false, null, this.incursion.blockPatch(), null, spawnerEquipment, List.of());
		return new QuestDefinition(this.questId,
				"Blight Incursion: " + this.incursion.theme() + " [" + guards.difficultyStars() + "]",
				"A corrupted " + mobName + " spawner has taken root in a nearby " + structureName + ". Kill its " + this.amount + " guard" + (this.amount == 1 ? "" : "s") + " and destroy the spawner.",
				killGuards, List.of(killGuards, breakSpawner),
				threatTargets.isEmpty() ? null : threatTargets.get(0), threatTargets,
				false, List.of(), List.of(), List.of(), List.of(), "", "", "", "",
				null, null, null, false, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), this.rewards);
	}

	/**
	 * Ids are written as strings, and each payload is written only when non-null, so fromNbt can
	 * tell an absent payload by its missing key. Each reward stores Type; xp rewards add Amount,
	 * and item rewards add ItemId, Count and an Enchantments list of Id/Level pairs. An item
	 * reward with a null item id keeps only its Type.
	 */
	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("QuestId", this.questId.toString());
		nbt.method_10582("EntityId", this.entityId.toString());
		nbt.method_10569("Amount", this.amount);
		if (this.spawnGroup != null) {
			nbt.method_10566("SpawnGroup", this.spawnGroup.toNbt());
		}
		if (this.delivery != null) {
			nbt.method_10566("Delivery", this.delivery.toNbt());
		}
		if (this.protection != null) {
			nbt.method_10566("Protection", this.protection.toNbt());
		}
		if (this.incursion != null) {
			nbt.method_10566("Incursion", this.incursion.toNbt());
		}
		if (this.escort != null) {
			nbt.method_10566("Escort", this.escort.toNbt());
		}
		class_2499 rewardList = new class_2499();
		for (QuestReward reward : this.rewards) {
			class_2487 rewardNbt = new class_2487();
			rewardNbt.method_10582("Type", reward.getType());
			if (reward.isXp()) {
				rewardNbt.method_10569("Amount", reward.getAmount());
			} else if (reward.isItem() && reward.getItemId() != null) {
				rewardNbt.method_10582("ItemId", reward.getItemId().toString());
				rewardNbt.method_10569("Count", reward.getCount());
				class_2499 enchantmentList = new class_2499();
				for (Map.Entry<class_2960, Integer> enchantment : reward.getItemStackData().getEnchantments().entrySet()) {
					class_2487 enchantmentNbt = new class_2487();
					enchantmentNbt.method_10582("Id", enchantment.getKey().toString());
					enchantmentNbt.method_10569("Level", enchantment.getValue());
					enchantmentList.add(enchantmentNbt);
				}
				rewardNbt.method_10566("Enchantments", enchantmentList);
			}
			rewardList.add(rewardNbt);
		}
		nbt.method_10566("Rewards", rewardList);
		return nbt;
	}

	/**
	 * Returns null when either id fails to parse, so callers must skip null results. Only entries
	 * whose Type is xp or item are rebuilt. Reward amounts, counts and enchantment levels below 1
	 * are raised to 1, and enchantments whose ids do not parse are dropped.
	 */
	public static QuestBoardContract fromNbt(class_2487 nbt) {
		class_2960 questId = class_2960.method_12829(nbt.method_10558("QuestId"));
		class_2960 entityId = class_2960.method_12829(nbt.method_10558("EntityId"));
		if (questId == null || entityId == null) {
			return null;
		}
		List<QuestReward> rewards = new ArrayList<>();
		class_2499 rewardList = nbt.method_10554("Rewards", 10);
		for (int i = 0; i < rewardList.size(); i++) {
			class_2487 rewardNbt = rewardList.method_10602(i);
			if ("xp".equals(rewardNbt.method_10558("Type"))) {
				rewards.add(QuestReward.xp(Math.max(1, rewardNbt.method_10550("Amount"))));
			} else if ("item".equals(rewardNbt.method_10558("Type"))) {
				class_2960 itemId = class_2960.method_12829(rewardNbt.method_10558("ItemId"));
				if (itemId != null) {
					Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
					class_2499 enchantmentList = rewardNbt.method_10554("Enchantments", 10);
					for (int enchantmentIndex = 0; enchantmentIndex < enchantmentList.size(); enchantmentIndex++) {
						class_2487 enchantmentNbt = enchantmentList.method_10602(enchantmentIndex);
						class_2960 enchantmentId = class_2960.method_12829(enchantmentNbt.method_10558("Id"));
						if (enchantmentId != null) {
							enchantments.put(enchantmentId, Math.max(1, enchantmentNbt.method_10550("Level")));
						}
					}
					rewards.add(QuestReward.item(new QuestItemStackData(itemId, Math.max(1, rewardNbt.method_10550("Count")), enchantments)));
				}
			}
		}
		// A payload is read only when method_10573 accepts its key. If that payload's fromNbt
		// returns null, the field stays null, so toQuestDefinition falls through to the next
		// builder in its order.
		QuestBoardSpawnGroupData spawnGroup = nbt.method_10573("SpawnGroup", 10) ? QuestBoardSpawnGroupData.fromNbt(nbt.method_10562("SpawnGroup")) : null;
		QuestBoardDeliveryData delivery = nbt.method_10573("Delivery", 10) ? QuestBoardDeliveryData.fromNbt(nbt.method_10562("Delivery")) : null;
		QuestBoardProtectionData protection = nbt.method_10573("Protection", 10) ? QuestBoardProtectionData.fromNbt(nbt.method_10562("Protection")) : null;
		QuestBoardIncursionData incursion = nbt.method_10573("Incursion", 10) ? QuestBoardIncursionData.fromNbt(nbt.method_10562("Incursion")) : null;
		QuestBoardEscortData escort = nbt.method_10573("Escort", 10) ? QuestBoardEscortData.fromNbt(nbt.method_10562("Escort")) : null;
		// The amount goes through the compact constructor, so a stored value below 1 becomes 1.
		return new QuestBoardContract(questId, entityId, nbt.method_10550("Amount"), rewards, spawnGroup, delivery, protection, incursion, escort);
	}
}
