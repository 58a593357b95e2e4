/*
 * Describes a group of mobs spawned around a structure: the search and spawn radii, then per-mob
 * entity ids, equipment, names, max health and status effects lined up by index, plus an elite
 * flag and a difficulty tier. The canonical constructor clamps the radii, copies the collections
 * and normalizes the difficulty. The shorter constructor fills the extras with empty lists, false
 * and "common". createThreatTargets expands the group into one QuestThreatTargetData per mob, and
 * toNbt and fromNbt convert the group to and from a Mobs list of per-mob compounds.
 */
package net.norsario.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.norsario.quest.QuestItemStackData;
import net.norsario.quest.QuestStatusEffectData;
import net.norsario.quest.QuestThreatTargetData;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;

public record QuestBoardSpawnGroupData(
		class_2960 structureId,
		int searchRadius,
		int minStructureDistance,
		int spawnMinRadius,
		int spawnMaxRadius,
		List<class_2960> entityIds,
		List<Map<String, QuestItemStackData>> equipment,
		boolean eliteContract,
		List<String> names,
		List<Double> maxHealth,
		List<List<QuestStatusEffectData>> statusEffects,
		String difficulty
) {
	public QuestBoardSpawnGroupData(
			class_2960 structureId,
			int searchRadius,
			int minStructureDistance,
			int spawnMinRadius,
			int spawnMaxRadius,
			List<class_2960> entityIds,
			List<Map<String, QuestItemStackData>> equipment
	) {
		this(structureId, searchRadius, minStructureDistance, spawnMinRadius, spawnMaxRadius,
				entityIds, equipment, false, List.of(), List.of(), List.of(), "common");
	}

	public QuestBoardSpawnGroupData {
		searchRadius = Math.max(1, searchRadius);
		minStructureDistance = Math.max(0, minStructureDistance);
		spawnMinRadius = Math.max(0, spawnMinRadius);
		// spawnMinRadius is clamped first so that max cannot fall below it. For example, min 8 and
		// max 4 both end as 8.
		spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius);
		// A null collection becomes empty. List.copyOf and Map.copyOf reject null elements, keys
		// and values, and they return unmodifiable copies.
		entityIds = entityIds == null ? List.of() : List.copyOf(entityIds);
		equipment = equipment == null ? List.of() : equipment.stream().map(Map::copyOf).toList();
		names = names == null ? List.of() : List.copyOf(names);
		maxHealth = maxHealth == null ? List.of() : List.copyOf(maxHealth);
		statusEffects = statusEffects == null ? List.of() : statusEffects.stream().map(List::copyOf).toList();
		difficulty = normalizeDifficulty(difficulty);
	}

	/**
	 * Each tier above common adds one star. For example, "deadly" gives "★★★", and "common" gives
	 * a single star.
	 */
	public String difficultyStars() {
		int count = switch (difficulty) {
			case "dangerous" -> 2;
			case "deadly" -> 3;
			case "nightmare" -> 4;
			case "legendary" -> 5;
			default -> 1;
		};
		return "★".repeat(count);
	}

	private static String normalizeDifficulty(String value) {
		// Matching ignores case, so "Deadly" is stored as "deadly". Null and unknown tiers become
		// "common".
		return switch (value == null ? "" : value.toLowerCase(Locale.ROOT)) {
			case "dangerous", "deadly", "nightmare", "legendary" -> value.toLowerCase(Locale.ROOT);
			default -> "common";
		};
	}

	/**
	 * Mob i takes the i-th entry of each per-mob list. Past the end of a list it falls back to the
	 * entityId argument, no equipment, an empty name, -1 health and no effects. For example, with
	 * two entityIds and amount 3, the third target uses entityId.
	 */
	public List<QuestThreatTargetData> createThreatTargets(class_2960 entityId, int amount) {
		List<QuestThreatTargetData> targets = new ArrayList<>();
		for (int i = 0; i < amount; i++) {
			class_2960 targetEntityId = i < entityIds.size() ? entityIds.get(i) : entityId;
			// A null entityId argument skips the fallback mobs, so the result can be shorter than
			// amount. An amount of zero or less gives an empty list.
			if (targetEntityId == null) continue;
			Map<String, QuestItemStackData> mobEquipment = i < equipment.size() ? equipment.get(i) : Map.of();
			String name = i < names.size() ? names.get(i) : "";
			double health = i < maxHealth.size() ? maxHealth.get(i) : -1.0D;
			List<QuestStatusEffectData> effects = i < statusEffects.size() ? statusEffects.get(i) : List.of();
			// The arguments are positional. spawnMaxRadius is passed both before and after
			// spawnMinRadius, and the vertical offset comes from flyingEntitySpawnYOffset.
			targets.add(new QuestThreatTargetData(targetEntityId, structureId, searchRadius,
					minStructureDistance, spawnMaxRadius, spawnMinRadius, spawnMaxRadius,
					flyingEntitySpawnYOffset(targetEntityId), 0, false, false, false, true, false,
					true, name, "", "", List.of(), "", "", "", List.of(), List.of(), null,
					health, mobEquipment, effects, null, "", -1.0D, Map.of(), null, "", 0,
					-1.0D, Map.of(), List.of(), "", "", "", false, null, false, List.of(), "", "", false));
		}
		return List.copyOf(targets);
	}

	/**
	 * Ghasts get an offset of 8 and phantoms 5. Every other entity gets 0.
	 */
	private static int flyingEntitySpawnYOffset(class_2960 entityId) {
		if (class_2960.method_60655("minecraft", "ghast").equals(entityId)) return 8;
		if (class_2960.method_60655("minecraft", "phantom").equals(entityId)) return 5;
		return 0;
	}

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		// A null structureId is left out here, and fromNbt then returns null for the whole group.
		if (structureId != null) nbt.method_10582("StructureId", structureId.toString());
		nbt.method_10569("SearchRadius", searchRadius);
		nbt.method_10569("MinStructureDistance", minStructureDistance);
		nbt.method_10569("SpawnMinRadius", spawnMinRadius);
		nbt.method_10569("SpawnMaxRadius", spawnMaxRadius);
		nbt.method_10556("EliteContract", eliteContract);
		nbt.method_10582("Difficulty", difficulty);
		class_2499 mobsNbt = new class_2499();
		// One compound is written per index up to the longer of entityIds and equipment. Names,
		// health or effects past that count are not written. For example, two ids and three
		// equipment maps give three compounds, and the third has no EntityId.
		int mobCount = Math.max(entityIds.size(), equipment.size());
		for (int mobIndex = 0; mobIndex < mobCount; mobIndex++) {
			Map<String, QuestItemStackData> mobEquipment = mobIndex < equipment.size() ? equipment.get(mobIndex) : Map.of();
			class_2487 mobNbt = new class_2487();
			if (mobIndex < entityIds.size() && entityIds.get(mobIndex) != null) {
				mobNbt.method_10582("EntityId", entityIds.get(mobIndex).toString());
			}
			if (mobIndex < names.size()) mobNbt.method_10582("Name", names.get(mobIndex));
			if (mobIndex < maxHealth.size()) mobNbt.method_10549("MaxHealth", maxHealth.get(mobIndex));
			class_2499 effectsNbt = new class_2499();
			if (mobIndex < statusEffects.size()) {
				for (QuestStatusEffectData effect : statusEffects.get(mobIndex)) {
					class_2487 effectNbt = new class_2487();
					effectNbt.method_10582("Id", effect.effectId().toString());
					effectNbt.method_10569("Duration", effect.duration());
					effectNbt.method_10569("Amplifier", effect.amplifier());
					effectNbt.method_10556("Ambient", effect.ambient());
					effectNbt.method_10556("ShowParticles", effect.showParticles());
					effectNbt.method_10556("ShowIcon", effect.showIcon());
					effectsNbt.add(effectNbt);
				}
			}
			// Effects and Equipment lists are written even when empty, which keeps the shape
			// fromNbt reads the same for every mob.
			mobNbt.method_10566("Effects", effectsNbt);
			class_2499 equipmentNbt = new class_2499();
			for (Map.Entry<String, QuestItemStackData> entry : mobEquipment.entrySet()) {
				QuestItemStackData stack = entry.getValue();
				// A null stack, or a stack without an item id, is not saved.
				if (stack == null || stack.getItemId() == null) continue;
				class_2487 itemNbt = new class_2487();
				itemNbt.method_10582("Slot", entry.getKey());
				itemNbt.method_10582("ItemId", stack.getItemId().toString());
				itemNbt.method_10569("Count", stack.getCount());
				class_2499 enchantmentsNbt = new class_2499();
				for (Map.Entry<class_2960, Integer> enchantment : stack.getEnchantments().entrySet()) {
					class_2487 enchantmentNbt = new class_2487();
					enchantmentNbt.method_10582("Id", enchantment.getKey().toString());
					enchantmentNbt.method_10569("Level", enchantment.getValue());
					enchantmentsNbt.add(enchantmentNbt);
				}
				itemNbt.method_10566("Enchantments", enchantmentsNbt);
				equipmentNbt.add(itemNbt);
			}
			mobNbt.method_10566("Equipment", equipmentNbt);
			mobsNbt.add(mobNbt);
		}
		nbt.method_10566("Mobs", mobsNbt);
		return nbt;
	}

	public static QuestBoardSpawnGroupData fromNbt(class_2487 nbt) {
		class_2960 structureId = class_2960.method_12829(nbt.method_10558("StructureId"));
		if (structureId == null) return null;
		List<Map<String, QuestItemStackData>> equipment = new ArrayList<>();
		List<class_2960> entityIds = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<Double> maxHealth = new ArrayList<>();
		List<List<QuestStatusEffectData>> statusEffects = new ArrayList<>();
		class_2499 mobsNbt = nbt.method_10554("Mobs", 10);
		for (int mobIndex = 0; mobIndex < mobsNbt.size(); mobIndex++) {
			class_2487 mobNbt = mobsNbt.method_10602(mobIndex);
			class_2960 entityId = class_2960.method_12829(mobNbt.method_10558("EntityId"));
			// An unparsable EntityId adds nothing here. Names, health, effects and equipment still
			// gain one entry per mob, so those lists can run longer than entityIds.
			if (entityId != null) entityIds.add(entityId);
			names.add(mobNbt.method_10558("Name"));
			// -1 marks missing health, the same value createThreatTargets uses as its fallback.
			maxHealth.add(mobNbt.method_10545("MaxHealth") ? mobNbt.method_10574("MaxHealth") : -1.0D);
			List<QuestStatusEffectData> mobEffects = new ArrayList<>();
			class_2499 effectsNbt = mobNbt.method_10554("Effects", 10);
			for (int effectIndex = 0; effectIndex < effectsNbt.size(); effectIndex++) {
				class_2487 effectNbt = effectsNbt.method_10602(effectIndex);
				class_2960 effectId = class_2960.method_12829(effectNbt.method_10558("Id"));
				if (effectId != null) mobEffects.add(new QuestStatusEffectData(effectId, effectNbt.method_10550("Duration"),
						effectNbt.method_10550("Amplifier"), effectNbt.method_10577("Ambient"),
						effectNbt.method_10577("ShowParticles"), effectNbt.method_10577("ShowIcon")));
			}
			statusEffects.add(List.copyOf(mobEffects));
			Map<String, QuestItemStackData> mobEquipment = new LinkedHashMap<>();
			class_2499 equipmentNbt = mobNbt.method_10554("Equipment", 10);
			for (int itemIndex = 0; itemIndex < equipmentNbt.size(); itemIndex++) {
				class_2487 itemNbt = equipmentNbt.method_10602(itemIndex);
				class_2960 itemId = class_2960.method_12829(itemNbt.method_10558("ItemId"));
				String slot = itemNbt.method_10558("Slot");
				// Items with an unparsable id or a blank slot are skipped. A repeated slot
				// overwrites the earlier item.
				if (itemId == null || slot.isBlank()) continue;
				Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
				class_2499 enchantmentsNbt = itemNbt.method_10554("Enchantments", 10);
				for (int enchantmentIndex = 0; enchantmentIndex < enchantmentsNbt.size(); enchantmentIndex++) {
					class_2487 enchantmentNbt = enchantmentsNbt.method_10602(enchantmentIndex);
					class_2960 enchantmentId = class_2960.method_12829(enchantmentNbt.method_10558("Id"));
					// Levels and counts below 1 are raised to 1.
					if (enchantmentId != null) enchantments.put(enchantmentId, Math.max(1, enchantmentNbt.method_10550("Level")));
				}
				mobEquipment.put(slot, new QuestItemStackData(itemId, Math.max(1, itemNbt.method_10550("Count")), enchantments));
			}
			// The iteration order of Map.copyOf is unspecified, so the LinkedHashMap's read order
			// is not kept.
			equipment.add(Map.copyOf(mobEquipment));
		}
		// The values still pass through the canonical constructor's clamps. Difficulty defaults to
		// "common" when the key is absent.
		return new QuestBoardSpawnGroupData(structureId, nbt.method_10550("SearchRadius"),
				nbt.method_10550("MinStructureDistance"), nbt.method_10550("SpawnMinRadius"),
				nbt.method_10550("SpawnMaxRadius"), entityIds, equipment, nbt.method_10577("EliteContract"),
				names, maxHealth, statusEffects,
				nbt.method_10545("Difficulty") ? nbt.method_10558("Difficulty") : "common");
	}
}
