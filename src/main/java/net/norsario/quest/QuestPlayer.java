/*
 * Defines the per-player quest and trait access, prefixed norsario$. Its quest, giver and trait
 * methods mirror QuestSharedState's public methods. It adds entry points for applying progress and
 * traits synced from the server, and for copying all quest data from another QuestPlayer.
 */
package net.norsario.quest;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

public interface QuestPlayer {
    boolean norsario$hasQuest(class_2960 questId);
    PlayerQuestProgress norsario$getQuest(class_2960 questId);
    Collection<PlayerQuestProgress> norsario$getQuests();
    void norsario$startQuest(class_2960 questId, UUID questGiverUuid, class_2338 questGiverPos);
    boolean norsario$hasQuestFromGiver(UUID questGiverUuid);
    PlayerQuestProgress norsario$getQuestFromGiver(UUID questGiverUuid);
    void norsario$syncQuestFromServer(PlayerQuestProgress progress);
    void norsario$syncTraitsFromServer(Set<String> traits);
    void norsario$copyQuestDataFrom(QuestPlayer source);
    boolean norsario$hasTrait(String trait);
    Set<String> norsario$getTraits();
    void norsario$addTrait(String trait);
}
