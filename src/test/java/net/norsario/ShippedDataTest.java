/*
 * Starts a test game and checks the mod's own shipped data. It confirms that three kill quests and
 * a rumor load, eight advancements exist under quests/, and a seeded batch of 32 contracts
 * includes seven contract kinds. It also confirms that six translation keys resolve and four asset
 * files are on the classpath. Each assertion carries the name of what it checked, so a failure
 * says what is missing.
 */
package net.norsario;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.norsario.block.QuestBoardContract;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestManager;
import net.norsario.quest.RumorManager;
import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShippedDataTest {
    @TempDir
    Path runDirectory;

    @Test
    void theModsOwnDataLoadsThroughItsReloadListeners() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // Quest ids are built in the norsario namespace through id().
            for (String quest : List.of("kill_10_zombies", "kill_10_skeletons", "kill_5_creepers")) {
                assertNotNull(QuestManager.INSTANCE.getQuest(id(quest)), quest);
            }
            assertTrue(RumorManager.INSTANCE.getRumor(id("zombies_at_night")).isPresent());
            for (String advancement : List.of("quest_1", "quest_10", "quest_100", "quest_failed", "companion_recruited",
                    "village_defender", "armed_zombie_chain", "no_banner_chain")) {
                // Advancement ids carry the quests/ prefix, such as norsario:quests/quest_1.
                assertNotNull(game.server.method_3851().method_12896(id("quests/" + advancement)), advancement);
            }

            List<QuestBoardContract> contracts = QuestBoardKillQuestManager.INSTANCE.generateContracts(
                    UUID.randomUUID(), 0, 32, 1, class_5819.method_43049(7));
            // A plain hunt contract targets zombies and has no spawn group, which sets it apart
            // from the spawn group kind.
            assertHas(contracts, "hunt", contract -> class_2960.method_60656("zombie").equals(contract.entityId()) && contract.spawnGroup() == null);
            assertHas(contracts, "spawn group", QuestBoardContract::isHuntGroupContract);
            assertHas(contracts, "elite", QuestBoardContract::isEliteContract);
            assertHas(contracts, "incursion", QuestBoardContract::isIncursionContract);
            assertHas(contracts, "delivery", contract -> contract.delivery() != null);
            assertHas(contracts, "protection", contract -> contract.protection() != null);
            assertHas(contracts, "escort", QuestBoardContract::isEscortContract);

            for (String key : List.of("block.norsario.quest_board", "screen.norsario.quest_board", "button.norsario.accept",
                    "key.norsario.open_journal", "category.norsario", "message.norsario.quest_board.already_active")) {
                // Each key must have a translation in the loaded language data.
                assertTrue(class_1074.method_4663(key), key);
            }
            for (String asset : List.of("assets/norsario/sounds.json", "assets/norsario/sounds/quest_started.ogg",
                    "assets/norsario/textures/gui/quest_journal.png", "assets/norsario/blockstates/quest_board.json")) {
                // Assets are looked up as classpath resources through this class's loader.
                assertNotNull(getClass().getClassLoader().getResource(asset), asset);
            }
        }
    }

    private static void assertHas(List<QuestBoardContract> contracts, String kind, Predicate<QuestBoardContract> test) {
        // The message is built only on failure and lists every generated contract.
        assertTrue(contracts.stream().anyMatch(test), () -> "no " + kind + " contract in " + contracts);
    }

    private static class_2960 id(String path) {
        return class_2960.method_60655("norsario", path);
    }
}
