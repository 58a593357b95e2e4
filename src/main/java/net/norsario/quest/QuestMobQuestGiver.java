/*
 * Declares getters and setters for a quest id and for a rumor made of a quest id plus a string id.
 */
package net.norsario.quest;

import net.minecraft.class_2960;

public interface QuestMobQuestGiver {
    class_2960 norsario$getMobQuestId();

    void norsario$setMobQuestId(class_2960 questId);

    boolean norsario$hasMobRumor();

    class_2960 norsario$getMobRumorQuestId();

    String norsario$getMobRumorId();

    void norsario$setMobRumor(class_2960 rumorQuestId, String rumorId);
}
