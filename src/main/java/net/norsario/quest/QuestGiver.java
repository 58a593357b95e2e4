/*
 * Declares per-entity quest-giver state: an assigned quest id with claimed and roll-done flags,
 * quest experience gain, and an optional rumor pairing a quest id with a rumor id string.
 */
package net.norsario.quest;

import net.minecraft.class_2960;

public interface QuestGiver {
    boolean norsario$hasQuest();

    class_2960 norsario$getQuestId();

    void norsario$setQuestId(class_2960 questId);

    boolean norsario$isQuestClaimed();

    void norsario$setQuestClaimed(boolean claimed);

    boolean norsario$isQuestRollDone();

    void norsario$setQuestRollDone(boolean rollDone);

    void norsario$addQuestExperience(int amount);

    boolean norsario$hasRumor();

    class_2960 norsario$getRumorQuestId();

    String norsario$getRumorId();

    void norsario$setRumor(class_2960 rumorQuestId, String rumorId);
}
