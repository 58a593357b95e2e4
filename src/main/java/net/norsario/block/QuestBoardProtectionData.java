/*
 * Holds a protection target: a type, a target id, a structure id and three distances. The
 * constructor clamps the values, and the record round-trips through an NBT compound.
 */
package net.norsario.block;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

public record QuestBoardProtectionData(
		String type,
		class_2960 targetId,
		class_2960 structureId,
		int searchRadius,
		int minStructureDistance,
		int completionRange
) {
	public QuestBoardProtectionData {
		// Any type other than "lighting", null included, becomes "iron_golem".
		type = "lighting".equals(type) ? "lighting" : "iron_golem";
		searchRadius = Math.max(1, searchRadius);
		minStructureDistance = Math.max(0, minStructureDistance);
		// completionRange has a floor of 16, so a stored 5 reads back as 16.
		completionRange = Math.max(16, completionRange);
	}

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("Type", type);
		nbt.method_10582("TargetId", targetId.toString());
		nbt.method_10582("StructureId", structureId.toString());
		nbt.method_10569("SearchRadius", searchRadius);
		nbt.method_10569("MinStructureDistance", minStructureDistance);
		nbt.method_10569("CompletionRange", completionRange);
		return nbt;
	}

	public static QuestBoardProtectionData fromNbt(class_2487 nbt) {
		class_2960 targetId = class_2960.method_12829(nbt.method_10558("TargetId"));
		class_2960 structureId = class_2960.method_12829(nbt.method_10558("StructureId"));
		// Null is returned when either id fails to parse. The integers read here still pass
		// through the constructor's clamps.
		return targetId == null || structureId == null ? null : new QuestBoardProtectionData(
				nbt.method_10558("Type"), targetId, structureId, nbt.method_10550("SearchRadius"),
				nbt.method_10550("MinStructureDistance"), nbt.method_10550("CompletionRange")
		);
	}
}
