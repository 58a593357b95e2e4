/*
 * Carries the quest board screen between server and client: open checks the player and board,
 * writes the board header and one row per visible offer into a buffer, and sends it as the open
 * payload. The accept payload is decoded on the receiving thread and passed to the server thread.
 * There, accept checks everything again, starts the quest under a derived giver UUID, runs
 * delivery, protection, escort and threat setup, and reopens the screen. Claiming a finished
 * contract grants its rewards and credits reputation to the board whose UUID is embedded in the
 * quest id path.
 */
package net.norsario.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.norsario.block.QuestBoardBlockEntity;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardDeliveryData;
import net.norsario.block.QuestBoardEscortData;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.block.QuestBoardReputationState;
import net.norsario.block.QuestBoardVillageSpawner;
import net.norsario.config.QuestBoardContractConfig;
import net.norsario.config.QuestConfig;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestAdvancements;
import net.norsario.quest.QuestBoardContractEvaluation;
import net.norsario.quest.QuestBoardContractEvaluator;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestEvents;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.norsario.quest.QuestTranslations;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8710;

public final class QuestBoardNetworking {
	public static final class_2960 OPEN = class_2960.method_60655("norsario",
			"open_quest_board");
	public static final class_2960 ACCEPT = class_2960.method_60655("norsario",
			"accept_quest_board_offer");

	/**
	 * Both ids share QuestPacketPayload as their payload type; only the registration below decides
	 * which direction each one travels.
	 */
	public static final class_8710.class_9154<QuestPacketPayload> OPEN_PAYLOAD = new class_8710.class_9154<>(OPEN);
	public static final class_8710.class_9154<QuestPacketPayload> ACCEPT_PAYLOAD = new class_8710.class_9154<>(ACCEPT);

	private QuestBoardNetworking() {
	}

	/**
	 * Must run before any send or receiver registration; open is registered server-to-client only
	 * and accept client-to-server only.
	 */
	public static void registerPayloadTypes() {
		PayloadTypeRegistry.playS2C().register(OPEN_PAYLOAD, QuestPacketPayload.codec(OPEN_PAYLOAD));
		PayloadTypeRegistry.playC2S().register(ACCEPT_PAYLOAD, QuestPacketPayload.codec(ACCEPT_PAYLOAD));
	}

	public static void registerServerReceivers() {
		// The client must write a block position and then a quest id, in this order. The buffer is
		// read on the receiving thread, and all world work is deferred to the server thread
		// through execute.
		ServerPlayNetworking.registerGlobalReceiver(ACCEPT_PAYLOAD, (payload, context) -> {
			class_2540 buf = payload.buf();
			class_2338 pos = buf.method_10811();
			class_2960 questId = buf.method_10810();
			context.server().execute(() -> accept(context.player(), pos, questId));
		});
	}

