/*
 * Holds one rumor: its lines, weight, an optional quest it unlocks, and gating lists of traits,
 * completed quests and biomes. The compact constructor trims id and both lines, and turns null
 * into "". Trait lists are filtered and trimmed, and id lists become immutable copies, with null
 * becoming an empty list.
 */
package net.norsario.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

public record QuestRumor(String id, boolean enabled, double weight, String line, String discoveredLine, class_2960 unlockQuestId, List<String> requiredTraits, List<String> forbiddenTraits, List<class_2960> requiredCompletedQuestIds, List<class_2960> notCompletedQuestIds, List<class_2960> requiredBiomeIds) {
    public QuestRumor {
        id = id == null ? "" : id.trim();
        line = line == null ? "" : line.trim();
        discoveredLine = discoveredLine == null ? "" : discoveredLine.trim();
        requiredTraits = sanitizeStrings(requiredTraits);
        forbiddenTraits = sanitizeStrings(forbiddenTraits);
        requiredCompletedQuestIds = requiredCompletedQuestIds == null ? List.of() : List.copyOf(requiredCompletedQuestIds);
        notCompletedQuestIds = notCompletedQuestIds == null ? List.of() : List.copyOf(notCompletedQuestIds);
        requiredBiomeIds = requiredBiomeIds == null ? List.of() : List.copyOf(requiredBiomeIds);
    }

    public boolean isUsable() {
        // A rumor is usable only when enabled, with a weight above 0.0, and with a line, a
        // discovered line or a quest to unlock. So a weight of 0.0 disqualifies a rumor that has
        // lines. A rumor with both lines blank still counts if it unlocks a quest.
        return enabled && weight > 0.0D && (!line.isBlank() || !discoveredLine.isBlank() || unlockQuestId != null);
    }

    public boolean unlocksQuest() {
        return unlockQuestId != null;
    }

    /**
     * Null and blank entries are dropped and the rest are trimmed; for example [" brave ", "",
     * null] becomes ["brave"]. The result is immutable.
     */
    private static List<String> sanitizeStrings(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> sanitized = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                sanitized.add(value.trim());
            }
        }
        return List.copyOf(sanitized);
    }
}
