/*
 * Stores quest progress and traits in saved data on the server world reached through method_30002.
 * get(player) depends only on the player's server, so every player of that server resolves to the
 * same saved state. Progress is keyed by "giverUuid|questId", so one giver can hold several
 * quests, one per quest id; the quest and giver lookups scan the values. Mutators call method_80,
 * the same call the static markDirty wraps. method_75 writes "Quests" and "Traits" lists, and
 * fromNbt reads them back, rebuilding the keys from each progress.
 */
package net.norsario.quest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class QuestSharedState extends class_18 {
    private static final String STATE_ID = "norsario_shared_quests";
    /**
     * New states come from the no-argument constructor, and loaded states come from fromNbt; the
     * third argument is null.
     */
    private static final class_18.class_8645<QuestSharedState> TYPE = new class_18.class_8645<>(
        QuestSharedState::new,
        QuestSharedState::fromNbt,
        null
    );

    /**
     * Insertion order is kept, so getQuest returns the earliest-added match, and saved lists keep
     * that order.
     */
    private final Map<String, PlayerQuestProgress> questsByGiver = new LinkedHashMap<>();
    private final Set<String> traits = new LinkedHashSet<>();

    /**
     * Each overload returns null when its input is null, so a null player, server or world yields
     * null rather than an exception.
     */
    public static QuestSharedState get(class_3222 player) {
        return player == null ? null : get(player.method_5682());
    }

    public static QuestSharedState get(MinecraftServer server) {
        return server == null ? null : get(server.method_30002());
    }

    public static QuestSharedState get(class_3218 world) {
        return world == null ? null : world.method_17983().method_17924(TYPE, STATE_ID);
    }

    public static void markDirty(class_3222 player) {
        QuestSharedState state = get(player);
        if (state != null) {
            state.method_80();
        }
    }

    public boolean hasQuest(class_2960 questId) {
        return getQuest(questId) != null;
    }

    /**
     * This scans every stored entry and returns the first one with this quest id. It ignores the
     * giver and whether the entry is claimed or failed.
     */
    public PlayerQuestProgress getQuest(class_2960 questId) {
        if (questId == null) {
            return null;
        }
        for (PlayerQuestProgress progress : questsByGiver.values()) {
            if (progress != null && questId.equals(progress.getQuestId())) {
                return progress;
            }
        }
        return null;
    }

    public Collection<PlayerQuestProgress> getQuests() {
        return questsByGiver.values();
    }

    /**
     * Nothing changes while the giver still has an unclaimed, unfailed quest. Otherwise the new
     * progress replaces any entry for the same giver and quest id, such as a failed run of that
     * quest, or is added beside entries for other quest ids.
     */
    public void startQuest(class_2960 questId, UUID questGiverUuid, class_2338 questGiverPos) {
        if (questId == null || questGiverUuid == null) {
            return;
        }
        PlayerQuestProgress existing = getQuestFromGiver(questGiverUuid);
        if (existing != null && !existing.isClaimed() && !existing.isFailed()) {
            return;
        }
        questsByGiver.put(questKey(questGiverUuid, questId), new PlayerQuestProgress(questId, questGiverUuid, questGiverPos));
        method_80();
    }

    public boolean hasQuestFromGiver(UUID questGiverUuid) {
        return getQuestFromGiver(questGiverUuid) != null;
    }

    /**
     * An unclaimed, unfailed entry is returned as soon as it is found. Otherwise fallback holds
     * the last matching entry in iteration order. For example, with a claimed quest A added before
     * a failed quest B, the result is B.
     */
    public PlayerQuestProgress getQuestFromGiver(UUID questGiverUuid) {
        if (questGiverUuid == null) {
            return null;
        }
        PlayerQuestProgress fallback = null;
        for (PlayerQuestProgress progress : questsByGiver.values()) {
            if (progress != null && questGiverUuid.equals(progress.getQuestGiverUuid())) {
                fallback = progress;
                if (!progress.isClaimed() && !progress.isFailed()) {
                    return progress;
                }
            }
        }
        return fallback;
    }

    /**
     * The query is trimmed, so " brave " finds a stored "brave"; stored traits are trimmed too.
     */
    public boolean hasTrait(String trait) {
        return trait != null && traits.contains(trait.trim());
    }

    public Set<String> getTraits() {
        // Set.copyOf returns an immutable snapshot, so callers cannot change the stored set
        // through it.
        return Set.copyOf(traits);
    }

    public void addTrait(String trait) {
        if (trait == null || trait.isBlank()) {
            return;
        }
        // method_80 runs only when the set actually changes; adding an existing trait causes no
        // write.
        if (traits.add(trait.trim())) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        class_2499 questList = new class_2499();
        for (PlayerQuestProgress progress : questsByGiver.values()) {
            if (progress != null) {
                questList.add(progress.toNbt());
            }
        }
        nbt.method_10566("Quests", questList);

        class_2499 traitList = new class_2499();
        for (String trait : traits) {
            if (trait != null && !trait.isBlank()) {
                traitList.add(class_2519.method_23256(trait));
            }
        }
        nbt.method_10566("Traits", traitList);
        return nbt;
    }

    /**
     * A null compound yields an empty state instead of failing.
     */
    private static QuestSharedState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
        QuestSharedState state = new QuestSharedState();
        if (nbt == null) {
            return state;
        }

        // 10 = compound tag type
        class_2499 questList = nbt.method_10554("Quests", 10);
        for (int i = 0; i < questList.size(); i++) {
            PlayerQuestProgress progress = PlayerQuestProgress.fromNbt(questList.method_10602(i));
            if (progress != null) {
                // The key is rebuilt from the progress itself. If two saved entries share a giver
                // and quest id, the later one replaces the earlier.
                state.questsByGiver.put(questKey(progress), progress);
            }
        }

        // 8 = string tag type
        class_2499 traitList = nbt.method_10554("Traits", 8);
        for (int i = 0; i < traitList.size(); i++) {
            String trait = traitList.method_10608(i);
            if (trait != null && !trait.isBlank()) {
                state.traits.add(trait.trim());
            }
        }
        return state;
    }

    private static String questKey(PlayerQuestProgress progress) {
        return progress == null ? "" : questKey(progress.getQuestGiverUuid(), progress.getQuestId());
    }

    private static String questKey(UUID questGiverUuid, class_2960 questId) {
        // A quest given by giver U with id Q gets the key U + "|" + Q. startQuest rejects a null
        // giver before any key is built from it.
        return questGiverUuid + "|" + questId;
    }
}
