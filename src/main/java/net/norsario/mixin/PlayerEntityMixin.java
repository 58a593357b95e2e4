/*
 * Adds per-player quest progress and trait sets to class_1657 and implements QuestPlayer over
 * them. Progress is keyed by giver UUID and quest id, so one giver can hold several entries, one
 * per quest. Tail injections write both collections to NBT in method_5652 and read them back in
 * method_5749. When this runs on a class_3222 and QuestConfig enables shared quests, the
 * QuestPlayer queries and the startQuest and addTrait mutations go to QuestSharedState instead.
 * The NBT, sync and copy methods always work on the local collections.
 */
package net.norsario.mixin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.norsario.config.QuestConfig;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestSharedState;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores quest progress and traits on the player.
 */
@Mixin(class_1657.class)
public abstract class PlayerEntityMixin extends class_1309 implements QuestPlayer {
    /**
     * Key format comes from norsario$questKey. The LinkedHashMap keeps first-insertion order, so
     * saved NBT lists and fallback lookups follow that order.
     */
    @Unique
    private final Map<String, PlayerQuestProgress> norsario$questsByGiver = new LinkedHashMap<>();
    /**
     * Every mutator in this class except norsario$copyQuestDataFrom trims names and skips blank
     * ones before adding them here.
     */
    @Unique
    private final Set<String> norsario$traits = new LinkedHashSet<>();

    /**
     * Java requires this constructor because the mixin extends class_1309; Mixin does not merge it
     * into the target class.
     */
    protected PlayerEntityMixin(class_1299<? extends class_1309> entityType, class_1937 world) {
        super(entityType, world);
    }

