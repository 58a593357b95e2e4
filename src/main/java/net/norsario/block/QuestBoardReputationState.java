/*
 * Keeps a per-world saved map from board UUIDs to a reputation count and a block position, fetched
 * through get under STATE_ID. register records a board or moves it, and addReputation raises a
 * board's count. nearestBoard, boardPositionsWithin and boardIdsWithin search by squared distance
 * against radius squared. register and addReputation call method_80 only when they change an
 * entry, and method_75 and fromNbt write and read the Boards list.
 */
package net.norsario.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

public final class QuestBoardReputationState extends class_18 {
	private static final String STATE_ID = "norsario_quest_board_reputation";
	/**
	 * The constructor builds an empty state, and fromNbt loads a stored one.
	 */
	private static final class_18.class_8645<QuestBoardReputationState> TYPE =
			new class_18.class_8645<>(QuestBoardReputationState::new, QuestBoardReputationState::fromNbt, null);

	private final Map<UUID, Entry> entries = new HashMap<>();

	public static QuestBoardReputationState get(class_3218 world) {
		return world.method_17983().method_17924(TYPE, STATE_ID);
	}

	public void register(UUID boardId, class_2338 pos) {
		if (boardId == null || pos == null) return;
		Entry current = entries.get(boardId);
		// Writes only for a new board or a moved one. A move keeps the existing reputation, so
		// re-registering at the same position changes nothing.
		if (current == null || !current.pos.equals(pos)) {
			entries.put(boardId, new Entry(current == null ? 0 : current.reputation, pos.method_10062()));
			method_80();
		}
	}

	public int reputation(UUID boardId) {
		Entry entry = entries.get(boardId);
		return entry == null ? 0 : entry.reputation;
	}

	public int addReputation(UUID boardId, int amount) {
		// Zero or negative amounts and a null id change nothing. For those inputs the current
		// value is returned, which is 0 for an unknown or null id.
		if (boardId == null || amount <= 0) return reputation(boardId);
		// A board never registered starts at position field_10980, so position searches can still
		// match it.
		Entry current = entries.getOrDefault(boardId, new Entry(0, class_2338.field_10980));
		// For example, a reputation of 3 plus 2 gives 5. The floor of 0 only takes effect if the
		// sum overflows.
		int updated = Math.max(0, current.reputation + amount);
		entries.put(boardId, new Entry(updated, current.pos));
		method_80();
		return updated;
	}

	public UUID nearestBoard(class_2338 pos, int radius) {
		UUID best = null;
		// Comparing squared values avoids square roots. With radius 16 the limit is 256, so a
		// board 10 blocks away (100) qualifies.
		double bestDistance = (double) radius * radius;
		for (Map.Entry<UUID, Entry> candidate : entries.entrySet()) {
			double distance = candidate.getValue().pos.method_10262(pos);
			// With `<=`, a board exactly at the radius counts. Among equal distances, the one
			// iterated last wins, and HashMap order is unspecified.
			if (distance <= bestDistance) {
				bestDistance = distance;
				best = candidate.getKey();
			}
		}
		// Null when no board lies within the radius.
		return best;
	}

	public List<class_2338> boardPositionsWithin(class_2338 pos, int radius) {
		if (pos == null || radius < 0) return List.of();
		double maxDistance = (double) radius * radius;
		// Two ids can share a position, so duplicate positions are collapsed.
		return entries.values().stream()
				.map(Entry::pos)
				.filter(boardPos -> boardPos.method_10262(pos) <= maxDistance)
				.distinct()
				.toList();
	}

	public List<UUID> boardIdsWithin(class_2338 pos, int radius) {
		if (pos == null || radius < 0) return List.of();
		double maxDistance = (double) radius * radius;
		return entries.entrySet().stream()
				.filter(entry -> entry.getValue().pos.method_10262(pos) <= maxDistance)
				.map(Map.Entry::getKey)
				.toList();
	}

	/**
	 * Each board becomes a compound with BoardId, Reputation and a Pos packed into a long by
	 * method_10063.
	 */
	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
		class_2499 list = new class_2499();
		for (Map.Entry<UUID, Entry> entry : entries.entrySet()) {
			class_2487 item = new class_2487();
			item.method_25927("BoardId", entry.getKey());
			item.method_10569("Reputation", entry.getValue().reputation);
			item.method_10544("Pos", entry.getValue().pos.method_10063());
			list.add(item);
		}
		nbt.method_10566("Boards", list);
		return nbt;
	}

	private static QuestBoardReputationState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
		QuestBoardReputationState state = new QuestBoardReputationState();
		class_2499 list = nbt.method_10554("Boards", 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 item = list.method_10602(i);
			// Items without a BoardId are skipped, and a negative stored reputation is raised to
			// 0.
			if (!item.method_25928("BoardId")) continue;
			state.entries.put(item.method_25926("BoardId"),
					new Entry(Math.max(0, item.method_10550("Reputation")), class_2338.method_10092(item.method_10537("Pos"))));
		}
		return state;
	}

	/**
	 * Entries are immutable, so every change replaces the map value.
	 */
	private record Entry(int reputation, class_2338 pos) {
	}
}
