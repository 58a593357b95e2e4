/*
 * Decides whether a player may see a quest by checking three unlock conditions in turn: quests the
 * player must already have claimed, advancements the player must have completed, and traits the
 * player must hold. A quest without unlock requirements is visible to anyone. A player that is not
 * a QuestPlayer fails any required quest or trait, but advancement requirements are checked
 * against any player's progress.
 */
package net.norsario.quest;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

public final class QuestAvailability {
	private QuestAvailability() {
	}

	public static boolean canSeeQuest(class_3222 player, QuestDefinition quest) {
		// A null quest counts as visible, not hidden.
		if (quest == null || !quest.hasUnlockRequirements()) {
			return true;
		}

		return hasRequiredCompletedQuests(player, quest)
				&& hasRequiredAdvancements(player, quest)
				&& hasRequiredTraits(player, quest.requiredTraits());
	}

	public static boolean hasRequiredTraits(class_3222 player, List<String> traits) {
		if (traits == null || traits.isEmpty()) {
			return true;
		}

		if (player instanceof QuestPlayer questPlayer) {
			for (String trait : traits) {
				// For a QuestPlayer, null or blank trait names are skipped, so a list holding only
				// blank entries passes like an empty one.
				if (trait == null || trait.isBlank()) {
					continue;
				}

				if (!questPlayer.norsario$hasTrait(trait)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean hasRequiredCompletedQuests(class_3222 player, QuestDefinition quest) {
		if (quest.requiredCompletedQuestIds().isEmpty()) {
			return true;
		}

		if (player instanceof QuestPlayer questPlayer) {
			for (class_2960 requiredQuestId : quest.requiredCompletedQuestIds()) {
				if (!hasClaimedQuest(questPlayer, requiredQuestId)) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	private static boolean hasClaimedQuest(QuestPlayer questPlayer, class_2960 questId) {
		// A null required id is treated as already met.
		if (questId == null) {
			return true;
		}

		for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
			if (progress != null && questId.equals(progress.getQuestId()) && progress.isClaimed()) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasRequiredAdvancements(class_3222 player, QuestDefinition quest) {
		if (quest.requiredAdvancementIds().isEmpty()) {
			return true;
		}

		if (player == null || player.method_5682() == null) {
			return false;
		}

		for (class_2960 advancementId : quest.requiredAdvancementIds()) {
			class_8779 advancement = player.method_5682().method_3851().method_12896(advancementId);
			// An unknown advancement id blocks the quest instead of being ignored, so a wrong id
			// hides the quest from every player.
			if (advancement == null) {
				return false;
			}
			if (!player.method_14236().method_12882(advancement).method_740()) {
				return false;
			}
		}
		return true;
	}
}
