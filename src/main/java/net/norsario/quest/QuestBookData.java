package net.norsario.quest;

import java.util.List;

/** A written book that a quest hands out or asks for: its title, author and pages. */
public record QuestBookData(String title, String author, List<String> pages) {
    public QuestBookData {
        // Null pages become empty, and the stored list can't be modified.
        pages = pages == null ? List.of() : List.copyOf(pages);
    }

    /**
     * Author isn't checked. A usable book needs a non-blank title and at least one page.
     */
    public boolean isUsable() {
        return title != null && !title.isBlank() && !pages.isEmpty();
    }
}
