/*
 * Status effect settings whose compact constructor clamps duration to at least 1 and amplifier to
 * at least 0, so (0, -2) is stored as (1, 0).
 */
package net.norsario.quest;

import net.minecraft.class_2960;

public record QuestStatusEffectData(
		class_2960 effectId,
		int duration,
		int amplifier,
		boolean ambient,
		boolean showParticles,
		boolean showIcon
) {
	public QuestStatusEffectData {
		duration = Math.max(1, duration);
		amplifier = Math.max(0, amplifier);
	}
}
