/*
 * Places one quest board per instance of the structures listed in the quest config. Chunk loads,
 * for each configured structure start in the chunk, and villager loads, for the configured
 * structure around the villager, queue a placement keyed by dimension and instance key. The
 * end-of-tick handler then takes one queued entry per tick and runs ensureBoardForStructure. That
 * method asks QuestBoardSpawnState to skip known structures and adopts a board found near a legacy
 * or placement anchor. Otherwise it applies the configured chance with a roll fixed per seed and
 * instance, then searches outward for ground to place a two-block board.
 */
package net.norsario.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.config.QuestConfig;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_4153;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7477;
import net.minecraft.class_7924;

public final class QuestBoardVillageSpawner {
	/**
	 * Static queue shared by all worlds; LinkedHashMap gives first-in first-out order, and
	 * putIfAbsent keeps a structure queued once however many chunks or villagers report it.
	 */
	private static final Map<String, PendingBoardPlacement> PENDING_PLACEMENTS = new LinkedHashMap<>();

	private QuestBoardVillageSpawner() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (PENDING_PLACEMENTS.isEmpty() || server.method_16043()) {
				return;
			}

			// Only the oldest entry is handled each tick, spreading the block scans over ticks. It
			// is removed before processing, so a placement that finds no spot waits until another
			// event queues it again.
			var iterator = PENDING_PLACEMENTS.values().iterator();
			if (!iterator.hasNext()) {
				return;
			}

