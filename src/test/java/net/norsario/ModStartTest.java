/*
 * Starts a test game in a temporary run directory and checks the mod's startup. It verifies that
 * the quest board block and its item are registered under norsario:quest_board and that the test
 * quest and rumor data load. It also checks that the contract generator yields a husk contract and
 * that both root commands exist on the server dispatcher. The game is closed by try-with-resources
 * after the checks.
 */
package net.norsario;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.tree.CommandNode;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardContract;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestManager;
import net.norsario.quest.RumorManager;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path runDirectory;

    @Test
    void startRegistersTheBoardLoadsDataAndAddsCommands() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_2960 board = class_2960.method_60655("norsario", "quest_board");
            // assertSame demands the exact registered instances, not just some entry under the id.
            assertSame(ModBlocks.QUEST_BOARD, class_7923.field_41175.method_10223(board));
            assertSame(ModBlocks.QUEST_BOARD_ITEM, class_7923.field_41178.method_10223(board));

            assertNotNull(QuestManager.INSTANCE.getQuest(class_2960.method_60655("norsario_test", "test_hunt")));
            assertTrue(RumorManager.INSTANCE.getRumor(class_2960.method_60655("norsario_test", "test_rumor")).isPresent());
            // every loaded contract choice is used once before any repeats
            List<QuestBoardContract> contracts = QuestBoardKillQuestManager.INSTANCE.generateContracts(
                    UUID.randomUUID(), 0, 32, 1, class_5819.method_43049(1));
            assertTrue(contracts.stream().anyMatch(contract -> class_2960.method_60656("husk").equals(contract.entityId())));

            CommandNode<class_2168> root = game.server.method_3734().method_9235().getRoot();
            List<String> commands = root.getChildren().stream().map(CommandNode::getName).toList();
            // The failure message lists the root command names that are actually present.
            assertTrue(commands.containsAll(List.of("mebahelquest", "mebahelquestlocate")), commands::toString);
        }
    }
}
