/*
 * Keeps a per-world record, saved with the world, of which structure instances already have a
 * quest board, keyed by a structure instance key and holding the board's lower-half position and
 * id when known. get fetches or creates the instance, registerBoard and migrateLegacyAnchor change
 * the map and flag it for saving, method_75 writes it as a list, and fromNbt reads it back.
 * fromNbt also loads two older layouts as entries keyed by "legacy:" plus a packed block position,
 * which the spawner later finds by position and removes once a structure is matched.
 */
package net.norsario.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

final class QuestBoardSpawnState extends class_18 {
	private static final String STATE_ID = "norsario_quest_boards";
	private static final String STRUCTURE_BOARDS_KEY = "StructureBoards";
	private static final String PREVIOUS_VILLAGE_BOARDS_KEY = "VillageBoards";
	private static final String LEGACY_GENERATED_BELLS_KEY = "GeneratedBells";
	private static final String LEGACY_PREFIX = "legacy:";
	/**
	 * Factory pair for the state manager: the constructor gives an empty state when nothing is
	 * saved, and fromNbt loads saved data; the third argument is passed as null.
	 */
	private static final class_18.class_8645<QuestBoardSpawnState> TYPE = new class_18.class_8645<>(
			QuestBoardSpawnState::new,
			QuestBoardSpawnState::fromNbt,
			null
	);

	/**
	 * Insertion order is kept, so saving writes entries in the order they were first added; legacy
	 * keys share this map with real structure keys.
	 */
	private final Map<String, BoardEntry> boardsByStructure = new LinkedHashMap<>();

	static QuestBoardSpawnState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, STATE_ID);
	}

	boolean hasRegisteredStructure(String structureKey) {
		return structureKey != null && this.boardsByStructure.containsKey(structureKey);
	}

	boolean hasLegacyAnchor(class_2338 placementAnchor) {
		// Exact match only: the anchor is packed to a long, so a legacy entry one block away does
		// not count.
		return placementAnchor != null && this.boardsByStructure.containsKey(LEGACY_PREFIX + placementAnchor.method_10063());
	}

	class_2338 findLegacyAnchorNear(class_2338 center, int radius) {
		if (center == null || radius < 0) {
			return null;
		}

		class_2338 nearest = null;
		// Starting at radius squared keeps only anchors within radius, compared as squared
		// distances with no square root; e.g. radius 192 allows up to 36864. Because of <=, a tie
		// goes to the later key in iteration order.
		double nearestDistance = (double) radius * radius;
		for (String key : this.boardsByStructure.keySet()) {
			if (!key.startsWith(LEGACY_PREFIX)) {
				continue;
			}

			// A legacy key whose suffix is not a number is skipped instead of ending the whole
			// search.
			try {
				class_2338 candidate = class_2338.method_10092(Long.parseLong(key.substring(LEGACY_PREFIX.length())));
				double distance = candidate.method_10262(center);
				if (distance <= nearestDistance) {
					nearest = candidate;
					nearestDistance = distance;
				}
			} catch (NumberFormatException ignored) {
			}
		}

		return nearest;
	}

	void migrateLegacyAnchor(String structureKey, class_2338 placementAnchor) {
		if (structureKey == null || placementAnchor == null) {
			return;
		}

		// Only the legacy key is removed; structureKey is checked for null but not stored, so
		// callers register the structure themselves.
		this.boardsByStructure.remove(LEGACY_PREFIX + placementAnchor.method_10063());
		this.method_80();
	}

	void registerBoard(String structureKey, class_2338 boardPos, UUID boardId) {
		if (structureKey == null || structureKey.isBlank()) {
			return;
		}

		// The position is made immutable so a mutable cursor passed in cannot change the stored
		// entry later; records compare by value, so an identical entry leaves the state unflagged.
		BoardEntry updated = new BoardEntry(boardPos == null ? null : boardPos.method_10062(), boardId);
		if (!updated.equals(this.boardsByStructure.get(structureKey))) {
			this.boardsByStructure.put(structureKey, updated);
			this.method_80();
		}
	}

	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
		class_2499 entries = new class_2499();
		for (Map.Entry<String, BoardEntry> registered : this.boardsByStructure.entrySet()) {
			class_2487 entryNbt = new class_2487();
			entryNbt.method_10582("StructureKey", registered.getKey());
			BoardEntry board = registered.getValue();
			// Entries with no position or id are written with only the key, and readBoardEntry
			// reads them back as nulls.
			if (board.boardPos() != null) {
				entryNbt.method_10544("BoardPos", board.boardPos().method_10063());
			}
			if (board.boardId() != null) {
				entryNbt.method_25927("BoardId", board.boardId());
			}
			entries.add(entryNbt);
		}
		nbt.method_10566(STRUCTURE_BOARDS_KEY, entries);
		return nbt;
	}

	private static QuestBoardSpawnState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
		QuestBoardSpawnState state = new QuestBoardSpawnState();
		// Current entries are read first with put, so the older layouts below, added with
		// putIfAbsent, never overwrite them; 10 is the compound tag type.
		readStructureEntries(state, nbt.method_10554(STRUCTURE_BOARDS_KEY, 10));

		// In the older village layout, only entries with a VillagePos become legacy keys, and
		// their board data is kept.
		class_2499 villageEntries = nbt.method_10554(PREVIOUS_VILLAGE_BOARDS_KEY, 10);
		for (int index = 0; index < villageEntries.size(); index++) {
			class_2487 entryNbt = villageEntries.method_10602(index);
			if (entryNbt.method_10545("VillagePos")) {
				putLegacyEntry(state, entryNbt.method_10537("VillagePos"), entryNbt);
			}
		}

		// The oldest layout is a bare array of packed positions, giving legacy entries with no
		// board data.
		for (long legacyAnchor : nbt.method_10565(LEGACY_GENERATED_BELLS_KEY)) {
			state.boardsByStructure.putIfAbsent(LEGACY_PREFIX + legacyAnchor, new BoardEntry(null, null));
		}
		return state;
	}

	private static void readStructureEntries(QuestBoardSpawnState state, class_2499 entries) {
		for (int index = 0; index < entries.size(); index++) {
			class_2487 entryNbt = entries.method_10602(index);
			String structureKey = entryNbt.method_10558("StructureKey");
			// Blank keys are dropped, which includes a missing StructureKey read back as an empty
			// string.
			if (!structureKey.isBlank()) {
				state.boardsByStructure.put(structureKey, readBoardEntry(entryNbt));
			}
		}
	}

	private static void putLegacyEntry(QuestBoardSpawnState state, long anchor, class_2487 entryNbt) {
		state.boardsByStructure.putIfAbsent(LEGACY_PREFIX + anchor, readBoardEntry(entryNbt));
	}

	private static BoardEntry readBoardEntry(class_2487 nbt) {
		class_2338 boardPos = nbt.method_10545("BoardPos") ? class_2338.method_10092(nbt.method_10537("BoardPos")) : null;
		UUID boardId = nbt.method_25928("BoardId") ? nbt.method_25926("BoardId") : null;
		return new BoardEntry(boardPos, boardId);
	}

	private record BoardEntry(class_2338 boardPos, UUID boardId) {
	}
}
