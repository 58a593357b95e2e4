package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.Norsario;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class QuestEvents {
	// Tick counter for the periodic quest giver check
	private static int questGiverTrackingTick = 0;
	private static final Map<UUID, Integer> PENDING_RESPAWN_SYNCS = new HashMap<>();
	private static final List<PendingCompanionWorldTransfer> PENDING_COMPANION_WORLD_TRANSFERS = new ArrayList<>();
	private static final Map<UUID, Map<UUID, TrackedCompanion>> TRACKED_COMPANIONS = new HashMap<>();

	private record TrackedCompanion(UUID companionUuid,
									class_5321<class_1937> worldKey,
									class_2338 lastKnownPos) {}

	private static final class PendingCompanionWorldTransfer {
		private final UUID playerUuid;
		private final UUID companionUuid;
		private final class_3218 origin;
		private final class_3218 destination;
		private final class_2338 lastKnownPos;
		private int attemptsRemaining;

		private PendingCompanionWorldTransfer(UUID playerUuid,
											  UUID companionUuid,
											  class_3218 origin,
											  class_3218 destination,
											  class_2338 lastKnownPos,
											  int attemptsRemaining) {
			this.playerUuid = playerUuid;
			this.companionUuid = companionUuid;
			this.origin = origin;
			this.destination = destination;
			this.lastKnownPos = lastKnownPos;
			this.attemptsRemaining = attemptsRemaining;
		}
	}

	private static class_2487 createEquipmentNbt(class_3218 world, QuestObjective objective, String slot) {
		QuestItemStackData itemData = objective.getSpawnEquipment().get(slot);
		if (itemData == null) {
			return null;
		}

		class_1799 stack = itemData.createStack(world);
		if (stack.method_7960()) {
			return null;
		}
		return (class_2487) stack.method_57358(world.method_30349());
	}

	private static int applyObjectiveBlockPatch(class_3218 world, QuestObjective objective, class_2338 center) {
		if (world == null || objective == null || center == null || !objective.hasBlockPatch()) {
			return 0;
		}

		QuestBlockPatchData patch = objective.getBlockPatch();
		int radius = patch.radius();
		int radiusSquared = radius * radius;
		int patchedBlocks = 0;
		int consideredBlocks = 0;
		int skippedByFalloff = 0;
		for (class_2338 checkedPos : class_2338.method_10094(
				center.method_10263() - radius,
				Math.max(world.method_31607(), center.method_10264() - radius),
				center.method_10260() - radius,
				center.method_10263() + radius,
				Math.min(world.method_31600() - 1, center.method_10264() + radius),
				center.method_10260() + radius
		)) {
			class_2338 patchPos = checkedPos.method_10062();
			if (patchPos.equals(center) || patchPos.method_10262(center) > radiusSquared) {
				continue;
			}
			if (!canPatchObjectiveBlock(world, patchPos, patch.replaceSolidOnly())) {
				continue;
			}
			consideredBlocks++;
			if (!shouldPatchBlockAtDistance(world.method_8409(), patchPos, center, radius, patch.falloffStart())) {
				skippedByFalloff++;
				continue;
			}

			class_2960 replacementId = patch.pickBlock(world.method_8409());
			if (replacementId == null || !class_7923.field_41175.method_10250(replacementId)) {
				continue;
			}

			class_2248 replacement = (class_2248) class_7923.field_41175.method_10223(replacementId);
			class_2680 oldState = world.method_8320(patchPos);
			world.method_8652(patchPos, replacement.method_9564(), 3);
			world.method_8413(patchPos, oldState, world.method_8320(patchPos), 3);
			patchedBlocks++;
		}

		Norsario.LOGGER.info(
				"Applied block_patch for objective {} around {} with radius {}; considered {} block(s), skipped {} by falloff, patched {} block(s), palette={}.",
				objective.getId(),
				center,
				radius,
				consideredBlocks,
				skippedByFalloff,
				patchedBlocks,
				patch.palette()
		);
		return patchedBlocks;
	}

	private static boolean shouldPatchBlockAtDistance(class_5819 random,
													  class_2338 pos,
													  class_2338 center,
													  int radius,
													  double falloffStart) {
		if (random == null || pos == null || center == null || radius <= 0) {
			return true;
		}

		double distance = Math.sqrt(pos.method_10262(center));
		double normalized = Math.min(1.0, distance / radius);
		if (normalized <= falloffStart || falloffStart >= 1.0) {
			return true;
		}

		int hash = Math.abs((pos.method_10263() * 73428767) ^ (pos.method_10264() * 912931) ^ (pos.method_10260() * 42317861));
		double edgeProgress = (normalized - falloffStart) / (1.0 - falloffStart);
		double density = 0.96 - (edgeProgress * 0.84);
		double noise = 0.82 + ((hash % 37) / 100.0);
		density = Math.max(0.08, Math.min(0.96, density * noise));
		return random.method_43058() < density;
	}

	private static boolean canPatchObjectiveBlock(class_3218 world,
												  class_2338 pos,
												  boolean replaceSolidOnly) {
		class_2680 state = world.method_8320(pos);
		if (state.method_26215() || !world.method_8316(pos).method_15769() || state.method_26214(world, pos) < 0.0F) {
			return false;
		}
		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity != null) {
			return false;
		}
		return !replaceSolidOnly || state.method_26206(world, pos, class_2350.field_11036);
	}

	private static class_2338 getObjectiveStructureAnchor(class_3222 player,
													 PlayerQuestProgress progress,
													 QuestObjective objective,
													 class_2960 structureId) {
		if (player == null || progress == null || objective == null || structureId == null) {
			return null;
		}

		// Neighboring village protection keeps its existing anchor.
		class_2338 existingAnchor = progress.getThreatTargetPos();
		if (existingAnchor != null && isNeighboringVillageProtectionQuest(QuestManager.INSTANCE.getQuest(progress.getQuestId()))) {
			return existingAnchor;
		}

		// Prefer a structure around the player's current position.
		class_2338 playerStructureAnchor = QuestThreatTargetSpawner.findLocalStructureAnchor(
				player.method_51469(),
				structureId,
				player.method_24515()
		);
		if (playerStructureAnchor != null) {
			progress.setThreatTargetPos(playerStructureAnchor);
			return playerStructureAnchor;
		}

		if (existingAnchor != null
				&& ("place_village_lights".equals(objective.getId()) || "raise_village_golems".equals(objective.getId()))) {
			return existingAnchor;
		}
		if (existingAnchor != null && QuestThreatTargetSpawner.isInsideStructure(player.method_51469(), structureId, existingAnchor)) {
			return existingAnchor;
		}

		class_2338 origin = progress.getQuestGiverPos();
		if (origin == null) {
			origin = player.method_24515();
		}

		class_2338 structureAnchor = QuestThreatTargetSpawner.locateStructureAnchorTargetLoadedOnly(player.method_51469(), structureId, origin, objective.getSearchRadius(), origin.method_10264());
		if (structureAnchor != null) {
			progress.setThreatTargetPos(structureAnchor);
		}
		return structureAnchor;
	}

	private static boolean isNeighboringVillageProtectionQuest(QuestDefinition quest) {
		QuestBoardContract contract = getQuestBoardContract(quest);
		if (contract == null || contract.protection() == null) {
			return false;
		}

		QuestBoardProtectionData protection = QuestBoardKillQuestManager.INSTANCE.resolveCurrentProtectionSettings(contract.protection());
		return protection != null && protection.minStructureDistance() > 0;
	}

	private static boolean isQuestBoardContract(QuestDefinition quest) {
		return getQuestBoardContract(quest) != null;
	}

	private static boolean isVillageProtectionContract(QuestDefinition quest) {
		QuestBoardContract contract = getQuestBoardContract(quest);
		return contract != null && contract.protection() != null;
	}

	private static QuestBoardContract getQuestBoardContract(QuestDefinition quest) {
		return quest == null ? null : QuestBoardKillQuestManager.INSTANCE.getContract(quest.id());
	}

	private static class_2960 getObjectiveStructureId(QuestDefinition quest, QuestObjective objective, PlayerQuestProgress progress) {
		if (objective == null) {
			return null;
		}

		if (objective.getStructureId() != null) {
			return objective.getStructureId();
		}

		if (quest == null || progress == null || !objective.isBreakBlockObjective()) {
			return null;
		}

		class_2960 fallbackStructureId = null;
		int bestStage = Integer.MIN_VALUE;
		int currentStage = progress.getCurrentObjectiveStage();
		for (QuestObjective candidate : quest.allObjectives()) {
			if (candidate == null || !candidate.isReachStructureObjective() || candidate.getStructureId() == null) {
				continue;
			}

			if (!candidate.isSequential()) {
				fallbackStructureId = candidate.getStructureId();
				continue;
			}

			int candidateStage = candidate.getStage();
			if (candidateStage <= currentStage && candidateStage >= bestStage) {
				bestStage = candidateStage;
				fallbackStructureId = candidate.getStructureId();
			}
		}

		return fallbackStructureId;
	}

	private static boolean isNearThreatArea(class_1309 entity, PlayerQuestProgress progress, int range) {
		if (entity == null || progress == null || progress.getThreatTargetPos() == null) {
			return false;
		}

		return entity.method_24515().method_19771(progress.getThreatTargetPos(), Math.max(1, range));
	}

	/**
	 * Special quest fail condition: quest giver dies during quest
	 */
	private static void registerQuestGiverDeathFail() {
		ServerLivingEntityEvents.AFTER_DEATH.register((killedEntity, damageSource) -> {
			class_1937 currentWorld = killedEntity.method_37908();
			if (!(currentWorld instanceof class_3218 serverWorld)) {
				return;
			}
			
			// Check every online player's quests to see if a quest giver just died
			for (class_3222 player : serverWorld.method_8503().method_3760().method_14571()) {
				QuestPlayer questPlayer = (QuestPlayer) player;
				
				for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
					// Check: if this quest is active and the quest giver just died
					if (progress != null 
							&& killedEntity.method_5667().equals(progress.getQuestGiverUuid())
							&& !progress.isClaimed()
							&& !progress.isFailed()) {
						
						// Quest giver died! Fail the quest
						progress.setQuestGiverPos(killedEntity.method_24515());
						progress.setFailed(true);
						QuestAdvancements.triggerQuestFailed(player);
						QuestNetworking.syncQuestToClient(player, progress);
						QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
						player.method_7353(
							class_2561.method_43470("Quest failed: ")
								.method_10852(quest != null ? QuestTranslations.text(quest.title()) : class_2561.method_43470(progress.getQuestId().toString()))
								.method_10852(class_2561.method_43470(". The quest giver died.")),
							false
						);
					}
				}
			}
		});
	}
	
	/**
	 * Periodically track quest giver positions and check if they're still alive
	 */
	private static void registerQuestGiverPositionTracking() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			questGiverTrackingTick++;
			
			// Check quest giver status every 300 ticks (15 seconds)
			if (questGiverTrackingTick < 300) {
				return;
			}
			
			questGiverTrackingTick = 0;
			
			// Check every online player's quests
			for (class_3222 player : server.method_3760().method_14571()) {
				QuestPlayer questPlayer = (QuestPlayer) player;
				
				for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
					if (progress == null || progress.isClaimed() || progress.isFailed()) {
						continue;
					}
					
					// Find the quest giver entity by UUID in the current dimension
					updateQuestGiverPositionOrFailIfInvalid(player, progress);
				}
			}
		});
	}
	
	/**
	 * Find quest giver by UUID in the player's world, update their position if still alive, otherwise fail the quest
	 */
	private static void updateQuestGiverPositionFromUuid(class_3222 player, PlayerQuestProgress progress) {
		updateQuestGiverPositionOrFailIfInvalid(player, progress);
	}

	private static void updateQuestGiverPositionOrFailIfInvalid(class_3222 player, PlayerQuestProgress progress) {
		if (player == null || progress == null || progress.getQuestGiverUuid() == null) {
			return;
		}

		class_1297 entity = player.method_51469().method_14190(progress.getQuestGiverUuid());
		if (entity == null) {
			// The quest giver may not be loaded in the player's current world.
			// Only treat a loaded, dead entity as a quest failure.
			return;
		}

		if (!(entity instanceof class_1309)
				|| entity.method_31481()
				|| !entity.method_5805()) {
			// Quest giver is gone - fail the quest
			failQuestBecauseQuestGiverIsGone(player, progress);
			return;
		}

		updateQuestGiverPosition(player, progress, (class_1309) entity);
	}
	
	/**
	 * Mark quest as failed because quest giver is no longer alive
	 */
	private static void failQuestBecauseQuestGiverIsGone(class_3222 player, PlayerQuestProgress progress) {
		if (player == null || progress == null) {
			return;
		}
		
		if (progress.isClaimed() || progress.isFailed()) {
			return; // Already claimed or failed
		}
		
		// Mark as failed
		progress.setFailed(true);
		QuestAdvancements.triggerQuestFailed(player);
		QuestNetworking.syncQuestToClient(player, progress);
		
		// Notify player
		QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
		player.method_7353(
			class_2561.method_43470("Quest failed: ")
				.method_10852(quest != null ? QuestTranslations.text(quest.title()) : class_2561.method_43470(progress.getQuestId().toString()))
				.method_10852(class_2561.method_43470(". The quest giver is no longer alive.")),
			false
		);
	}
	
	/**
	 * Update quest giver position for a living quest giver
	 */
	private static void updateQuestGiverPosition(class_3222 player, PlayerQuestProgress progress, class_1309 questGiver) {
		if (player == null || progress == null || questGiver == null) {
			return;
		}
		
		class_2338 newPos = questGiver.method_24515();
		
		// Only sync if position changed
		if (progress.getQuestGiverPos() != null && progress.getQuestGiverPos().equals(newPos)) {
			return;
		}
		
		progress.setQuestGiverPos(newPos);
		QuestNetworking.syncQuestToClient(player, progress);
	}

	private static void updateCollectItemObjectives(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress) {
		if (player == null || quest == null || progress == null || progress.isClaimed() || progress.isFailed()) {
			return;
		}

		boolean changed = false;
		for (QuestObjective objective : quest.allObjectives()) {
			if (!objective.isCollectItemObjective() || progress.isObjectiveDelivered(objective.getId()) || !progress.isObjectiveActive(objective)) {
				continue;
			}

			class_1792 item = (class_1792) player.method_51469().method_30349().method_30530(class_7924.field_41197).method_10223(objective.getItemId());
			if (item == null) {
				continue;
			}

			int count = QuestItemMarker.count(player, quest, objective, item, progress);
			int newProgress = Math.min(count, objective.getAmount());

			if (progress.getObjectiveProgress(objective.getId()) != newProgress) {
				progress.setObjectiveProgress(objective.getId(), newProgress, objective.getAmount());
				changed = true;
			}
		}

		if (changed) {
			progress.recomputeCompletion(quest);
			if (QuestDialogueNetworking.autoAdvanceSequentialObjective(player, quest, progress)) {
				return;
			}
			QuestNetworking.syncQuestToClient(player, progress);
		}
	}

	private static boolean matchesRequiredMob(QuestObjective objective, class_2586 blockEntity) {
		return matchesRequiredMob(objective, blockEntity, null);
	}

	private static boolean matchesRequiredMob(QuestObjective objective, class_2586 blockEntity, class_2960 brokenBlockId) {
		if (objective.getRequiredMobId() == null) {
			return true;
		}

		if (brokenBlockId != null && !"minecraft".equals(brokenBlockId.method_12836()) && brokenBlockId.method_12832().contains("spawner")) {
			return true;
		}

		if (blockEntity instanceof class_2636 spawnerBlockEntity) {
			class_2487 nbt = spawnerBlockEntity.method_11390().method_8272(new class_2487());
			class_2487 spawnData = nbt.method_10562("SpawnData");
			class_2487 entityData = spawnData.method_10562("entity");
			class_2960 mobId = class_2960.method_12829(entityData.method_10558("id"));
			if (mobId == null) {
				mobId = class_2960.method_12829(spawnData.method_10558("id"));
			}
			return mobId == null || objective.getRequiredMobId().equals(mobId);
		}

		return true;
	}

	private static boolean matchesObjectiveBlock(QuestObjective objective, class_2680 state, class_2586 blockEntity, class_2960 brokenBlockId) {
		class_2960 requiredBlockId = objective.getBlockId();
		if (requiredBlockId == null || requiredBlockId.equals(brokenBlockId)) {
			return true;
		}

		if (!requiredBlockId.equals(class_7923.field_41175.method_10221(class_2246.field_10260))) {
			return false;
		}

		if (blockEntity instanceof class_2636) {
			return true;
		}

		String path = brokenBlockId == null ? "" : brokenBlockId.method_12832();
		if (path.contains("spawner")) {
			Norsario.LOGGER.info("Accepted spawner-compatible block {} for objective {}.", brokenBlockId, objective.getId());
			return true;
		}

		class_2248 block = state == null ? null : state.method_26204();
		String blockTranslationKey = block == null ? "" : block.method_9539();
		return blockTranslationKey.contains("spawner");
	}

	private static int countItem(class_3222 player, class_1792 item) {
		int count = 0;

		for (int i = 0; i < player.method_31548().method_5439(); i++) {
			class_1799 stack = player.method_31548().method_5438(i);
			if (stack.method_31574(item)) {
				count += stack.method_7947();
			}
		}

		return count;
	}

	private static int getMandatoryTotal(QuestDefinition quest) {
		return getMandatoryTotal(quest, null);
	}

	private static int getMandatoryTotal(QuestDefinition quest, PlayerQuestProgress progress) {
		int total = 0;

		for (QuestObjective objective : quest.allObjectives()) {
			if (objective.isMandatory() && (progress == null || !quest.hasSequentialObjectives() || progress.isObjectiveRequiredNow(objective))) {
				total += progress == null ? objective.getAmount() : progress.getObjectiveRequiredAmount(objective);
			}
		}

		return Math.max(1, total);
	}

	private static void registerPlayerCopy() {
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
			QuestPlayer oldQuestPlayer = (QuestPlayer) oldPlayer;
			QuestPlayer newQuestPlayer = (QuestPlayer) newPlayer;

			newQuestPlayer.norsario$copyQuestDataFrom(oldQuestPlayer);

			for (PlayerQuestProgress progress : newQuestPlayer.norsario$getQuests()) {
				QuestNetworking.syncQuestToClient(newPlayer, progress);
			}

			PENDING_RESPAWN_SYNCS.put(newPlayer.method_5667(), 10);
		});
	}

	private static void registerPlayerWorldChangeSync() {
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			if (player == null) {
				return;
			}

			queueEscortQuestGiverTransfers(player, origin, destination);
			queueCompanionWorldTransfers(player, origin, destination);
			QuestNetworking.syncPlayerTraitsToClient(player);
			QuestNetworking.syncAllQuestsToClient(player);
			PENDING_RESPAWN_SYNCS.put(player.method_5667(), 20);
		});
	}

	private static void queueCompanionWorldTransfers(class_3222 player,
													 class_3218 origin,
													 class_3218 destination) {
		if (player == null || origin == null || destination == null || origin == destination) {
			return;
		}

		Map<UUID, TrackedCompanion> tracked = TRACKED_COMPANIONS.get(player.method_5667());
		if (tracked == null || tracked.isEmpty()) {
			return;
		}

		for (TrackedCompanion companion : tracked.values()) {
			if (companion == null || companion.companionUuid() == null) {
				continue;
			}
			if (companion.worldKey() != origin.method_27983()) {
				continue;
			}

			PENDING_COMPANION_WORLD_TRANSFERS.removeIf(
					pending -> pending.playerUuid.equals(player.method_5667())
							&& pending.companionUuid.equals(companion.companionUuid())
			);
			PENDING_COMPANION_WORLD_TRANSFERS.add(new PendingCompanionWorldTransfer(
					player.method_5667(),
					companion.companionUuid(),
					origin,
					destination,
					companion.lastKnownPos(),
					100
			));
		}
	}

}
