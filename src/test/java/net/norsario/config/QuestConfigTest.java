/*
 * Starting a game leaves four config files in the loader's config folder. The test overwrites two
 * of them and reloads QuestConfig and QuestBoardContractConfig, then checks parsed values,
 * defaults kept for missing entries, threshold normalising, the write-back and the fallback for
 * broken JSON. The finally block restores the original text and reloads both singletons, because
 * the folder and the singletons outlive this test.
 */
package net.norsario.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.norsario.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestConfigTest {
    @TempDir
    Path runDirectory;

    @Test
    void configFilesAreWrittenWithDefaultsAndReadBack() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            // The folder comes from FabricLoader, not from the temporary run directory.
            Path folder = FabricLoader.getInstance().getConfigDir().resolve("norsario");
            for (String file : List.of("norsario_config.json", "ignored_quests.json", "guard_villagers_quests.json", "quest_board_contracts.json")) {
                assertTrue(Files.isRegularFile(folder.resolve(file)), file);
            }
            Path main = folder.resolve("norsario_config.json");
            Path board = folder.resolve("quest_board_contracts.json");
            String mainText = Files.readString(main);
            String boardText = Files.readString(board);
            try {
                Files.writeString(main, "{\"villagerQuestChance\": 0.5, \"inventoryJournalButtonPosition\": \"right\"}");
                // The repeated 5 is deliberate, to test how equal thresholds are handled.
                Files.writeString(board, "{\"boardLevelReputationThresholds\": [0, 5, 5]}");
                QuestConfig.INSTANCE.load();
                QuestBoardContractConfig.INSTANCE.load();
                assertEquals(0.5, QuestConfig.INSTANCE.villagerQuestChance());
                assertEquals("right", QuestConfig.INSTANCE.inventoryJournalButtonPosition());
                assertEquals(0.15, QuestConfig.INSTANCE.villagerRumorChance(), "a missing entry keeps its default");
                // thresholds are made strictly rising: 0, 5, 6
                assertEquals(2, QuestBoardContractConfig.INSTANCE.boardLevel(5));
                // Reputation 6 reaches level 3 only because the second 5 was raised to 6.
                assertEquals(3, QuestBoardContractConfig.INSTANCE.boardLevel(6));
                // Loading fills in the missing entries and saves the result, so the file now holds
                // keys that the test did not write.
                assertTrue(Files.readString(main).contains("villagerRumorChance"), "the file is written back whole");

                // Unparseable text, so every value returns to its default, including the sharing
                // flag checked below.
                Files.writeString(main, "{ not json");
                QuestConfig.INSTANCE.load();
                assertEquals(0.15, QuestConfig.INSTANCE.villagerQuestChance(), "a broken file falls back to the defaults");
                assertFalse(QuestConfig.INSTANCE.areQuestsSharedBetweenPlayers());
            } finally {
                Files.writeString(main, mainText);
                Files.writeString(board, boardText);
                QuestConfig.INSTANCE.load();
                QuestBoardContractConfig.INSTANCE.load();
            }
        }
    }
}
