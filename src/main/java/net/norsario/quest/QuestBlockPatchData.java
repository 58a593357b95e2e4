/*
 * Describes a block patch by its radius and a weighted palette. pickBlock draws one block id from
 * the palette at random, with each entry's chance proportional to its weight.
 */
package net.norsario.quest;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_5819;

public record QuestBlockPatchData(int radius, List<QuestBlockPatchData.Entry> palette, boolean replaceSolidOnly, double falloffStart) {
	public QuestBlockPatchData {
		radius = Math.max(0, radius);
		palette = palette == null ? List.of() : List.copyOf(palette);
		falloffStart = Math.max(0.0, Math.min(1.0, falloffStart));
	}

	public boolean isUsable() {
		return radius > 0 && !palette.isEmpty();
	}

	public class_2960 pickBlock(class_5819 random) {
		if (palette.isEmpty()) {
			return null;
		}

		int totalWeight = 0;
		for (Entry entry : palette) {
			totalWeight += entry.weight();
		}
		if (totalWeight <= 0) {
			return palette.get(0).block();
		}

		// Weighted pick: with weights 3 and 1, selected runs from 0 to 3; values 0 to 2 drop below
		// zero at the first entry and 3 at the second, which gives a 3:1 ratio.
		int selected = random.method_43048(totalWeight);
		for (Entry entry : palette) {
			selected -= entry.weight();
			if (selected < 0) {
				return entry.block();
			}
		}
		return palette.get(palette.size() - 1).block();
	}

	public record Entry(class_2960 block, int weight) {
		public Entry {
			// Weights below 1 become 1, so every entry can be picked.
			weight = Math.max(1, weight);
		}
	}
}
