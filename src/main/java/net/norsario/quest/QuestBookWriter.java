/*
 * Converts QuestBookData into a class_9302 component stored on the stack under
 * class_9334.field_49606. Each page passes through QuestTranslations.text, the title and author
 * pass through QuestTranslations.fallbackString, and the title is cut to 32 characters.
 */
package net.norsario.quest;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9262;
import net.minecraft.class_9302;
import net.minecraft.class_9334;

/** Writes quest book data into the vanilla written book component of a stack. */
public final class QuestBookWriter {
    private static final int MAX_TITLE_LENGTH = 32;

    private QuestBookWriter() {
    }

    public static void write(class_1799 stack, QuestBookData book) {
        // A null stack, a stack for which method_7960 is true, a null book, or a book whose
        // isUsable is false leaves the stack unchanged.
        if (stack == null || stack.method_7960() || book == null || !book.isUsable()) {
            return;
        }
        List<class_9262<class_2561>> pages = book.pages().stream()
                .map(page -> class_9262.<class_2561>method_57137(QuestTranslations.text(page)))
                .toList();
        stack.method_57379(class_9334.field_49606, new class_9302(
                class_9262.<String>method_57137(limitTitle(QuestTranslations.fallbackString(book.title()))),
                QuestTranslations.fallbackString(book.author()),
                0,
                pages,
                true
        ));
    }

    /**
     * Null becomes an empty string, and longer titles keep their first 32 characters, so a
     * 40-character title loses its last 8.
     */
    private static String limitTitle(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= MAX_TITLE_LENGTH ? value : value.substring(0, MAX_TITLE_LENGTH);
    }
}
