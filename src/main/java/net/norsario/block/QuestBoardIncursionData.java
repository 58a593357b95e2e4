/*
 * Holds an incursion's theme, its guard spawn group and an optional block patch, and converts them
 * to and from an NBT compound. toNbt hands the guards to QuestBoardSpawnGroupData.toNbt and
 * flattens the patch into Radius, ReplaceSolidOnly, FalloffStart and a Palette list of block id
 * and weight compounds. fromNbt rebuilds the same shape, and it yields null when no usable guards
 * can be read.
 */
package net.norsario.block;

import java.util.ArrayList;
import java.util.List;

import net.norsario.quest.QuestBlockPatchData;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;

public record QuestBoardIncursionData(
		String theme,
		QuestBoardSpawnGroupData guards,
		QuestBlockPatchData blockPatch
) {
	public QuestBoardIncursionData {
		// A null or blank theme becomes "Blight", so every instance, including one read back from
		// NBT, has a non-blank theme.
		theme = theme == null || theme.isBlank() ? "Blight" : theme;
	}

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("Theme", theme);
		if (guards != null) nbt.method_10566("Guards", guards.toNbt());
		if (blockPatch != null) {
			class_2487 patchNbt = new class_2487();
			patchNbt.method_10569("Radius", blockPatch.radius());
			patchNbt.method_10556("ReplaceSolidOnly", blockPatch.replaceSolidOnly());
			patchNbt.method_10549("FalloffStart", blockPatch.falloffStart());
			class_2499 paletteNbt = new class_2499();
			for (QuestBlockPatchData.Entry entry : blockPatch.palette()) {
				class_2487 entryNbt = new class_2487();
				entryNbt.method_10582("Block", entry.block().toString());
				entryNbt.method_10569("Weight", entry.weight());
				paletteNbt.add(entryNbt);
			}
			patchNbt.method_10566("Palette", paletteNbt);
			nbt.method_10566("BlockPatch", patchNbt);
		}
		return nbt;
	}

	public static QuestBoardIncursionData fromNbt(class_2487 nbt) {
		// Type 10 is the NBT compound tag. Without a Guards compound there is no incursion, so
		// null is returned before anything else is read.
		if (nbt == null || !nbt.method_10573("Guards", 10)) return null;
		QuestBoardSpawnGroupData guards = QuestBoardSpawnGroupData.fromNbt(nbt.method_10562("Guards"));
		QuestBlockPatchData patch = null;
		if (nbt.method_10573("BlockPatch", 10)) {
			class_2487 patchNbt = nbt.method_10562("BlockPatch");
			List<QuestBlockPatchData.Entry> palette = new ArrayList<>();
			class_2499 paletteNbt = patchNbt.method_10554("Palette", 10);
			for (int i = 0; i < paletteNbt.size(); i++) {
				class_2487 entryNbt = paletteNbt.method_10602(i);
				class_2960 id = class_2960.method_12829(entryNbt.method_10558("Block"));
				// Entries whose Block string does not parse as an id are dropped, and weights are
				// clamped to at least 1, so a stored 0 or -3 reads back as 1.
				if (id != null) palette.add(new QuestBlockPatchData.Entry(id, Math.max(1, entryNbt.method_10550("Weight"))));
			}
			// When the FalloffStart key is absent, it falls back to 0.65.
			patch = new QuestBlockPatchData(patchNbt.method_10550("Radius"), palette,
					patchNbt.method_10577("ReplaceSolidOnly"),
					patchNbt.method_10545("FalloffStart") ? patchNbt.method_10574("FalloffStart") : 0.65D);
		}
		// Guards come back null when their StructureId cannot be parsed, and that discards the
		// whole incursion.
		return guards == null ? null : new QuestBoardIncursionData(nbt.method_10558("Theme"), guards, patch);
	}
}
