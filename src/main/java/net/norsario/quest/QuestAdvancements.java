/*
 * Grants quest-related advancements in the norsario namespace to a player. Milestone advancements
 * depend on how many quests the player has claimed, chain advancements on which quest was just
 * claimed, and there are separate single advancements for a failed quest and a recruited
 * companion. Each award goes through grant, which looks up the advancement on the player's server
 * and, if it is found, completes the criterion named by CRITERION.
 */
package net.norsario.quest;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

public final class QuestAdvancements {
	/**
	 * Criterion name passed with every grant, so each advancement here is completed through this
	 * one criterion.
	 */
	private static final String CRITERION = "trigger";

	private static final class_2960 QUEST_1 = id("quests/quest_1");
	private static final class_2960 QUEST_10 = id("quests/quest_10");
	private static final class_2960 QUEST_100 = id("quests/quest_100");
	private static final class_2960 QUEST_FAILED = id("quests/quest_failed");
	private static final class_2960 COMPANION_RECRUITED = id("quests/companion_recruited");

	private static final class_2960 VILLAGE_DEFENDER = id("quests/village_defender");
	private static final class_2960 ARMED_ZOMBIE_CHAIN = id("quests/armed_zombie_chain");
	private static final class_2960 NO_BANNER_CHAIN = id("quests/no_banner_chain");

	/**
	 * These are quest ids, not advancement ids: they are compared with quest.id() to pick a chain
	 * advancement, and they sit at the namespace root rather than under quests/.
	 */
	private static final class_2960 ARMED_ZOMBIE_FINAL_QUEST = id("armed_zombie_chain_spare_4_oath_of_ash");
	private static final class_2960 NO_BANNER_FINAL_QUEST = id("no_banner_vindicator_chain_spare_5_oath_without_banner");
	private static final class_2960 BELL_AND_RAID_QUEST = id("village_defense_chain_3_the_bell_and_the_raid");

	private QuestAdvancements() {
	}

	public static void triggerQuestClaimed(class_3222 player, QuestDefinition quest) {
		if (player == null) {
			return;
		}

		// The count covers the player's whole quest list, not just quest. The thresholds are
		// checked on their own and re-checked on every claim, so a player with 12 claimed quests
		// is passed to grant for both QUEST_1 and QUEST_10 each time.
		int claimedQuestCount = countClaimedQuests(player);
		if (claimedQuestCount >= 1) {
			grant(player, QUEST_1);
		}
		if (claimedQuestCount >= 10) {
			grant(player, QUEST_10);
		}
		if (claimedQuestCount >= 100) {
			grant(player, QUEST_100);
		}

		// The milestones above are still granted when the quest or its id is missing; only the
		// chain checks need an id.
		if (quest == null || quest.id() == null) {
			return;
		}

		if (BELL_AND_RAID_QUEST.equals(quest.id())) {
			grant(player, VILLAGE_DEFENDER);
		}
		if (ARMED_ZOMBIE_FINAL_QUEST.equals(quest.id())) {
			grant(player, ARMED_ZOMBIE_CHAIN);
		}
		if (NO_BANNER_FINAL_QUEST.equals(quest.id())) {
			grant(player, NO_BANNER_CHAIN);
		}
	}

	public static void triggerQuestFailed(class_3222 player) {
		grant(player, QUEST_FAILED);
	}

	public static void triggerCompanionRecruited(class_3222 player) {
		grant(player, COMPANION_RECRUITED);
	}

	/**
	 * A player that is not a QuestPlayer counts as zero and so never reaches a milestone; null
	 * entries are skipped.
	 */
	private static int countClaimedQuests(class_3222 player) {
		if (player instanceof QuestPlayer questPlayer) {
			int count = 0;
			for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
				if (progress != null && progress.isClaimed()) {
					count++;
				}
			}
			return count;
		}
		return 0;
	}

	private static void grant(class_3222 player, class_2960 advancementId) {
		// Without a server there is no advancement to look up, so the grant is dropped.
		if (player == null || advancementId == null || player.method_5682() == null) {
			return;
		}

		class_8779 advancement = player.method_5682().method_3851().method_12896(advancementId);
		// An id with no matching advancement is ignored rather than raising an error.
		if (advancement != null) {
			player.method_14236().method_12878(advancement, CRITERION);
		}
	}

	private static class_2960 id(String path) {
		return class_2960.method_60655("norsario", path);
	}
}
