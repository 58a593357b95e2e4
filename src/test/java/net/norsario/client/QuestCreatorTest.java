/*
 * Drives the quest creator end to end through a TestGame: each test starts a game in a temporary
 * run directory, sends the creator command as the player, ticks once so the server answers, then
 * reads the client's current screen, the chat lines and the drawn frame text. Saves go through
 * ClientQuestCreatorNetworking, and the tests follow them to the generated datapack on disk, the
 * quest loaded in QuestManager and the payloads sent to a second player. Raw start and chunk
 * packets check a broken upload. Screens are driven by pressing buttons found by label and filling
 * text fields found by position.
 */
package net.norsario.client;

import static net.norsario.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.TestGame;
import net.norsario.client.gui.IdentifierPickerScreen;
import net.norsario.client.gui.QuestChoiceTargetWizardScreen;
import net.norsario.client.gui.QuestCreatorScreen;
import net.norsario.client.gui.QuestEquipmentEnchantmentsScreen;
import net.norsario.client.gui.QuestGiverDialogueEditorScreen;
import net.norsario.client.gui.QuestThreatDialogueEditorScreen;
import net.norsario.client.gui.QuestText;
import net.norsario.client.network.ClientQuestCreatorNetworking;
import net.norsario.network.QuestCreatorNetworking;
import net.norsario.network.QuestNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_4185;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The quest creator as an operator uses it from the client. */
class QuestCreatorTest {
    /**
     * Quest id shared by all tests; the saved file path and the confirmation text expect it to
     * read norsario_test:client_created.
     */
    private static final class_2960 CREATED = quest("client_created");
    /**
     * A small valid quest with one kill goal and one accept trait; the save test later checks that
     * the title, summary and trait come back.
     */
    private static final String QUEST_JSON =
            "{\"title\": \"Created in game\", \"summary\": \"Made with the creator.\", \"goals\": [\"kill 2 minecraft:husk\"],"
                    + " \"traits\": {\"accept\": [\"creator_made\"]}}";

    /**
     * JUnit gives each test a fresh directory, so a datapack written by one test cannot spoil
     * another test's check that nothing was written.
     */
    @TempDir
    Path runDirectory;

