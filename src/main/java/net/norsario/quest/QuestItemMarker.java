/*
 * Marks item stacks as quest items, and later finds, counts and removes those stacks in a player's
 * inventory. mark sets a name and an optional book. Only for objectives that need a tag or a chest
 * spawn does it also write a sub-compound under ROOT_KEY in the stack's custom data, holding the
 * quest id, objective id, tag, chest position and a per-player chest token. matches reads that
 * sub-compound back, and count and consume run each inventory slot through matches. The keys
 * written in mark and checked in matches must therefore stay in step.
 */
package net.norsario.quest;

import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class QuestItemMarker {
    /**
     * Sub-compound that holds the keys below; renaming any key stops stacks marked earlier from
     * matching.
     */
    private static final String ROOT_KEY = "MebahelRpgQuest";
    private static final String QUEST_ID_KEY = "QuestId";
    private static final String OBJECTIVE_ID_KEY = "ObjectiveId";
    private static final String TAG_KEY = "QuestItemTag";
    private static final String CHEST_POS_KEY = "QuestChestPos";
    private static final String CHEST_TOKEN_KEY = "QuestChestToken";

    private QuestItemMarker() {
    }

    public static class_1799 mark(class_1799 stack, class_2960 questId, QuestObjective objective) {
        return mark(stack, questId, objective, null);
    }

    public static class_1799 mark(class_1799 stack, class_2960 questId, QuestObjective objective, class_2338 chestPos) {
        return mark(stack, questId, objective, chestPos, null);
    }

    /**
     * Mutates and returns the same stack. The name and book go on any non-empty stack, but the
     * quest marker is written only when the objective needs a tag or a chest spawn.
     */
    public static class_1799 mark(class_1799 stack, class_2960 questId, QuestObjective objective, class_2338 chestPos, PlayerQuestProgress progress) {
        if (stack == null || stack.method_7960() || questId == null || objective == null) {
            return stack;
        }

        if (!objective.getQuestItemName().isBlank()) {
            stack.method_57379(class_9334.field_49631, QuestTranslations.text(objective.getQuestItemName()));
        }
        if (objective.hasQuestBook()) {
            QuestBookWriter.write(stack, objective.getQuestBook());
        }

        if (!objective.requiresQuestItemTag() && !objective.shouldSpawnInChest()) {
            return stack;
        }

        // Starts from the existing custom data, or an empty default, so unrelated entries already
        // on the stack are kept.
        class_9279 component = stack.method_57825(class_9334.field_49628, class_9279.field_49302);
        class_2487 root = component.method_57461();
        class_2487 questNbt = root.method_10562(ROOT_KEY);
        questNbt.method_10582(QUEST_ID_KEY, questId.toString());
        questNbt.method_10582(OBJECTIVE_ID_KEY, objective.getId());
        if (objective.requiresQuestItemTag()) {
            questNbt.method_10582(TAG_KEY, objective.getQuestItemTag());
        }
        if (chestPos != null) {
            questNbt.method_10544(CHEST_POS_KEY, chestPos.method_10063());
        }
        // Without progress no token is written, and such a stack then fails matches whenever a
        // progress is passed there.
        if (objective.shouldSpawnInChest() && progress != null) {
            questNbt.method_25927(CHEST_TOKEN_KEY, progress.ensureQuestItemChestToken());
        }
        // Putting the sub-compound back and setting the component again stores the edits,
        // including when ROOT_KEY was absent before.
        root.method_10566(ROOT_KEY, questNbt);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        return stack;
    }

    public static boolean matches(class_1799 stack, class_1792 item, class_2960 questId, QuestObjective objective) {
        return matches(stack, item, questId, objective, null);
    }

    /**
     * Objectives needing neither a tag nor a chest accept any stack of the item, marked or not.
     * Otherwise the quest id, objective id, tag and token must all agree with the marker.
     */
    public static boolean matches(class_1799 stack, class_1792 item, class_2960 questId, QuestObjective objective, PlayerQuestProgress progress) {
        if (stack == null || stack.method_7960() || item == null || objective == null || !stack.method_31574(item)) {
            return false;
        }
        if (!objective.requiresQuestItemTag() && !objective.shouldSpawnInChest()) {
            return true;
        }

        class_9279 component = stack.method_57824(class_9334.field_49628);
        if (component == null || !component.method_57450(ROOT_KEY)) {
            return false;
        }

        class_2487 root = component.method_57461();
        class_2487 questNbt = root.method_10562(ROOT_KEY);
        if (questId == null || !questId.toString().equals(questNbt.method_10558(QUEST_ID_KEY))) {
            return false;
        }
        if (!objective.getId().equals(questNbt.method_10558(OBJECTIVE_ID_KEY))) {
            return false;
        }
        if (objective.requiresQuestItemTag()
                && !objective.getQuestItemTag().equals(questNbt.method_10558(TAG_KEY))) {
            return false;
        }
        // Chest-spawned items only count when they carry this player's chest token
        if (objective.shouldSpawnInChest() && progress != null) {
            // With no progress passed, the token is not checked at all; with a progress but no
            // token yet, no chest item counts.
            if (progress.getQuestItemChestToken() == null) {
                return false;
            }
            if (!questNbt.method_25928(CHEST_TOKEN_KEY)) {
                return false;
            }
            UUID marked = questNbt.method_25926(CHEST_TOKEN_KEY);
            return progress.getQuestItemChestToken().equals(marked);
        }
        return true;
    }

    public static int count(class_3222 player, QuestDefinition quest, QuestObjective objective, class_1792 item) {
        return count(player, quest, objective, item, null);
    }

    /**
     * Sums the sizes of matching stacks over every slot, so stacks of 3 and 4 give 7. A null quest
     * makes tagged or chest objectives count 0.
     */
    public static int count(class_3222 player, QuestDefinition quest, QuestObjective objective, class_1792 item, PlayerQuestProgress progress) {
        if (player == null || objective == null || item == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (matches(stack, item, quest == null ? null : quest.id(), objective, progress)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    public static boolean consume(class_3222 player, QuestDefinition quest, QuestObjective objective, class_1792 item) {
        return consume(player, quest, objective, item, null);
    }

    /**
     * Takes getAmount() items from matching slots in slot order. With amount 5 and matching stacks
     * of 3 and 4, it removes 3 then 2 and returns true. With only 3 available, those 3 are still
     * removed and it returns false.
     */
    public static boolean consume(class_3222 player, QuestDefinition quest, QuestObjective objective, class_1792 item, PlayerQuestProgress progress) {
        if (player == null || objective == null || item == null) {
            return false;
        }

        int remaining = objective.getAmount();
        for (int i = 0; i < player.method_31548().method_5439() && remaining > 0; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!matches(stack, item, quest == null ? null : quest.id(), objective, progress)) {
                continue;
            }
            int removed = Math.min(remaining, stack.method_7947());
            stack.method_7934(removed);
            remaining -= removed;
        }
        return remaining <= 0;
    }
}