	/**
	 * Returns without sending anything for non-server players, for positions that hold no
	 * QuestBoardBlockEntity, or when the player is beyond the 64.0 threshold from the block's
	 * center.
	 */
	public static void open(class_1657 player, class_2338 pos) {
		if (!(player instanceof class_3222 serverPlayer)) {
			return;
		}
		if (!(serverPlayer.method_37908().method_8321(pos) instanceof QuestBoardBlockEntity board)) {
			return;
		}
		if (serverPlayer.method_5707(class_243.method_24953(pos)) > 64.0D) {
			return;
		}

		// Offers are prepared before they are read below.
		board.ensureOffers(serverPlayer.method_59922());
		class_2540 buf = PacketByteBufs.create();
		buf.method_10807(pos);
		int reputation = board.getReputation();
		int level = board.getBoardLevel();
		// Header order is level, reputation, current threshold, next threshold, then seconds until
		// refresh. The client must read these five ints in the same order.
		buf.method_53002(level);
		buf.method_53002(reputation);
		buf.method_53002(QuestBoardContractConfig.INSTANCE.currentBoardLevelThreshold(level));
		buf.method_53002(QuestBoardContractConfig.INSTANCE.nextBoardLevelThreshold(level));
		buf.method_53002(board.getSecondsUntilRefresh());
		// Send one row per visible offer together with its original board slot.
		List<QuestDefinition> offers = new ArrayList<>();
		// Runs parallel to offers: index i holds the board slot of offers.get(i), so slot numbers
		// survive skipped entries. Example: board slots [a, null, c] give offers [a, c] and
		// offerSlots [0, 2].
		List<Integer> offerSlots = new ArrayList<>();
		QuestPlayer questPlayer = serverPlayer instanceof QuestPlayer asQuestPlayer ? asQuestPlayer : null;
		for (int slot = 0; slot < board.getOffers().size(); slot++) {
			class_2960 id = board.getOffers().get(slot);
			if (id == null) {
				continue;
			}
			// With individual offers, a quest the player already has progress for is hidden from
			// that player only; the board's own list is left unchanged.
			if (QuestConfig.INSTANCE.individualBoardOffers() && questPlayer != null
					&& questPlayer.norsario$getQuest(id) != null) {
				continue;
			}
			QuestDefinition quest = QuestManager.INSTANCE.getQuest(id);
			// Ids with no loaded definition are skipped too, so the count written below can be
			// smaller than the board's slot count.
			if (quest != null) {
				offers.add(quest);
				offerSlots.add(slot);
			}
		}
		// The count is written after filtering, so it matches the rows that follow.
		buf.method_53002(offers.size());
		for (int index = 0; index < offers.size(); index++) {
			QuestDefinition quest = offers.get(index);
			int slot = offerSlots.get(index);
			// Per-row layout is slot, skin, id, title, summary line, objective text, reward text,
			// four evaluation values, danger stars, then the profitability id.
			buf.method_53002(slot);
			buf.method_53002(board.getOfferSkin(slot));
			buf.method_10812(quest.id());
			buf.method_10814(quest.title());
			buf.method_10814(quest.offerSummaryLine());
			buf.method_10814(objectiveSummary(quest));
			buf.method_10814(rewardSummary(quest));
			QuestBoardContractEvaluation evaluation = QuestBoardContractEvaluator
					.evaluate(QuestBoardKillQuestManager.INSTANCE.getContract(quest.id()));
			buf.method_52940(evaluation.objectiveValue());
			buf.method_52940(evaluation.dangerScore());
			buf.method_52940(evaluation.rewardValue());
			buf.method_52940(evaluation.profitability());
			buf.method_53002(evaluation.dangerStars());
			buf.method_10814(evaluation.profitabilityId());
		}
		ServerPlayNetworking.send(serverPlayer, new QuestPacketPayload(OPEN_PAYLOAD, buf));
	}