    @Test
    void anOperatorOpensTheCreatorWithTheServersStructuresAndOthersGetNothing() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);
            // Fails unless the command opened the creator within one tick, and hands back the
            // screen already cast for the reflection check.
            QuestCreatorScreen creator = assertInstanceOf(QuestCreatorScreen.class, game.client.field_1755);
            // Every structure id in the server's registry, sorted by string form, because the
            // comparison below is order-sensitive.
            List<class_2960> serverStructures = game.player.method_51469().method_30349().method_30530(class_7924.field_41246)
                    .method_10235().stream().sorted(Comparator.comparing(class_2960::toString)).toList();
            // The field is private, so it is read by reflection; renaming it breaks this test.
            Field structures = QuestCreatorScreen.class.getDeclaredField("structureIdentifiers");
            structures.setAccessible(true);
            // Without this, an empty registry would let the equality below pass with nothing sent.
            assertFalse(serverStructures.isEmpty());
            assertEquals(serverStructures, structures.get(creator));

            // Closing the screen first means the assertNull below shows the second command opened
            // nothing, rather than the old screen staying open.
            game.client.method_1507(null);
            // At permission level 0 the command must look unknown, so the last chat line is the
            // plain unknown-command error.
            game.server.method_3760().setPermissionLevel(game.player.method_5667(), 0);
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);
            assertNull(game.client.field_1755);
            assertEquals("Unknown or incomplete command: mebahelquest creator",
                    game.player.receivedMessages().get(game.player.receivedMessages().size() - 1).getString());
        }
    }

    @Test
    void aSavedQuestIsWrittenReloadedOfferedAndSynced() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 other = game.server.joinPlayer("Other");
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);
            // Cleared so that only payloads caused by the save count in the sync check.
            other.field_13987.sentPayloads.clear();

            // over 30 000 bytes: two chunks
            ClientQuestCreatorNetworking.save(CREATED, QUEST_JSON + " ".repeat(40_000), false);
            // One tick carries both chunks; the padding is only whitespace, so the joined JSON
            // still parses.
            game.tick(1);

            // The pack is written inside the world's datapacks folder under the run directory.
            Path pack = runDirectory.resolve("world/datapacks/norsario_generated");
            assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\": 48"));
            assertTrue(Files.isRegularFile(pack.resolve("data/norsario_test/quests/client_created.json")));
            assertEquals("Created in game", QuestText.string(QuestManager.INSTANCE.getQuest(CREATED).title()));
            // The other player must get a quest-definition sync payload whose buffer starts with
            // the created id.
            assertTrue(other.field_13987.sentPayloads.stream().anyMatch(payload ->
                    payload.method_56479() == QuestNetworking.SYNC_QUEST_DEFINITION_PAYLOAD
                            && ((QuestPacketPayload) payload).buf().method_10810().equals(CREATED)));
            // The same confirmation must appear on screen and as a chat line with the [Quêtes]
            // prefix.
            String done = "Quête norsario_test:client_created créée et chargée.";
            assertTrue(frameText(game).contains(done));
            assertTrue(chat(game).contains("[Quêtes] " + done));

            // offered by a villager, whole: the client's synced copy did not replace the integrated server's
            game.client.method_1507(null);
            TestGame.rightClick(game.player, villagerOffering(game, CREATED));
            key(game, KEY_ENTER);
            assertTrue(frameText(game).contains("Made with the creator."));
            // Taking the offered choices must give the server-side player the quest and grant the
            // accept trait from the JSON.
            takeFirstChoices(game);
            assertNotNull(serverQuest(game, CREATED));
            assertTrue(((QuestPlayer) game.player).norsario$hasTrait("creator_made"));
        }
    }

    @Test
    void anInvalidQuestAndAnUploadOutOfOrderWriteNothing() {
        try (TestGame game = TestGame.start(runDirectory)) {
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);

            // Without a goals array the JSON is rejected, and the error is the first chat line of
            // this game.
            ClientQuestCreatorNetworking.save(CREATED, "{\"title\": \"No goal\", \"summary\": \"Nothing to do.\"}", false);
            game.tick(1);
            assertTrue(chat(game).get(0).startsWith("[Quêtes - erreur] JSON invalide : "), chat(game).get(0));

            // A hand-built upload that declares 40 000 and 2 after the id and flag, then sends
            // only chunk index 1 with 10 000 bytes, so chunk 0 never arrives and the transfer has
            // to be refused.
            class_2540 start = PacketByteBufs.create();
            start.method_10812(CREATED);
            start.writeBoolean(false);
            start.method_10804(40_000);
            start.method_10804(2);
            ClientPlayNetworking.send(new QuestPacketPayload(QuestCreatorNetworking.SAVE_START_PAYLOAD, start));
            class_2540 second = PacketByteBufs.create();
            second.method_10804(1);
            second.method_10813(new byte[10_000]);
            ClientPlayNetworking.send(new QuestPacketPayload(QuestCreatorNetworking.SAVE_CHUNK_PAYLOAD, second));
            game.tick(1);
            assertEquals("[Quêtes - erreur] Transfert JSON incomplet ou dans le désordre.", chat(game).get(1));
            assertTrue(frameText(game).contains("Transfert JSON incomplet ou dans le désordre."));

            // Neither failure may leave a datapack folder or a loaded quest behind.
            assertFalse(Files.exists(runDirectory.resolve("world/datapacks/norsario_generated")));
            assertFalse(QuestManager.INSTANCE.hasQuest(CREATED));
        }
    }

    @Test
    void eachCreatorScreenDrawsItsPanelTextOverItsBackground() {
        try (TestGame game = TestGame.start(runDirectory)) {
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);
            class_437 creator = game.client.field_1755;
            // Each screen is built with empty inputs and do-nothing callbacks; only the title it
            // draws matters here.
            Map<String, class_437> screensByTitle = Map.of(
                    "Choisir une quête", new IdentifierPickerScreen(creator, "Choisir une quête", List.of(CREATED), class_2960::method_12832, id -> { }),
                    "Dialogue du donneur", new QuestGiverDialogueEditorScreen(creator, "Dialogue du donneur", "Réplique", "", List.of(), result -> { }),
                    "Dialogues de la cible", new QuestThreatDialogueEditorScreen(creator, List.of(), steps -> { }),
                    "Enchantements de minecraft:iron_sword", new QuestEquipmentEnchantmentsScreen(creator, "minecraft:iron_sword", Map.of(), enchantments -> { }),
                    "Assistant : tuer ou épargner", new QuestChoiceTargetWizardScreen(creator, List.of(), List.of(), List.of(), List.of(CREATED), result -> { }));
            // Rendering a screen clears text drawn before its background, so a title found in the
            // frame was drawn by this screen, not left over from the creator.
            screensByTitle.forEach((title, screen) -> {
                game.client.method_1507(screen);
                assertTrue(frame(game).contains(title), title);
            });
        }
    }

    @Test
    void theTargetWizardKeepsTheOfferedQuestOnlyWhileTheSpareOutcomeOffersIt() {
        try (TestGame game = TestGame.start(runDirectory)) {
            game.client.method_1562().method_45730("mebahelquest creator");
            game.tick(1);
            List<QuestChoiceTargetWizardScreen.Result> results = new ArrayList<>();
            // The callback adds to the list, so the test can read the result once the step is
            // added.
            game.client.method_1507(new QuestChoiceTargetWizardScreen(game.client.field_1755, List.of(), List.of(), List.of(), List.of(CREATED), results::add));
            // Field 0 is the first text field the wizard added; field 3 below receives the quest
            // id.
            textField(game, 0).method_1852("minecraft:husk");
            for (int step = 0; step < 5; step++) press(game, "Suivant >");
            // Each press moves the outcome to the next choice: first to offering a quest, where
            // the id is typed, then past it, which leaves an ambush and must drop the typed id.
            press(game, "Après l'épargne : aucune conséquence spéciale");
            textField(game, 3).method_1852(CREATED.toString());
            press(game, "Après l'épargne : la cible propose une quête");
            press(game, "Suivant >");
            press(game, "Ajouter cette étape");

            QuestChoiceTargetWizardScreen.Result result = results.get(0);
            assertTrue(result.spareAmbush());
            assertEquals("", result.spareOfferedQuest());
        }
    }

    /**
     * Presses the first button whose label matches exactly, accents included; a missing label
     * fails with that label as the message.
     */
    private static void press(TestGame game, String label) {
        game.client.field_1755.method_25396().stream()
                .filter(child -> child instanceof class_4185 button && button.method_25369().getString().equals(label))
                .map(class_4185.class::cast).findFirst().orElseThrow(() -> new AssertionError(label)).method_25306();
    }

    /**
     * The index counts text fields only, in the order the screen added them, so widgets of other
     * kinds do not shift it.
     */
    private static class_342 textField(TestGame game, int index) {
        return game.client.field_1755.method_25396().stream().filter(class_342.class::isInstance).map(class_342.class::cast).toList().get(index);
    }

    /**
     * Chat lines as plain strings; the tests treat index 0 as the earliest message of the game.
     */
    private static List<String> chat(TestGame game) {
        return game.client.field_1705.method_1743().messages().stream().map(class_2561::getString).toList();
    }
}