			PendingBoardPlacement pending = iterator.next();
			iterator.remove();
			// An entry whose world belongs to a different server object is dropped without
			// processing.
			if (pending.world().method_8503() == server) {
				ensureBoardForStructure(pending.world(), pending.structure());
			}
		});

		ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
			class_2378<class_3195> structures = world.method_30349().method_30530(class_7924.field_41246);
			for (class_3449 start : chunk.method_12016().values()) {
				// Starts that fail method_16657 are skipped, matching the check in
				// findContainingStructure.
				if (start == null || !start.method_16657()) {
					continue;
				}

				class_2960 structureId = structures.method_10221(start.method_16656());
				if (!isConfiguredStructure(world, structureId)) {
					continue;
				}

				// The anchor uses the centre of the start's chunk, with the world-wide method_8615
				// height, because no position inside the structure is at hand here.
				class_2338 anchor = new class_2338(
						start.method_34000().method_33940(),
						world.method_8615(),
						start.method_34000().method_33942()
				);

				LocatedBoardStructure located = new LocatedBoardStructure(
						structureInstanceKey(world, structureId, start),
						structureId,
						anchor
				);

				enqueueBoardPlacement(world, located);
			}
		});

		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			if (!(entity instanceof class_1646)) {
				return;
			}

			LocatedBoardStructure located = findConfiguredStructure(world, entity.method_24515());
			if (located != null) {
				enqueueBoardPlacement(world, located);
			}
		});
	}

	private static void enqueueBoardPlacement(class_3218 world, LocatedBoardStructure structure) {
		if (world == null || structure == null) {
			return;
		}

		// Joins the dimension id with the instance key, e.g.
		// "minecraft:overworld|minecraft:overworld|minecraft:village_plains|4|-7"; equal keys
		// collapse to one queued entry.
		String queueKey = String.valueOf(world.method_27983().method_29177()) + "|" + structure.instanceKey();
		PENDING_PLACEMENTS.putIfAbsent(queueKey, new PendingBoardPlacement(world, structure));
	}

	public static class_2338 findVillageStructureAnchor(class_3218 world, class_2338 center) {
		LocatedBoardStructure located = findConfiguredStructure(world, center);
		if (located == null && world != null && center != null) {
			// Falls back to the nearest meeting-point point of interest within 128 blocks and
			// looks up the configured structure there; only the anchor is returned.
			located = world.method_19494()
					.method_20006(
							entry -> entry.method_40225(class_7477.field_39292),
							center,
							128,
							class_4153.class_4155.field_18489
					)
					.map(meetingPos -> findConfiguredStructure(world, meetingPos))
					.orElse(null);
		}
		return located == null ? null : located.anchor();
	}

	private static LocatedBoardStructure findConfiguredStructure(class_3218 world, class_2338 center) {
		if (world == null || center == null) {
			return null;
		}

		class_2378<class_3195> structures = world.method_30349().method_30530(class_7924.field_41246);
		// Selectors are tried in config order, and the first containing structure wins; a leading
		// # names a structure tag, anything else a single structure id, and unparseable ids or
		// unknown tags are skipped.
		for (String selector : QuestConfig.INSTANCE.questBoardStructures()) {
			if (selector.startsWith("#")) {
				class_2960 tagId = class_2960.method_12829(selector.substring(1));
				if (tagId == null) {
					continue;
				}

				Optional<class_6885.class_6888<class_3195>> entries = structures.method_40266(class_6862.method_40092(class_7924.field_41246, tagId));
				if (entries.isEmpty()) {
					continue;
				}

				for (class_6880<class_3195> entry : entries.get()) {
					// A tag entry with no registry key gives a null id, which
					// findContainingStructure rejects.
					class_2960 structureId = entry.method_40230().map(class_5321::method_29177).orElse(null);
					LocatedBoardStructure located = findContainingStructure(world, center, structureId);
					if (located != null) {
						return located;
					}
				}
			} else {
				LocatedBoardStructure located = findContainingStructure(world, center, class_2960.method_12829(selector));
				if (located != null) {
					return located;
				}
			}
		}

		return null;
	}

	private static boolean isConfiguredStructure(class_3218 world, class_2960 structureId) {
		if (world == null || structureId == null) {
			return false;
		}

		class_2378<class_3195> structures = world.method_30349().method_30530(class_7924.field_41246);
		class_3195 structure = structures.method_10223(structureId);
		for (String selector : QuestConfig.INSTANCE.questBoardStructures()) {
			if (!selector.startsWith("#")) {
				if (structureId.equals(class_2960.method_12829(selector))) {
					return true;
				}
				continue;
			}

			class_2960 tagId = class_2960.method_12829(selector.substring(1));
			if (tagId == null) {
				continue;
			}

			Optional<class_6885.class_6888<class_3195>> entries = structures.method_40266(class_6862.method_40092(class_7924.field_41246, tagId));
			// Tag membership is tested by comparing the looked-up structure by identity with each
			// tag entry's value.
			if (entries.isPresent() && entries.get().method_40239().anyMatch(entry -> entry.comp_349() == structure)) {
				return true;
			}
		}

		return false;
	}

	private static LocatedBoardStructure findContainingStructure(class_3218 world, class_2338 center, class_2960 structureId) {
		if (structureId == null) {
			return null;
		}

		class_2378<class_3195> structures = world.method_30349().method_30530(class_7924.field_41246);
		// Ids missing from the registry return null before any lookup.
		if (!structures.method_10250(structureId)) {
			return null;
		}

		class_3195 structure = structures.method_10223(structureId);
		// Asks the world's structure accessor for the start of this structure covering center; a
		// null result means center lies outside one.
		class_3449 start = world.method_27056().method_38854(center, structure);
		if (start == null || !start.method_16657()) {
			return null;
		}

		// Keeps center's height, unlike the chunk-load path, so one instance can be queued with
		// different anchors; the first one queued wins.
		class_2338 anchor = new class_2338(
				start.method_34000().method_33940(),
				center.method_10264(),
				start.method_34000().method_33942()
		);
		String instanceKey = structureInstanceKey(world, structureId, start);
		return new LocatedBoardStructure(instanceKey, structureId, anchor);
	}

	/**
	 * Identifies an instance by dimension, structure id and its start's chunk coordinates, so two
	 * starts of the same structure in different chunks get different keys.
	 */
	private static String structureInstanceKey(class_3218 world, class_2960 structureId, class_3449 start) {
		return String.valueOf(world.method_27983().method_29177())
				+ "|" + structureId
				+ "|" + start.method_34000().field_9181
				+ "|" + start.method_34000().field_9180;
	}

	private static void ensureBoardForStructure(class_3218 world, LocatedBoardStructure structure) {
		class_2338 placementAnchor = structure.anchor();
		if (QuestConfig.INSTANCE.questBoardPreferMeetingPoint()) {
			// When enabled, the nearest meeting point within 96 blocks is used only if it lies in
			// this same instance; otherwise the structure anchor stays.
			placementAnchor = world.method_19494()
					.method_20006(
							entry -> entry.method_40225(class_7477.field_39292),
							structure.anchor(),
							96,
							class_4153.class_4155.field_18489
					)
					.filter(meetingPos -> {
						LocatedBoardStructure meetingStructure = findConfiguredStructure(world, meetingPos);
						return meetingStructure != null && structure.instanceKey().equals(meetingStructure.instanceKey());
					})
					.orElse(structure.anchor());
		}

		QuestBoardSpawnState spawnState = QuestBoardSpawnState.get(world);
		// Registered structures are never processed again, including ones that lost the chance
		// roll or found no board after migration.
		if (spawnState.hasRegisteredStructure(structure.instanceKey())) {
			return;
		}

		// Tries the exact placement anchor first, then any legacy anchor within 192 blocks of the
		// structure anchor.
		class_2338 legacyAnchor = spawnState.hasLegacyAnchor(placementAnchor)
				? placementAnchor
				: spawnState.findLegacyAnchorNear(structure.anchor(), 192);

		// A legacy anchor means a board was recorded under the old keys: a board found there is
		// adopted, the legacy key is removed, and the structure is registered either way, so no
		// new board is placed.
		if (legacyAnchor != null) {
			boolean found = findExistingBoard(world, structure.instanceKey(), legacyAnchor, spawnState);
			spawnState.migrateLegacyAnchor(structure.instanceKey(), legacyAnchor);
			if (!found) {
				spawnState.registerBoard(structure.instanceKey(), null, null);
			}
			return;
		}

		if (findExistingBoard(world, structure.instanceKey(), placementAnchor, spawnState)) {
			return;
		}

		double chance = QuestBoardKillQuestManager.INSTANCE.getBoardVillageChance();
		// A chance of 0 or less neither places nor registers, so later events check the structure
		// again; 1 or more skips the roll.
		if (chance <= 0.0) {
			return;
		}

		// The roll lies in [0,1); e.g. with chance 0.25 a roll of 0.6 registers the structure
		// without a board and stops for good.
		if (chance < 1.0 && deterministicStructureRoll(world, structure) >= chance) {
			spawnState.registerBoard(structure.instanceKey(), null, null);
			return;
		}

		// If no spot is found, nothing is registered, so a later event retries.
		tryPlaceBoard(world, structure.instanceKey(), placementAnchor, spawnState);
	}

	private static boolean findExistingBoard(class_3218 world, String structureKey, class_2338 placementAnchor, QuestBoardSpawnState spawnState) {
		// Scans a square of side 2*radius+1 around the anchor, from 16 below to 16 above, skipping
		// columns in unloaded chunks; the first board block found wins.
		int radius = QuestConfig.INSTANCE.questBoardPlacementSearchRadius();
		class_2338.class_2339 cursor = new class_2338.class_2339();
		for (int x = placementAnchor.method_10263() - radius; x <= placementAnchor.method_10263() + radius; x++) {
			for (int z = placementAnchor.method_10260() - radius; z <= placementAnchor.method_10260() + radius; z++) {
				if (!world.method_14178().method_12123(x >> 4, z >> 4)) {
					continue;
				}

				for (int y = placementAnchor.method_10264() - 16; y <= placementAnchor.method_10264() + 16; y++) {
					cursor.method_10103(x, y, z);
					if (!world.method_8320(cursor).method_27852(ModBlocks.QUEST_BOARD)) {
						continue;
					}

					class_2680 foundState = world.method_8320(cursor);
					// An upper half maps to the block below, so the registered position is always
					// the lower half.
					class_2338 lowerPos = foundState.method_11654(QuestBoardBlock.HALF) == class_2756.field_12609
							? cursor.method_10074().method_10062()
							: cursor.method_10062();
					class_2680 lowerState = world.method_8320(lowerPos);
					// Restore a missing upper half above an existing lower half
					if (lowerState.method_27852(ModBlocks.QUEST_BOARD) && world.method_8320(lowerPos.method_10084()).method_26215()) {
						world.method_8652(lowerPos.method_10084(), lowerState.method_11657(QuestBoardBlock.HALF, class_2756.field_12609), 3);
					}

					// The board id stays null when the lower position holds no quest board entity.
					QuestBoardBlockEntity board = world.method_8321(lowerPos) instanceof QuestBoardBlockEntity foundBoard ? foundBoard : null;
					spawnState.registerBoard(structureKey, lowerPos, board == null ? null : board.getBoardId());
					return true;
				}
			}
		}

		return false;
	}

	private static void tryPlaceBoard(class_3218 world, String structureKey, class_2338 placementAnchor, QuestBoardSpawnState spawnState) {
		int maximumRadius = QuestConfig.INSTANCE.questBoardPlacementSearchRadius();

		// The first pass accepts only preferred ground blocks; the second accepts any solid ground
		// that passes the other checks.
		for (int placementPass = 0; placementPass < 2; placementPass++) {
			boolean preferredGroundOnly = placementPass == 0;
			// Rings start at radius 3, so the 5x5 square centred on the anchor is never used.
			for (int radius = 3; radius <= maximumRadius; radius++) {
				for (int xOffset = -radius; xOffset <= radius; xOffset++) {
					for (int zOffset = -radius; zOffset <= radius; zOffset++) {
						// Keeps only cells on the ring's edge; e.g. radius 3 gives the 24 cells
						// where |x| or |z| equals 3.
						if (Math.abs(xOffset) != radius && Math.abs(zOffset) != radius) {
							continue;
						}

						int x = placementAnchor.method_10263() + xOffset;
						int z = placementAnchor.method_10260() + zOffset;
						if (!world.method_14178().method_12123(x >> 4, z >> 4)) {
							continue;
						}

						// The resulting pos is the heightmap's top value in the column, the first
						// position above the surface block.
						int groundY = world.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
						class_2338 pos = new class_2338(x, groundY + 1, z);
						if (!canPlaceBoard(world, pos, preferredGroundOnly)) {
							continue;
						}

						// Faces back toward the anchor, using the direction nearest to the flat
						// vector from the spot to the anchor; a non-horizontal result falls back
						// to field_11043.
						class_2350 facing = class_2350.method_10147(
								placementAnchor.method_10263() - x,
								0.0F,
								placementAnchor.method_10260() - z
						);
						if (!facing.method_10166().method_10179()) {
							facing = class_2350.field_11043;
						}

						class_2680 state = ModBlocks.QUEST_BOARD.method_9564().method_11657(QuestBoardBlock.FACING, facing);
						// If the lower half is not set, the spot is skipped; the upper half's
						// result is not checked.
						if (!world.method_8652(pos, state, 3)) {
							continue;
						}

						world.method_8652(pos.method_10084(), state.method_11657(QuestBoardBlock.HALF, class_2756.field_12609), 3);
						if (world.method_8321(pos) instanceof QuestBoardBlockEntity board) {
							// Offers are filled from the world's random before the board's id is
							// registered.
							board.ensureOffers(world.field_9229);
							spawnState.registerBoard(structureKey, pos, board.getBoardId());
						} else {
							spawnState.registerBoard(structureKey, pos, null);
						}
						return;
					}
				}
			}
		}
	}

	private static boolean canPlaceBoard(class_3218 world, class_2338 pos, boolean preferredGroundOnly) {
		// The spot must be inside the world border, replaceable and fluid-free at both halves, and
		// on solid ground that is not a well-like block. There must be no fluid in the box that
		// hasNearbyFluid checks, and on the first pass the ground must be a preferred block.
		class_2680 ground = world.method_8320(pos.method_10074());
		return world.method_8621().method_11952(pos)
				&& world.method_8320(pos).method_45474()
				&& world.method_8320(pos.method_10084()).method_45474()
				&& world.method_8316(pos).method_15769()
				&& world.method_8316(pos.method_10084()).method_15769()
				&& ground.method_26212(world, pos.method_10074())
				&& !isWellLikeGround(ground)
				&& !hasNearbyFluid(world, pos)
				&& (!preferredGroundOnly || isPreferredVillageGround(ground));
	}

	private static boolean isPreferredVillageGround(class_2680 ground) {
		return ground.method_27852(class_2246.field_10219)
				|| ground.method_27852(class_2246.field_10194)
				|| ground.method_27852(class_2246.field_10566)
				|| ground.method_27852(class_2246.field_10253)
				|| ground.method_27852(class_2246.field_10520)
				|| ground.method_27852(class_2246.field_10102)
				|| ground.method_27852(class_2246.field_10534)
				|| ground.method_27852(class_2246.field_10491)
				|| ground.method_27852(class_2246.field_10415);
	}

	private static boolean isWellLikeGround(class_2680 ground) {
		return ground.method_27852(class_2246.field_10445)
				|| ground.method_27852(class_2246.field_9989)
				|| ground.method_27852(class_2246.field_10056)
				|| ground.method_27852(class_2246.field_10065);
	}

	private static boolean hasNearbyFluid(class_3218 world, class_2338 pos) {
		class_2338.class_2339 cursor = new class_2338.class_2339();
		// The box is 5x4x5 around pos, from 2 below to 1 above; only loaded chunks are checked, so
		// fluid in unloaded chunks is not seen.
		for (int x = -2; x <= 2; x++) {
			for (int y = -2; y <= 1; y++) {
				for (int z = -2; z <= 2; z++) {
					cursor.method_10103(pos.method_10263() + x, pos.method_10264() + y, pos.method_10260() + z);
					if (world.method_14178().method_12123(cursor.method_10263() >> 4, cursor.method_10260() >> 4)
							&& !world.method_8316(cursor).method_15769()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// Same world seed and structure always give the same roll
	private static double deterministicStructureRoll(class_3218 world, LocatedBoardStructure structure) {
		// The int hash is promoted to long before the multiply, then XORed with the world seed and
		// a fixed constant; the result seeds a fresh random whose first double is the roll.
		long seed = world.method_8412() ^ (structure.instanceKey().hashCode() * -7046029254386353131L) ^ 0x51424f415244L;
		return class_5819.method_43049(seed).method_43058();
	}

	private record LocatedBoardStructure(String instanceKey, class_2960 structureId, class_2338 anchor) {
	}

	private record PendingBoardPlacement(class_3218 world, LocatedBoardStructure structure) {
	}
}