    /**
     * Runs after method_5652 has written its own data. Only the local collections are saved, even
     * while shared state is in use.
     */
    @Inject(method = "method_5652", at = @At("TAIL"))
    private void norsario$writeCustomDataToNbt(class_2487 nbt, CallbackInfo ci) {
        class_2499 list = new class_2499();

        for (PlayerQuestProgress progress : norsario$questsByGiver.values()) {
            list.add(progress.toNbt());
        }

        nbt.method_10566("MebahelRpgQuestData", list);

        class_2499 traitsNbt = new class_2499();
        for (String trait : norsario$traits) {
            if (trait != null && !trait.isBlank()) {
                traitsNbt.add(class_2519.method_23256(trait));
            }
        }
        nbt.method_10566("MebahelRpgQuestTraits", traitsNbt);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void norsario$readCustomDataFromNbt(class_2487 nbt, CallbackInfo ci) {
        // Clearing first makes a load replace the in-memory data rather than merge with it.
        norsario$questsByGiver.clear();
        norsario$traits.clear();

        // Traits are still read when the quest list key is missing, so NBT that holds only traits
        // still loads them.
        if (!nbt.method_10545("MebahelRpgQuestData")) {
            if (nbt.method_10545("MebahelRpgQuestTraits")) {
                // 8 is the string tag type
                norsario$readTraits(nbt.method_10554("MebahelRpgQuestTraits", 8));
            }
            return;
        }

        // 10 is the compound tag type
        class_2499 list = nbt.method_10554("MebahelRpgQuestData", 10);

        for (int i = 0; i < list.size(); i++) {
            class_2487 questNbt = list.method_10602(i);
            PlayerQuestProgress progress = PlayerQuestProgress.fromNbt(questNbt);

            // Entries that fromNbt returns as null are dropped. Two entries with the same giver
            // and quest collapse into one, and the later one wins.
            if (progress != null) {
                norsario$questsByGiver.put(norsario$questKey(progress), progress);
            }
        }

        if (nbt.method_10545("MebahelRpgQuestTraits")) {
            norsario$readTraits(nbt.method_10554("MebahelRpgQuestTraits", 8));
        }
    }

    @Override
    public boolean norsario$hasQuest(class_2960 questId) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.hasQuest(questId);
        }
        return norsario$getQuest(questId) != null;
    }

    @Override
    public PlayerQuestProgress norsario$getQuest(class_2960 questId) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.getQuest(questId);
        }
        if (questId == null) {
            return null;
        }

        // Linear scan in insertion order. If several givers have the same quest id, the
        // earliest-inserted entry is returned, whether or not it is claimed or failed.
        for (PlayerQuestProgress progress : norsario$questsByGiver.values()) {
            if (progress.getQuestId().equals(questId)) {
                return progress;
            }
        }

        return null;
    }

    @Override
    public Collection<PlayerQuestProgress> norsario$getQuests() {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.getQuests();
        }
        return norsario$questsByGiver.values();
    }

    @Override
    public void norsario$startQuest(class_2960 questId, UUID questGiverUuid, class_2338 questGiverPos) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            sharedState.startQuest(questId, questGiverUuid, questGiverPos);
            return;
        }

        // The local path ignores calls that lack a quest id or giver; questGiverPos is not checked
        // here.
        if (questId == null || questGiverUuid == null) {
            return;
        }

        PlayerQuestProgress existing = norsario$getQuestFromGiver(questGiverUuid);

        // A giver can start a new quest only after its current one is claimed or failed. For
        // example, giver G with quest A still open blocks starting B. Once A is claimed, B is
        // stored under the G|B key alongside G|A. Restarting A replaces the entry under the same
        // key.
        if (existing != null && !existing.isClaimed() && !existing.isFailed()) {
            return;
        }

        norsario$questsByGiver.put(
                norsario$questKey(questGiverUuid, questId),
                new PlayerQuestProgress(questId, questGiverUuid, questGiverPos)
        );
    }

    @Override
    public boolean norsario$hasQuestFromGiver(UUID questGiverUuid) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.hasQuestFromGiver(questGiverUuid);
        }
        return norsario$getQuestFromGiver(questGiverUuid) != null;
    }

    @Override
    public PlayerQuestProgress norsario$getQuestFromGiver(UUID questGiverUuid) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.getQuestFromGiver(questGiverUuid);
        }
        if (questGiverUuid == null) {
            return null;
        }

        // Returns the first entry from this giver that is neither claimed nor failed. If none is
        // active, it returns the last matching entry in map order, or null when the giver has no
        // entries.
        PlayerQuestProgress fallback = null;

        for (PlayerQuestProgress progress : norsario$questsByGiver.values()) {
            if (progress == null || !questGiverUuid.equals(progress.getQuestGiverUuid())) {
                continue;
            }

            fallback = progress;

            if (!progress.isClaimed() && !progress.isFailed()) {
                return progress;
            }
        }

        return fallback;
    }

    @Override
    public void norsario$syncQuestFromServer(PlayerQuestProgress progress) {
        if (progress == null) {
            return;
        }

        // Writes straight into the local map without checking shared state, replacing any entry
        // with the same giver and quest.
        norsario$questsByGiver.put(norsario$questKey(progress), progress);
    }

    @Override
    public void norsario$syncTraitsFromServer(Set<String> traits) {
        // Clearing happens before the null check, so a null set leaves the player with no traits.
        norsario$traits.clear();

        if (traits == null) {
            return;
        }

        for (String trait : traits) {
            if (trait != null && !trait.isBlank()) {
                norsario$traits.add(trait.trim());
            }
        }
    }

    @Override
    public void norsario$copyQuestDataFrom(QuestPlayer oldPlayer) {
        norsario$questsByGiver.clear();

        // Entries come from norsario$getQuests on oldPlayer, which may be the shared state's
        // collection. Each entry's copy() result is stored under a freshly computed key.
        for (PlayerQuestProgress progress : oldPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            PlayerQuestProgress copy = progress.copy();
            norsario$questsByGiver.put(norsario$questKey(copy), copy);
        }

        norsario$traits.clear();
        // Traits from oldPlayer are added as given, without the trimming or blank filtering the
        // other mutators apply.
        norsario$traits.addAll(oldPlayer.norsario$getTraits());
    }

    @Override
    public boolean norsario$hasTrait(String trait) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.hasTrait(trait);
        }
        // The argument is trimmed to match how traits are stored when added; a null trait is never
        // found.
        return trait != null && norsario$traits.contains(trait.trim());
    }

    @Override
    public Set<String> norsario$getTraits() {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            return sharedState.getTraits();
        }
        // Set.copyOf returns an unmodifiable snapshot, so callers cannot change the stored traits
        // through it, and later additions do not appear in it.
        return Set.copyOf(norsario$traits);
    }

    @Override
    public void norsario$addTrait(String trait) {
        QuestSharedState sharedState = norsario$getSharedQuestState();
        if (sharedState != null) {
            sharedState.addTrait(trait);
            return;
        }
        if (trait == null || trait.isBlank()) {
            return;
        }
        norsario$traits.add(trait.trim());
    }

    @Unique
    private void norsario$readTraits(class_2499 traitsNbt) {
        for (int i = 0; i < traitsNbt.size(); i++) {
            String trait = traitsNbt.method_10608(i);
            if (trait != null && !trait.isBlank()) {
                norsario$traits.add(trait.trim());
            }
        }
    }

    @Unique
    private static String norsario$questKey(PlayerQuestProgress progress) {
        return progress == null ? "" : norsario$questKey(progress.getQuestGiverUuid(), progress.getQuestId());
    }

    /**
     * A giver UUID u and quest id q give the string form of u, then a pipe, then q. Null parts
     * turn into the text null through string concatenation.
     */
    @Unique
    private static String norsario$questKey(UUID questGiverUuid, class_2960 questId) {
        return questGiverUuid + "|" + questId;
    }

    @Unique
    private QuestSharedState norsario$getSharedQuestState() {
        // Returning null tells every caller to use the local collections. That happens when the
        // world's method_8608 is true, when sharing is disabled in QuestConfig, or when this
        // instance is not a class_3222.
        if (this.method_37908().method_8608() || !QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers()) {
            return null;
        }

        if ((Object) this instanceof class_3222 serverPlayer) {
            return QuestSharedState.get(serverPlayer);
        }

        return null;
    }
}
