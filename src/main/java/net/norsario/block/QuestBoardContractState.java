/*
 * Keeps one shared store of generated quest-board contracts keyed by quest id in insertion order,
 * and keeps QuestBoardKillQuestManager in step with it. Contracts are registered with the manager
 * when first remembered. Contracts loaded through fromNbt are registered again before the state is
 * returned, so the manager learns about every stored contract once the state is read.
 */
package net.norsario.block;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.norsario.quest.QuestBoardKillQuestManager;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

public final class QuestBoardContractState extends class_18 {
	private static final String STATE_ID = "norsario_quest_board_contracts";
	private static final class_18.class_8645<QuestBoardContractState> TYPE = new class_18.class_8645<>(
			QuestBoardContractState::new,
			QuestBoardContractState::fromNbt,
			null
	);

	private final Map<class_2960, QuestBoardContract> contracts = new LinkedHashMap<>();

	/**
	 * Whichever world is passed, the lookup goes through the server's method_30002 world, so all
	 * callers share one store under STATE_ID.
	 */
	public static QuestBoardContractState get(class_3218 world) {
		return world.method_8503().method_30002().method_17983().method_17924(TYPE, STATE_ID);
	}

	/**
	 * Only quest ids not seen before are added, and nulls are skipped. A later contract with an
	 * existing id is ignored and not re-registered, and method_80 runs only when something was
	 * added.
	 */
	public void remember(Collection<QuestBoardContract> generatedContracts) {
		boolean changed = false;
		for (QuestBoardContract contract : generatedContracts) {
			if (contract == null) {
				continue;
			}
			if (this.contracts.putIfAbsent(contract.questId(), contract) == null) {
				QuestBoardKillQuestManager.INSTANCE.register(contract);
				changed = true;
			}
		}
		if (changed) {
			this.method_80();
		}
	}

	public void registerAll() {
		for (QuestBoardContract contract : this.contracts.values()) {
			QuestBoardKillQuestManager.INSTANCE.register(contract);
		}
	}

	/**
	 * Each contract's toNbt compound goes into the Contracts list.
	 */
	@Override
	public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
		class_2499 list = new class_2499();
		for (QuestBoardContract contract : this.contracts.values()) {
			list.add(contract.toNbt());
		}
		nbt.method_10566("Contracts", list);
		return nbt;
	}

	/**
	 * Entries whose QuestBoardContract.fromNbt returns null are dropped; a later entry with a
	 * repeated quest id replaces the earlier one.
	 */
	private static QuestBoardContractState fromNbt(class_2487 nbt, class_7225.class_7874 registries) {
		QuestBoardContractState state = new QuestBoardContractState();
		class_2499 list = nbt.method_10554("Contracts", 10);
		for (int i = 0; i < list.size(); i++) {
			QuestBoardContract contract = QuestBoardContract.fromNbt(list.method_10602(i));
			if (contract != null) {
				state.contracts.put(contract.questId(), contract);
			}
		}
		state.registerAll();
		return state;
	}
}
