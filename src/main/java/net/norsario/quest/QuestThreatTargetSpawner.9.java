package net.norsario.quest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardEscortData;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.mixin.ServerChunkManagerAccessor;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3449;
import net.minecraft.class_4076;
import net.minecraft.class_5138;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9259;

public final class QuestThreatTargetSpawner {
	private static final class_3230<class_1923> PROGRESSIVE_DESTINATION_CHUNK_TICKET = class_3230.method_20628(
		"norsario_progressive_destination",
		Comparator.comparingLong(class_1923::method_8324),
		20 * 11
	);
	private static final Map<PendingThreatLocateKey, PendingThreatLocate> PENDING_THREAT_LOCATES = new LinkedHashMap<>();
	private static final Map<UUID, Integer> PENDING_RECONNECT_LOCATE_RESUMES = new HashMap<>();

	private record LocatedStructure(class_2960 structureId, class_2338 pos) {
	}

	private record PendingThreatLocateKey(UUID playerUuid, class_2960 questId, UUID questGiverUuid) {
	}

	private static CompletableFuture<class_9259<class_2791>> requestProgressiveChunkLoad(net.minecraft.class_3218 world, class_2338 pos, class_2806 status) {
		if (world == null || pos == null || status == null) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("Missing chunk load parameters"));
		}

		return ((ServerChunkManagerAccessor) world.method_14178())
			.norsario$invokeGetChunkFuture(pos.method_10263() >> 4, pos.method_10260() >> 4, status, true);
	}

	private static void holdProgressiveDestinationChunk(net.minecraft.class_3218 world, class_2338 pos) {
		if (world == null || pos == null) {
			return;
		}

		class_1923 chunkPos = new class_1923(pos);
		world.method_14178().method_17297(PROGRESSIVE_DESTINATION_CHUNK_TICKET, chunkPos, 0, chunkPos);
	}

	private static void releaseProgressiveDestinationChunk(net.minecraft.class_3218 world, class_2338 pos) {
		if (world == null || pos == null) {
			return;
		}

		class_1923 chunkPos = new class_1923(pos);
		world.method_14178().method_17300(PROGRESSIVE_DESTINATION_CHUNK_TICKET, chunkPos, 0, chunkPos);
	}

	private static class_2960 findStructureStartIdInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2338 candidatePos, class_2806 requiredStatus) {
		if (world == null || structureId == null || candidatePos == null) {
			return null;
		}

		class_2791 chunk = world.method_8402(
			candidatePos.method_10263() >> 4,
			candidatePos.method_10260() >> 4,
			requiredStatus == null ? class_2806.field_16423 : requiredStatus,
			false
		);
		if (chunk == null) {
			return null;
		}

		class_5138 accessor = world.method_27056();
		for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
			class_3449 start = accessor.method_26975(
				class_4076.method_33705(chunk),
				entry.comp_349(),
				chunk
			);
			if (start != null && start.method_16657()) {
				return getStructureEntryId(entry);
			}
		}

		return null;
	}

	private static class_2960 findStructureStartIdInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2791 chunk) {
		if (world == null || structureId == null || chunk == null) {
			return null;
		}

		class_5138 accessor = world.method_27056();
		for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
			class_3449 start = accessor.method_26975(
				class_4076.method_33705(chunk),
				entry.comp_349(),
				chunk
			);
			if (start != null && start.method_16657()) {
				return getStructureEntryId(entry);
			}
		}

		return null;
	}

	private static class_3449 findStructureStartInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2338 candidatePos, class_2806 requiredStatus) {
		if (world == null || structureId == null || candidatePos == null) {
			return null;
		}

		class_2791 chunk = world.method_8402(
			candidatePos.method_10263() >> 4,
			candidatePos.method_10260() >> 4,
			requiredStatus == null ? class_2806.field_16423 : requiredStatus,
			false
		);
		if (chunk == null) {
			return null;
		}

		class_5138 accessor = world.method_27056();
		for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
			class_3449 start = accessor.method_26975(
				class_4076.method_33705(chunk),
				entry.comp_349(),
				chunk
			);
			if (start != null && start.method_16657()) {
				return start;
			}
		}

		return null;
	}

	public static void suspendProgressiveStructureLocates(UUID playerUuid) {
		if (playerUuid == null) {
			return;
		}

		PENDING_THREAT_LOCATES.entrySet().removeIf(entry -> playerUuid.equals(entry.getKey().playerUuid()));
		PENDING_RECONNECT_LOCATE_RESUMES.remove(playerUuid);
	}

	public static void scheduleProgressiveStructureLocateResume(class_3222 player) {
		if (player == null) {
			return;
		}

		ensureProgressiveThreatLocateTickerRegistered();
		PENDING_RECONNECT_LOCATE_RESUMES.put(player.method_5667(), 20);
	}

	public static boolean retryFailedStructureLocate(class_3222 player, class_2960 requestedQuestId, boolean expandRadius) {
		if (!(player instanceof QuestPlayer questPlayer)) {
			return false;
		}

		PlayerQuestProgress progress = findRecoverableStructureLocateProgress(questPlayer, requestedQuestId);
		if (progress == null) {
			return false;
		}

		QuestDefinition quest = resolveStructureLocateQuest(progress.getQuestId());
		if (quest == null) {
			return false;
		}

		class_2960 structureId = progress.getStructureLocateFailureId();
		int attempted = Math.max(128, progress.getStructureLocateAttemptedRadius());
		int radius = expandRadius ? Math.max(attempted + 1, attempted * 2) : attempted;
		class_2338 searchOrigin = player.method_24515();
		progress.clearStructureLocateFailure();

		QuestThreatTargetData target = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
		if (target != null && target.hasStructure()) {
			boolean scheduled = prepareThreatTarget(
				player,
				player.method_51469(),
				quest,
				progress.getQuestGiverUuid(),
				progress,
				progress.getQuestGiverPos(),
				searchOrigin
			);
			PendingThreatLocate pending = findPendingLocate(player.method_5667(), quest.id());
			if (scheduled && pending != null && radius > pending.maxRadiusBlocks) {
				restartPendingLocate(pending, player.method_51469(), structureId, radius);
			}
			return scheduled;
		}

		boolean scheduled = startProgressiveStructureDestinationLocate(
			player,
			quest,
			progress.getQuestGiverUuid(),
			progress,
			structureId,
			searchOrigin,
			radius
		);
		if (!scheduled) {
			markStructureLocateFailed(player, progress, structureId, radius, "retry_failed");
		}
		return scheduled;
	}

	public static boolean abandonFailedStructureLocate(class_3222 player, class_2960 requestedQuestId) {
		if (!(player instanceof QuestPlayer questPlayer)) {
			return false;
		}

		PlayerQuestProgress progress = findRecoverableStructureLocateProgress(questPlayer, requestedQuestId);
		if (progress == null) {
			return false;
		}

		cancelPendingThreatLocates(player.method_5667(), progress.getQuestId());
		progress.clearStructureLocateFailure();
		progress.setFailed(true);
		progress.setCompleted(false);
		QuestNetworking.syncQuestToClient(player, progress);
		return true;
	}

	public static ThreatRespawnResult repairOrRespawnCurrentThreatTarget(class_3222 player, class_2960 requestedQuestId) {
		if (player == null || requestedQuestId == null || !(player instanceof QuestPlayer questPlayer)) {
			return ThreatRespawnResult.failure("Player and quest id are required.");
		}

		PlayerQuestProgress progress = null;
		for (PlayerQuestProgress candidate : questPlayer.norsario$getQuests()) {
			if (candidate != null && requestedQuestId.equals(candidate.getQuestId())) {
				progress = candidate;
				break;
			}
		}
		if (progress == null) {
			return ThreatRespawnResult.failure("No active quest found for " + requestedQuestId + ".");
		}
		if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
			return ThreatRespawnResult.failure("Quest is already completed, claimed, or failed.");
		}
		if (progress.isThreatTargetSpared() || progress.isThreatTargetAttackTriggered()) {
			return ThreatRespawnResult.failure("Quest target branch is already resolved or in combat.");
		}

		QuestDefinition quest = resolveStructureLocateQuest(requestedQuestId);
		if (quest == null) {
			return ThreatRespawnResult.failure("Unknown quest: " + requestedQuestId + ".");
		}

		int currentStage = progress.getCurrentObjectiveStage();
		List<QuestThreatTargetData> targetDatas = quest.allThreatTargets().stream()
			.filter(target -> target != null && target.getStage() == currentStage)
			.toList();
		if (targetDatas.isEmpty() || !targetDatas.get(0).shouldSpawnOnAccept()) {
			return ThreatRespawnResult.failure("Current quest stage has no respawnable threat target.");
		}

		net.minecraft.class_3218 world = player.method_51469();
		Set<UUID> oldUuids = progress.getThreatTargetUuids();
		Map<UUID, class_2338> oldPositions = progress.getThreatTargetPositions();
		UUID oldPrimaryUuid = progress.getThreatTargetUuid();
		class_2338 oldTargetPos = progress.getThreatTargetPos();
		for (class_2338 savedPos : oldPositions.values()) {
			if (savedPos != null) {
				world.method_8402(savedPos.method_10263() >> 4, savedPos.method_10260() >> 4, class_2806.field_12803, true);
			}
		}

		class_1308 existingTarget = findExistingCurrentStageThreatTarget(player, quest, progress, targetDatas, oldUuids);
		if (existingTarget != null) {
			progress.setThreatTargetUuid(existingTarget.method_5667());
			progress.setThreatTargetPosition(existingTarget.method_5667(), existingTarget.method_24515());
			progress.setThreatTargetPos(existingTarget.method_24515());
			QuestNetworking.syncQuestToClient(player, progress);
			return ThreatRespawnResult.success("Quest target still exists; marker updated.");
		}

		class_2338 respawnOrigin = oldTargetPos;
		if (respawnOrigin == null) {
			respawnOrigin = progress.getQuestGiverPos() == null ? player.method_24515() : progress.getQuestGiverPos();
		}

		for (UUID uuid : oldUuids) {
			progress.removeThreatTargetUuid(uuid);
		}
		progress.setThreatTargetUuid(null);

		if (!spawnPreparedThreatTargets(world, quest, progress.getQuestGiverUuid(), progress, targetDatas, respawnOrigin)) {
			for (UUID uuid : oldUuids) {
				progress.addThreatTargetUuid(uuid);
				progress.setThreatTargetPosition(uuid, oldPositions.get(uuid));
			}
			progress.setThreatTargetUuid(oldPrimaryUuid);
			progress.setThreatTargetPos(oldTargetPos);
			return ThreatRespawnResult.failure("Quest target could not be respawned; previous tracking was preserved.");
		}
		QuestNetworking.syncQuestToClient(player, progress);
		return ThreatRespawnResult.success("Quest target respawned for the current stage.");
	}

	private static class_1308 findExistingCurrentStageThreatTarget(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress, List<QuestThreatTargetData> targetDatas, Set<UUID> targetUuids) {
		if (player.method_5682() == null) {
			return null;
		}

		for (net.minecraft.class_3218 candidateWorld : player.method_5682().method_3738()) {
			for (UUID uuid : targetUuids) {
				class_1297 entity = candidateWorld.method_14190(uuid);
				if (!(entity instanceof class_1308 mob) || !mob.method_5805()) {
					continue;
				}

				class_2960 entityId = candidateWorld.method_30349()
					.method_30530(class_7924.field_41266)
					.method_10221(mob.method_5864());
				boolean expectedType = targetDatas.stream().anyMatch(target -> target.getEntityId().equals(entityId));
				if (mob instanceof QuestThreatTarget threatTarget
					&& expectedType
					&& threatTarget.norsario$isQuestThreatTarget()
					&& quest.id().equals(threatTarget.norsario$getThreatQuestId())
					&& Objects.equals(progress.getQuestGiverUuid(), threatTarget.norsario$getThreatQuestGiverUuid())) {
					return mob;
				}
			}
		}

		return null;
	}

	public record ThreatRespawnResult(boolean success, String message) {
		private static ThreatRespawnResult success(String message) {
			return new ThreatRespawnResult(true, message);
		}

		private static ThreatRespawnResult failure(String message) {
			return new ThreatRespawnResult(false, message);
		}
	}

	private static PlayerQuestProgress findRecoverableStructureLocateProgress(QuestPlayer questPlayer, class_2960 requestedQuestId) {
		PlayerQuestProgress firstRecoverable = null;
		for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
			if (progress == null || !progress.hasStructureLocateFailure() || progress.isFailed() || progress.isClaimed()) {
				continue;
			}
			if (requestedQuestId == null || requestedQuestId.equals(progress.getQuestId())) {
				if (requestedQuestId != null || progress.isTracked()) {
					return progress;
				}
				if (firstRecoverable == null) {
					firstRecoverable = progress;
				}
			}
		}
		return firstRecoverable;
	}

	private static QuestDefinition resolveStructureLocateQuest(class_2960 questId) {
		QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
		if (quest != null) {
			return quest;
		}
		QuestBoardContract boardContract = QuestBoardKillQuestManager.INSTANCE.getContract(questId);
		return boardContract == null ? null : boardContract.toQuestDefinition();
	}

	private static PendingThreatLocate findPendingLocate(UUID playerUuid, class_2960 questId) {
		for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : PENDING_THREAT_LOCATES.entrySet()) {
			if (playerUuid.equals(entry.getKey().playerUuid()) && questId.equals(entry.getKey().questId())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static void resumeProgressiveStructureLocates(class_3222 player) {
		if (!(player instanceof QuestPlayer questPlayer)) {
			return;
		}

		for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
			if (progress == null
				|| progress.isCompleted()
				|| progress.isClaimed()
				|| progress.isFailed()
				|| progress.hasStructureLocateFailure()) {
				continue;
			}

			QuestDefinition quest = resolveStructureLocateQuest(progress.getQuestId());
			if (quest == null || hasPendingThreatLocate(player.method_5667(), quest.id())) {
				continue;
			}

			QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
			if (targetData != null && targetData.hasStructure()
				&& (progress.getThreatTargetPos() == null || (targetData.shouldSpawnOnAccept() && progress.getThreatTargetUuids().isEmpty()))) {
				prepareThreatTarget(player, player.method_51469(), quest, progress.getQuestGiverUuid(), progress, progress.getQuestGiverPos(), player.method_24515());
				continue;
			}
			if (progress.getThreatTargetPos() != null) {
				continue;
			}

			QuestBoardContract boardContract = QuestBoardKillQuestManager.INSTANCE.getContract(quest.id());
			if (boardContract != null && boardContract.protection() != null) {
				QuestBoardProtectionData protection = QuestBoardKillQuestManager.INSTANCE.resolveCurrentProtectionSettings(boardContract.protection());
				startProgressiveStructureDestinationLocate(
					player,
					quest,
					progress.getQuestGiverUuid(),
					progress,
					protection.structureId(),
					progress.getQuestGiverPos(),
					protection.searchRadius(),
					protection.minStructureDistance()
				);
				continue;
			}
			if (boardContract != null && boardContract.escort() != null) {
				QuestBoardEscortData escort = boardContract.escort();
				startProgressiveStructureDestinationLocate(
					player,
					quest,
					progress.getQuestGiverUuid(),
					progress,
					escort.structureId(),
					progress.getQuestGiverPos(),
					escort.searchRadius(),
					escort.minStructureDistance()
				);
				continue;
			}

			for (QuestObjective objective : quest.allObjectives()) {
				if (objective != null && objective.getStructureId() != null && progress.isObjectiveActive(objective)) {
					startProgressiveStructureDestinationLocate(
						player,
						quest,
						progress.getQuestGiverUuid(),
						progress,
						objective.getStructureId(),
						progress.getQuestGiverPos(),
						objective.getSearchRadius()
					);
					break;
				}
			}
		}
	}

	private static boolean hasPendingThreatLocate(UUID playerUuid, class_2960 questId) {
		return playerUuid != null
			&& questId != null
			&& PENDING_THREAT_LOCATES.keySet().stream()
				.anyMatch(key -> playerUuid.equals(key.playerUuid()) && questId.equals(key.questId()));
	}

	public static class_2338 locateStructureAnchorTarget(net.minecraft.class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius, int fallbackY) {
		if (world == null || structureId == null) {
			return null;
		}

		class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
		class_2338 localAnchor = locateStructureAnchorTargetLoadedOnly(world, structureId, searchOrigin, searchRadius, fallbackY);
		if (localAnchor != null) {
			return localAnchor;
		}

		LocatedStructure located = locateStructure(world, structureId, searchOrigin, searchRadius, false);
		return located == null
			? null
			: resolveLocatedStructureTargetPos(world, located.structureId(), located.pos(), fallbackY);
	}

	public static class_2338 locateStructureAnchorTargetLoadedOnly(net.minecraft.class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius, int fallbackY) {
		if (world == null || structureId == null) {
			return null;
		}

		class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
		class_2338 localAnchor = findLocalStructureAnchor(world, structureId, searchOrigin);
		if (localAnchor != null) {
			return localAnchor;
		}

		return null;
	}

	private static long getHorizontalDistanceSquared(class_2338 first, class_2338 second) {
		if (first == null || second == null) {
			return Long.MAX_VALUE;
		}

		long dx = (long) first.method_10263() - second.method_10263();
		long dz = (long) first.method_10260() - second.method_10260();
		return dx * dx + dz * dz;
	}

	public static class_2338 findLocalStructureAnchor(net.minecraft.class_3218 world, class_2960 structureId, class_2338 center) {
		if (world == null || structureId == null || center == null) {
			return null;
		}

		class_2338 structureAnchor = null;
		for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
			class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
			structureAnchor = structureKey == null ? null : findLocalStructureAnchor(world, structureKey, center);
			if (structureAnchor != null) {
				break;
			}
		}
		if (structureAnchor != null) {
			return structureAnchor;
		}

		return findLikelyMineshaftAnchor(world, structureId, center);
	}

	public static boolean isLikelyLocalStructureArea(net.minecraft.class_3218 world, class_2960 structureId, class_2338 center) {
		return findLikelyMineshaftAnchor(world, structureId, center) != null;
	}

	private static boolean isConfirmedStructureTarget(net.minecraft.class_3218 world, class_2960 structureId, class_2338 pos) {
		return world != null
			&& structureId != null
			&& pos != null
			&& (isInsideStructure(world, structureId, pos) || isLikelyLocalStructureArea(world, structureId, pos));
	}

	public static boolean isInsideStructure(net.minecraft.class_3218 world, class_2960 structureId, class_2338 pos) {
		if (world == null || structureId == null || pos == null) {
			return false;
		}

		for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
			class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
			if (structureKey != null && isInsideStructure(world, pos, structureKey)) {
				return true;
			}
		}
		return false;
	}

}
