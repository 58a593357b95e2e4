/*
 * Accessor contract for an entity's quest threat state. It covers the threat quest and the giver
 * the entity belongs to, whether it is pacified, a mercy quest id, and ambush data with the UUIDs
 * of the ambush target and the owning player. The threat setter takes the quest, the giver and a
 * provoked flag in a single call.
 */
package net.norsario.quest;

import java.util.UUID;

import net.minecraft.class_2960;

public interface QuestThreatTarget {
	boolean norsario$isQuestThreatTarget();

	class_2960 norsario$getThreatQuestId();

	UUID norsario$getThreatQuestGiverUuid();

	boolean norsario$isThreatPacified();

	class_2960 norsario$getMercyQuestId();

	boolean norsario$isAmbushSpawned();

	UUID norsario$getAmbushTargetUuid();

	UUID norsario$getAmbushOwnerPlayerUuid();

	void norsario$setThreatTarget(class_2960 questId, UUID questGiverUuid, boolean provoked);

	void norsario$setMercyQuestId(class_2960 questId);

	void norsario$setAmbushSpawned(boolean ambushSpawned);

	void norsario$setAmbushTargetUuid(UUID ambushTargetUuid);

	void norsario$setAmbushOwnerPlayerUuid(UUID ambushOwnerPlayerUuid);

	void norsario$setThreatProvoked();
}
