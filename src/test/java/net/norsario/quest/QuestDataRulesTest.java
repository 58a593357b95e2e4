/*
 * Checks how quest data in the norsario_test namespace is filtered once a game starts. A quest
 * with no title never reaches the manager, while a quest that names an unknown structure is loaded
 * but reported unavailable.
 */
package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.norsario.TestGame;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestDataRulesTest {
    @TempDir
    Path runDirectory;

    @Test
    void aQuestWithoutTitleIsSkippedAndOneNamingAnUnknownStructureIsNotOffered() {
        try (TestGame game = TestGame.start(runDirectory)) {
            assertNull(QuestManager.INSTANCE.getQuest(id("rules_no_title")));

            class_2960 unknownStructure = id("rules_unknown_structure");
            assertNotNull(QuestManager.INSTANCE.getQuest(unknownStructure));
            // getQuest and isStructurallyAvailable answer separately, so a quest can be loaded and
            // still never be offered.
            assertFalse(QuestManager.INSTANCE.isStructurallyAvailable(unknownStructure));
            // A quest from the norsario namespace stays available, so the false above comes from
            // the unknown structure alone.
            assertTrue(QuestManager.INSTANCE.isStructurallyAvailable(class_2960.method_60655("norsario", "kill_10_zombies")));
        }
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("norsario_test", path);
    }
}