	/**
	 * The client supplies only a position and an id, so the distance and board checks from open
	 * are repeated here. The quest id must also still be in the board's current offers.
	 */
	private static void accept(class_3222 player, class_2338 pos, class_2960 questId) {
		if (player == null || questId == null || player.method_5707(class_243.method_24953(pos)) > 64.0D) {
			return;
		}
		if (!(player.method_37908().method_8321(pos) instanceof QuestBoardBlockEntity board)
				|| !board.getOffers().contains(questId) || !(player instanceof QuestPlayer questPlayer)) {
			return;
		}

		QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
		if (quest == null) {
			return;
		}
		PlayerQuestProgress existing = questPlayer.norsario$getQuest(questId);
		// With individual offers, any existing entry blocks a retake. With shared offers, only an
		// entry that is neither claimed nor failed blocks it, so a claimed or failed quest can be
		// taken again.
		if (existing != null && (QuestConfig.INSTANCE.individualBoardOffers()
				|| (!existing.isClaimed() && !existing.isFailed()))) {
			player.method_7353(class_2561.method_43471("message.norsario.quest_board.already_active"), false);
			open(player, pos);
			return;
		}

		// The contract's giver ID is derived deterministically from the board and the
		// quest, and also from the player when board offers are individual.
		UUID contractGiverId = contractGiverId(board.getBoardId(), questId);
		// Mixing in the player UUID gives each player a separate giver id for the same board and
		// quest.
		if (QuestConfig.INSTANCE.individualBoardOffers()) {
			contractGiverId = UUID.nameUUIDFromBytes(
					(contractGiverId + "|" + player.method_5667()).getBytes(StandardCharsets.UTF_8));
		}
		questPlayer.norsario$startQuest(questId, contractGiverId, pos);
		// The new progress is looked up by giver id and must be this quest and still live.
		// Otherwise the screen is only reopened, with no further setup.
		PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(contractGiverId);
		if (progress == null || !questId.equals(progress.getQuestId()) || progress.isClaimed()
				|| progress.isFailed()) {
			open(player, pos);
			return;
		}
		QuestNetworking.enforceTrackedQuestLimit(player, progress);
		for (String trait : quest.traitsOnAccept()) {
			questPlayer.norsario$addTrait(trait);
		}

		QuestBoardContract boardContract = QuestBoardKillQuestManager.INSTANCE.getContract(questId);
		// If the current delivery settings differ from the stored ones, the contract is rebuilt
		// with them and registered again. quest is replaced by the new definition so later syncs
		// send the updated one.
		if (boardContract != null && boardContract.delivery() != null) {
			QuestBoardDeliveryData currentDelivery = QuestBoardKillQuestManager.INSTANCE
					.resolveCurrentDeliverySettings(boardContract.delivery());
			if (!currentDelivery.equals(boardContract.delivery())) {
				boardContract = new QuestBoardContract(boardContract.questId(), boardContract.entityId(),
						boardContract.amount(), boardContract.rewards(), boardContract.spawnGroup(), currentDelivery,
						boardContract.protection(), boardContract.incursion(), boardContract.escort());
				QuestBoardKillQuestManager.INSTANCE.register(boardContract);
				quest = boardContract.toQuestDefinition();
			}
		}
		if (boardContract != null && boardContract.protection() != null) {
			QuestBoardProtectionData protection = QuestBoardKillQuestManager.INSTANCE
					.resolveCurrentProtectionSettings(boardContract.protection());
			// A non-positive minimum distance targets this board's own village: its anchor is
			// searched from the board position and stored as the threat target. Otherwise a
			// progressive search for a distant structure is started.
			if (protection.minStructureDistance() <= 0) {
				class_2338 villageAnchor = QuestBoardVillageSpawner.findVillageStructureAnchor(player.method_51469(),
						pos);
				if (villageAnchor == null) {
					// Each setup failure below follows one pattern: mark the progress failed, sync
					// definition and progress so the client sees it, message the player, and
					// return before the offer is removed.
					progress.setFailed(true);
					QuestNetworking.syncQuestDefinitionToClient(player, quest);
					QuestNetworking.syncQuestToClient(player, progress);
					player.method_7353(
							class_2561.method_43470("Contract could not start because this village was not found."),
							false);
					return;
				}
				progress.setThreatTargetPos(villageAnchor);
			} else if (!QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(player, quest,
					contractGiverId, progress, protection.structureId(), pos, protection.searchRadius(),
					protection.minStructureDistance())) {
				progress.setFailed(true);
				QuestNetworking.syncQuestDefinitionToClient(player, quest);
				QuestNetworking.syncQuestToClient(player, progress);
				player.method_7353(class_2561.method_43470("Contract destination search could not be started."),
						false);
				return;
			}
		}
		if (boardContract != null && boardContract.escort() != null) {
			QuestBoardEscortData escort = boardContract.escort();
			// The escort villager takes contractGiverId as its UUID, so any entity already holding
			// that UUID is cleared with method_31472 first.
			class_1297 previousEscort = player.method_51469().method_14190(contractGiverId);
			if (previousEscort != null) {
				previousEscort.method_31472();
			}

			class_1646 villager = class_1299.field_6077.method_5883(player.method_51469());
			if (villager == null) {
				progress.setFailed(true);
				QuestNetworking.syncQuestDefinitionToClient(player, quest);
				QuestNetworking.syncQuestToClient(player, progress);
				player.method_7353(class_2561.method_43470(
						"Contract could not start because the escorted villager could not be created."), false);
				return;
			}

			// The UUID ties the villager to this progress entry through the giver id. The villager
			// instance is passed to findEscortSpawnPos so its own box can be tested there.
			villager.method_5826(contractGiverId);
			class_2338 escortSpawnPos = findEscortSpawnPos(player, villager);
			villager.method_5808(escortSpawnPos.method_10263() + 0.5D, escortSpawnPos.method_10264(),
					escortSpawnPos.method_10260() + 0.5D, player.method_36454(), 0.0F);
			villager.method_5665(QuestTranslations.text(escort.villagerName()));
			villager.method_5880(true);
			villager.method_5971();
			if (villager instanceof QuestGiver questGiver) {
				// The escorted villager must not offer quests of its own.
				questGiver.norsario$setQuestId(null);
				questGiver.norsario$setRumor(null, "");
				questGiver.norsario$setQuestRollDone(true);
			}
			if (!player.method_51469().method_8649(villager)) {
				progress.setFailed(true);
				QuestNetworking.syncQuestDefinitionToClient(player, quest);
				QuestNetworking.syncQuestToClient(player, progress);
				player.method_7353(class_2561.method_43470(
						"Contract could not start because the escorted villager could not be spawned."), false);
				return;
			}

			// If the destination search cannot start, the villager spawned just above is removed
			// again before the quest is marked failed.
			progress.setQuestGiverPos(villager.method_24515());
			if (!QuestThreatTargetSpawner.startProgressiveStructureDestinationLocate(player, quest, contractGiverId,
					progress, escort.structureId(), pos, escort.searchRadius(),
					escort.minStructureDistance())) {
				villager.method_31472();
				progress.setFailed(true);
				QuestNetworking.syncQuestDefinitionToClient(player, quest);
				QuestNetworking.syncQuestToClient(player, progress);
				player.method_7353(class_2561.method_43470("Contract destination search could not be started."),
						false);
				return;
			}
		}

		QuestEvents.prepareBreakBlockObjectives(player, quest, progress, pos, player.method_31478());
		if (quest.hasThreatTarget()) {
			boolean prepared = QuestThreatTargetSpawner.prepareThreatTarget(player, player.method_51469(), quest,
					contractGiverId, progress, pos, player.method_24515());
			if (!prepared) {
				progress.setFailed(true);
				QuestNetworking.syncQuestDefinitionToClient(player, quest);
				QuestNetworking.syncQuestToClient(player, progress);
				player.method_7353(class_2561.method_43470(
						"Contract could not start because its threat group could not be spawned."), false);
				return;
			}
		}
		// A shared board drops the accepted offer for everyone and calls method_8413 with the
		// unchanged state so listeners see the change. Individual boards keep the offer.
		if (!QuestConfig.INSTANCE.individualBoardOffers()) {
			board.removeOffer(questId);
			player.method_37908().method_8413(pos, player.method_37908().method_8320(pos),
					player.method_37908().method_8320(pos), 3);
		}
		player.method_37908().method_8396(null, pos, class_3417.field_17481, class_3419.field_15245, 0.9F, 1.15F);
		QuestNetworking.syncQuestDefinitionToClient(player, quest);
		QuestNetworking.syncQuestToClient(player, progress);
		QuestNetworking.syncPlayerTraitsToClient(player);
		QuestNetworking.sendQuestNotification(player, 0, quest.title());
		// Reopening sends a fresh board payload that reflects the accepted offer.
		open(player, pos);
	}

