/*
 * Tracks whether a quest giver entity has an assignment in progress. A string tag on the entity
 * acts as a cache. When the tag is absent, isStarted searches the server's shared quest state and
 * then each online player's quests for progress on this giver and quest that is neither claimed
 * nor failed. On a hit it sets the tag so that later checks return at once.
 */
package net.norsario.quest;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class QuestAssignmentState {
	private static final String STARTED_TAG = "norsario.quest_started";

	private QuestAssignmentState() {
	}

	public static void markStarted(class_1297 giver) {
		if (giver != null) {
			giver.method_5780(STARTED_TAG);
		}
	}

	public static void reset(class_1297 giver) {
		if (giver != null) {
			giver.method_5738(STARTED_TAG);
		}
	}

	public static boolean isStarted(class_1297 giver, class_2960 questId) {
		if (giver == null || questId == null) {
			return false;
		}
		// The tag is checked without regard to questId, so once it is set it reports any quest
		// from this giver as started until reset removes it.
		if (giver.method_5752().contains(STARTED_TAG)) {
			return true;
		}

		MinecraftServer server = giver.method_5682();
		if (server == null) {
			return false;
		}

		UUID giverUuid = giver.method_5667();
		QuestSharedState sharedState = QuestSharedState.get(server);
		// Shared state is searched before online players; a null shared state just skips that
		// source.
		if (hasActiveProgress(sharedState == null ? null : sharedState.getQuests(), giverUuid, questId)) {
			markStarted(giver);
			return true;
		}

		for (class_3222 player : server.method_3760().method_14571()) {
			if (player instanceof QuestPlayer questPlayer && hasActiveProgress(questPlayer.norsario$getQuests(), giverUuid, questId)) {
				markStarted(giver);
				return true;
			}
		}

		return false;
	}

	private static boolean hasActiveProgress(Iterable<PlayerQuestProgress> progresses, UUID giverUuid, class_2960 questId) {
		if (progresses == null) {
			return false;
		}
		for (PlayerQuestProgress progress : progresses) {
			if (progress == null || !giverUuid.equals(progress.getQuestGiverUuid()) || !questId.equals(progress.getQuestId())) {
				continue;
			}
			// Claimed or failed progress does not count, so only a quest still in progress makes
			// the giver count as started.
			if (!progress.isClaimed() && !progress.isFailed()) {
				return true;
			}
		}
		return false;
	}
}
