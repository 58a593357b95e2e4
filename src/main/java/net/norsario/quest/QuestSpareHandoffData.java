/*
 * Describes an item handed over during a quest, with a count, an optional display name and an
 * optional book. createStack builds the stack and marks it in custom data under "MebahelRpgQuest"
 * with a SpareHandoff flag, the name and any book title. matches recognises stacks by those
 * markers, then falls back to the title of written book content. departAfterSpare and
 * consumeOnClaim are carried here but not read by these methods.
 */
package net.norsario.quest;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9302;
import net.minecraft.class_9334;

public record QuestSpareHandoffData(class_2960 itemId, int count, String name, QuestBookData book, boolean departAfterSpare, boolean consumeOnClaim) {
    private static final String ROOT_KEY = "MebahelRpgQuest";
    private static final String HANDOFF_KEY = "SpareHandoff";
    private static final String HANDOFF_NAME_KEY = "Name";
    private static final String HANDOFF_TITLE_KEY = "BookTitle";

    public QuestSpareHandoffData {
        // The count is at least 1, so 0 or -2 both become 1; a null name becomes "".
        count = Math.max(1, count);
        name = name == null ? "" : name;
    }

    public boolean hasItem() {
        return itemId != null;
    }

    public class_1799 createStack(class_3218 world) {
        // An empty stack is returned when the world, the item id or the registered item is
        // missing.
        if (world == null || itemId == null) {
            return class_1799.field_8037;
        }
        class_1792 item = world.method_30349().method_30530(class_7924.field_41197).method_10223(itemId);
        if (item == null) {
            return class_1799.field_8037;
        }
        class_1799 stack = new class_1799(item, count);
        if (!name.isBlank()) {
            // The display name goes through QuestTranslations.text, while the marker below stores
            // QuestTranslations.fallbackString of the same name. matches compares against that
            // fallback string.
            stack.method_57379(class_9334.field_49631, QuestTranslations.text(name));
        }
        if (book != null && book.isUsable()) {
            QuestBookWriter.write(stack, book);
        }
        // The existing custom data, or the default class_9279.field_49302 when there is none, is
        // read into a compound. The "MebahelRpgQuest" sub-compound is filled in and then written
        // back onto the stack with method_57379.
        class_2487 root = stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461();
        class_2487 questNbt = root.method_10562(ROOT_KEY);
        questNbt.method_10556(HANDOFF_KEY, true);
        questNbt.method_10582(HANDOFF_NAME_KEY, QuestTranslations.fallbackString(name));
        // The book title is recorded only for a usable book, using the same condition under which
        // the book was written onto the stack.
        if (book != null && book.isUsable()) {
            questNbt.method_10582(HANDOFF_TITLE_KEY, QuestTranslations.fallbackString(book.title()));
        }
        root.method_10566(ROOT_KEY, questNbt);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        return stack;
    }

    public boolean matches(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        class_2487 root = customData == null ? null : customData.method_57461();
        // Expected values are computed exactly as createStack stored them, so a stack built by
        // createStack matches its own data.
        String expectedName = QuestTranslations.fallbackString(name);
        String expectedTitle = book != null && book.isUsable() ? QuestTranslations.fallbackString(book.title()) : "";
        if (root != null && root.method_10545(ROOT_KEY)) {
            class_2487 questNbt = root.method_10562(ROOT_KEY);
            if (questNbt.method_10577(HANDOFF_KEY)) {
                // For a stack carrying the SpareHandoff flag, a matching stored name wins. If both
                // the name and the title are blank, any flagged stack matches. Otherwise only a
                // stored BookTitle equal to the expected title matches.
                if (!expectedName.isBlank() && expectedName.equals(questNbt.method_10558(HANDOFF_NAME_KEY))) {
                    return true;
                }
                if (expectedName.isBlank() && expectedTitle.isBlank()) {
                    return true;
                }
                return !expectedTitle.isBlank() && expectedTitle.equals(questNbt.method_10558(HANDOFF_TITLE_KEY));
            }
        }
        // For a stack without the flag, a usable book can still match through the title inside the
        // stack's written-book content.
        class_9302 bookContent = stack.method_57824(class_9334.field_49606);
        if (!expectedTitle.isBlank() && bookContent != null && expectedTitle.equals(bookContent.comp_2419().comp_2369())) {
            return true;
        }
        // With no expected name, this returns true for any non-empty stack not caught above. That
        // includes a book handoff whose title did not match.
        return expectedName.isBlank();
    }
}
