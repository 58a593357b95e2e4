/*
 * Structure search settings whose compact constructor repairs bad input: a null mode becomes
 * EXPAND_SEARCH, the radius cap is raised to at least 128, the multiplier to at least 1.1 and the
 * expansion count to at least 0. Callers grow their search radius step by step through nextRadius.
 */
package net.norsario.quest;

import java.util.Locale;

import net.minecraft.class_2960;

public record QuestStructureSearchPolicy(
		Mode mode,
		int maxSearchRadius,
		double radiusMultiplier,
		int maxExpansions,
		class_2960 fallbackStructureId
) {
	public QuestStructureSearchPolicy {
		mode = mode == null ? Mode.EXPAND_SEARCH : mode;
		maxSearchRadius = Math.max(128, maxSearchRadius);
		radiusMultiplier = Math.max(1.1, radiusMultiplier);
		maxExpansions = Math.max(0, maxExpansions);
	}

	public static QuestStructureSearchPolicy defaults() {
		return new QuestStructureSearchPolicy(Mode.EXPAND_SEARCH, 12000, 2.0, 2, null);
	}

	public int nextRadius(int currentRadius, int expansions) {
		// Any mode other than EXPAND_SEARCH, a used-up expansion count, or a radius already at the
		// cap returns the radius unchanged.
		if (mode != Mode.EXPAND_SEARCH || expansions >= maxExpansions || currentRadius >= maxSearchRadius) {
			return currentRadius;
		}
		// Long arithmetic avoids int overflow, and the +1 floor forces growth even when rounding
		// would not; with the defaults, 1000 becomes 2000, and 8000 becomes 16000, which is capped
		// to 12000.
		long expanded = Math.max((long) currentRadius + 1L, Math.round(currentRadius * radiusMultiplier));
		return (int) Math.min(maxSearchRadius, expanded);
	}

	public enum Mode {
		FAIL,
		EXPAND_SEARCH,
		SPAWN_NEAR_STRUCTURE,
		SPAWN_NEAR_ORIGIN;

		/**
		 * A null, blank or unknown name falls back to EXPAND_SEARCH instead of failing; matching
		 * ignores case and surrounding spaces.
		 */
		public static Mode parse(String value) {
			if (value == null || value.isBlank()) {
				return EXPAND_SEARCH;
			}
			try {
				return Mode.valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return EXPAND_SEARCH;
			}
		}
	}
}
