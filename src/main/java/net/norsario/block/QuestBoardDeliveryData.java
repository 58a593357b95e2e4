/*
 * Carries what a delivery contract needs: the item, the destination structure, search and spawn
 * radii, and the recipient's name, all clamped to usable values on construction. createRecipient
 * turns this data into the villager target that the delivery quest uses. toNbt and fromNbt store
 * and restore the same fields under fixed keys.
 */
package net.norsario.block;

import java.util.List;
import java.util.Map;

import net.norsario.quest.QuestThreatTargetData;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

public record QuestBoardDeliveryData(class_2960 itemId, class_2960 structureId,
									 int searchRadius, int minStructureDistance,
									 int spawnMinRadius, int spawnMaxRadius,
									 String recipientName) {
	/**
	 * searchRadius is at least 1, the distance and minimum radius are at least 0, and the maximum
	 * never falls below the minimum, so min 8 with max 4 gives max 8. A null or blank name becomes
	 * Village Quartermaster.
	 */
	public QuestBoardDeliveryData {
		searchRadius = Math.max(1, searchRadius);
		minStructureDistance = Math.max(0, minStructureDistance);
		spawnMinRadius = Math.max(0, spawnMinRadius);
		spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius);
		recipientName = recipientName == null || recipientName.isBlank() ? "Village Quartermaster" : recipientName;
	}

	/**
	 * Builds a villager target at the contract's structure. spawnMaxRadius is passed twice: once
	 * right after minStructureDistance and again after spawnMinRadius. The list holding
	 * deliver_items names the same objective id that toDeliveryQuestDefinition gives its
	 * objective.
	 */
	public QuestThreatTargetData createRecipient() {
		return new QuestThreatTargetData(
				class_2960.method_60655("minecraft", "villager"),
				this.structureId,
				this.searchRadius,
				this.minStructureDistance,
				this.spawnMaxRadius,
				this.spawnMinRadius,
				this.spawnMaxRadius,
				0,
				0,
				false,
				false,
				false,
				true,
				false,
				false,
				this.recipientName,
				"",
				"Hello. Do you have the supplies from the contract?",
				List.of(),
				"",
				"",
				"",
				List.of(),
				List.of(),
				null,
				-1.0D,
				Map.of(),
				List.of(),
				null,
				"",
				-1.0D,
				Map.of(),
				null,
				"",
				0,
				-1.0D,
				Map.of(),
				List.of(),
				"",
				"",
				"",
				false,
				null,
				false,
				List.of("deliver_items"),
				"Deliver the supplies",
				"Excellent. These supplies arrived just in time.",
				false);
	}

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("ItemId", this.itemId.toString());
		nbt.method_10582("StructureId", this.structureId.toString());
		nbt.method_10569("SearchRadius", this.searchRadius);
		nbt.method_10569("MinStructureDistance", this.minStructureDistance);
		nbt.method_10569("SpawnMinRadius", this.spawnMinRadius);
		nbt.method_10569("SpawnMaxRadius", this.spawnMaxRadius);
		nbt.method_10582("RecipientName", this.recipientName);
		return nbt;
	}

	/**
	 * Returns null when either id fails to parse. The numeric fields and the name then pass
	 * through the compact constructor's clamps and defaults.
	 */
	public static QuestBoardDeliveryData fromNbt(class_2487 nbt) {
		class_2960 itemId = class_2960.method_12829(nbt.method_10558("ItemId"));
		class_2960 structureId = class_2960.method_12829(nbt.method_10558("StructureId"));
		if (itemId == null || structureId == null) {
			return null;
		}
		return new QuestBoardDeliveryData(
				itemId,
				structureId,
				nbt.method_10550("SearchRadius"),
				nbt.method_10550("MinStructureDistance"),
				nbt.method_10550("SpawnMinRadius"),
				nbt.method_10550("SpawnMaxRadius"),
				nbt.method_10558("RecipientName"));
	}
}