	/**
	 * Name-based UUIDs are deterministic, so the same board and quest always yield the same giver
	 * id, and progress started earlier can be found again. The key has the form
	 * "<boardId>|<questId>".
	 */
	private static UUID contractGiverId(UUID boardId, class_2960 questId) {
		String contractKey = boardId + "|" + questId;
		return UUID.nameUUIDFromBytes(contractKey.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Tries up to 128 random offsets in an 11x11 square, keeping only those with squared
	 * horizontal distance 1 to 25: inside radius 5 and not the player's own column. Each kept
	 * offset tries five heights around a random start. The first candidate with a solid top face
	 * below and room for the villager wins; otherwise the player's own position is returned.
	 */
	private static class_2338 findEscortSpawnPos(class_3222 player, class_1646 villager) {
		class_2338 playerPos = player.method_24515();
		final class_3218 world = player.method_51469();

		for (int attempt = 0; attempt < 128; attempt++) {
			int dx = world.field_9229.method_39332(-5, 5);
			int dz = world.field_9229.method_39332(-5, 5);
			int horizontalDistanceSquared = dx * dx + dz * dz;
			if (horizontalDistanceSquared < 1 || horizontalDistanceSquared > 25) {
				continue;
			}

			int startYOffset = world.field_9229.method_39332(-2, 2);
			for (int offset = 0; offset < 5; offset++) {
				// Offsets from the start alternate 0, -1, +1, -2, +2: offset 1 gives -((1+1)/2) =
				// -1, offset 2 gives 2/2 = 1, offset 3 gives -2, offset 4 gives 2.
				int dy = startYOffset + (offset % 2 == 0 ? offset / 2 : -((offset + 1) / 2));
				class_2338 candidate = playerPos.method_10069(dx, dy, dz);
				class_2338 floor = candidate.method_10074();
				if (!world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
					continue;
				}

				// The villager is moved to the candidate so that method_17892 tests its own box
				// there; the caller positions it again afterwards.
				villager.method_5808(candidate.method_10263() + 0.5D, candidate.method_10264(),
						candidate.method_10260() + 0.5D, player.method_36454(), 0.0F);
				if (world.method_17892(villager)) {
					return candidate.method_10062();
				}
			}
		}

		return playerPos.method_10062();
	}

	/**
	 * XP becomes "N XP", and an item becomes "count x path" with underscores as spaces; 3 of
	 * minecraft:iron_ingot gives "3x iron ingot". Other reward kinds are left out, and a quest
	 * with none yields an empty string.
	 */
	private static String rewardSummary(QuestDefinition quest) {
		List<String> rewards = new ArrayList<>();
		for (QuestReward reward : quest.rewards()) {
			if (reward.isXp()) {
				rewards.add(reward.getAmount() + " XP");
			} else if (reward.isItem() && reward.getItemId() != null) {
				rewards.add(reward.getCount() + "x " + reward.getItemId().method_12832().replace('_', ' '));
			}
		}
		return String.join(" • ", rewards);
	}

	/**
	 * Delivery, placement, bring and escort objectives return their own text at once, so the first
	 * one met overrides any kill targets collected before it. Kill objectives accumulate: 1 zombie
	 * and 3 skeleton give "Eliminate 1 zombie and 3 skeletons". Plurals just append "s".
	 */
	private static String objectiveSummary(QuestDefinition quest) {
		if (quest == null)
			return "Eliminate the reported threats";

		// Kill objectives are collected and summarized together, along with an
		// optional spawner break requirement.
		List<String> targets = new ArrayList<>();
		boolean destroySpawner = false;
		for (QuestObjective objective : quest.allObjectives()) {
			if (objective == null)
				continue;
			if (objective.isKillEntityObjective() && objective.getEntityId() != null) {
				int amount = objective.getAmount();
				String name = objective.getEntityId().method_12832().replace('_', ' ');
				targets.add(amount + " " + name + (amount == 1 ? "" : "s"));
			} else if (objective.isBreakBlockObjective()
					&& class_2960.method_60655("minecraft", "spawner").equals(objective.getBlockId())) {
				destroySpawner = true;
			} else if (objective.isCollectItemObjective() && objective.getItemId() != null) {
				int amount = objective.getAmount();
				String name = objective.getItemId().method_12832().replace('_', ' ');
				return "Deliver " + amount + " " + name + (amount == 1 ? "" : "s");
			} else if (objective.isPlaceBlockObjective() && objective.getBlockId() != null) {
				int amount = objective.getAmount();
				String name = objective.getBlockId().method_12832().replace('_', ' ');
				return "Place " + amount + " " + name + (amount == 1 ? "" : "s") + " in the target village";
			} else if (objective.isBringEntityObjective() && objective.getEntityId() != null) {
				int amount = objective.getAmount();
				String name = objective.getEntityId().method_12832().replace('_', ' ');
				return "Bring " + amount + " " + name + (amount == 1 ? "" : "s") + " to the target village";
			} else if (objective.isEscortEntityObjective()) {
				// Returned as a translation key rather than English text.
				return "screen.norsario.quest_board.escort_objective";
			}
		}
		if (destroySpawner && !targets.isEmpty()) {
			return "Eliminate " + String.join(" and ", targets) + ", then destroy the spawner";
		}
		return targets.isEmpty() ? "Complete the contract objective" : "Eliminate " + String.join(" and ", targets);
	}

	/**
	 * Returns true only after granting rewards. The quest must be a village contract that is
	 * completed, not claimed and not failed, and the player must be a QuestPlayer.
	 */
	public static boolean tryClaimCompletedContract(class_3222 player, QuestDefinition quest,
			PlayerQuestProgress progress) {
		if (player == null || quest == null || progress == null || !isVillageContract(quest.id())) {
			return false;
		}
		if (!progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
			return false;
		}
		if (!(player instanceof QuestPlayer questPlayer)) {
			return false;
		}

		for (QuestReward reward : quest.rewards()) {
			if (reward.isXp()) {
				player.method_7255(reward.getAmount());
			} else if (reward.isItem() && reward.getItemStackData() != null) {
				class_1799 stack = reward.getItemStackData().createStack(player.method_51469());
				// If insertion fails or leaves a remainder, what is left of the stack is dropped
				// at the player instead.
				if (!player.method_31548().method_7394(stack) || !stack.method_7960()) {
					player.method_7328(stack, false);
				}
			}
		}
		for (String trait : quest.traitsOnComplete()) {
			questPlayer.norsario$addTrait(trait);
		}

		progress.setSyncData(progress.getProgress(), true, true, false);
		// Only quest board contracts carry a board UUID, so other village contracts earn no board
		// reputation here.
		creditContractReputation(player, quest.id());
		QuestNetworking.syncQuestToClient(player, progress);
		QuestNetworking.syncPlayerTraitsToClient(player);
		QuestNetworking.sendQuestNotification(player, 1, quest.title());
		QuestAdvancements.triggerQuestClaimed(player, quest);
		player.method_7353(class_2561.method_43471("message.norsario.quest_board.completed")
				.method_10852(class_2561.method_43470(" ")).method_10852(QuestTranslations.text(quest.title())),
				false);
		return true;
	}

	private static void creditContractReputation(class_3222 player, class_2960 questId) {
		UUID boardId = boardIdFromContract(questId);
		QuestBoardContract contract = QuestBoardKillQuestManager.INSTANCE.getContract(questId);
		if (boardId == null || contract == null) {
			return;
		}
		// Difficulty comes from the spawn group, else from the incursion guards, else defaults to
		// "common". A level-up message is sent only when the level for the new reputation exceeds
		// the one for the old.
		String difficulty = contract.spawnGroup() != null ? contract.spawnGroup().difficulty()
				: contract.incursion() != null && contract.incursion().guards() != null
						? contract.incursion().guards().difficulty()
						: "common";
		int amount = QuestBoardContractConfig.INSTANCE.reputationReward(difficulty);
		int before = QuestBoardReputationState.get(player.method_51469()).reputation(boardId);
		int after = QuestBoardReputationState.get(player.method_51469()).addReputation(boardId, amount);
		int oldLevel = QuestBoardContractConfig.INSTANCE.boardLevel(before);
		int newLevel = QuestBoardContractConfig.INSTANCE.boardLevel(after);
		if (newLevel > oldLevel) {
			player.method_7353(class_2561.method_43470("Quest Board reached level " + newLevel + "!"), false);
		}
	}

	/**
	 * Rebuilds a dashed UUID from a 32-character second path segment split 8-4-4-4-12. Returns
	 * null for non-board ids, for a missing or wrong-length segment, or when parsing fails.
	 */
	private static UUID boardIdFromContract(class_2960 questId) {
		if (!isQuestBoardContract(questId)) {
			return null;
		}
		// quest_board_contract/<uuid32>/...
		String[] parts = questId.method_12832().split("/");
		if (parts.length >= 2 && parts[1].length() == 32) {
			String value = parts[1];
			try {
				return java.util.UUID.fromString(value.substring(0, 8) + "-" + value.substring(8, 12) + "-"
						+ value.substring(12, 16) + "-" + value.substring(16, 20) + "-" + value.substring(20));
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Every board that boardIdsWithin reports within 192 of the giver position gets the same
	 * village-quest amount; with no boards nearby, nothing changes.
	 */
	public static void creditNearbyVillageBoard(class_3222 player, class_2338 giverPos) {
		if (player == null || giverPos == null)
			return;
		QuestBoardReputationState state = QuestBoardReputationState.get(player.method_51469());
		int amount = QuestBoardContractConfig.INSTANCE.villageQuestReputationReward();
		for (UUID boardId : state.boardIdsWithin(giverPos, 192)) {
			state.addReputation(boardId, amount);
		}
	}

	public static boolean isVillageContract(class_2960 questId) {
		// The namespace must be norsario, and either a village_contract_ path prefix or a quest
		// board contract path qualifies.
		return questId != null && "norsario".equals(questId.method_12836())
				&& (questId.method_12832().startsWith("village_contract_") || isQuestBoardContract(questId));
	}

	public static boolean isQuestBoardContract(class_2960 questId) {
		return questId != null && "norsario".equals(questId.method_12836())
				&& questId.method_12832().startsWith("quest_board_contract/");
	}
}
