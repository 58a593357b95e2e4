/*
 * Plays the mod's client-side features through the integrated server and the local client, one
 * game per test. The features are villager dialogue, the journal, the HUD and notifications, the
 * board screen and its notes, shared boards, the companion gear screen and the indicators drawn
 * over entities. Input is given as key presses, key-binding presses and clicks at fixed points in
 * a 427x240 window, using the statically imported ClientPlay helpers. Moving a widget therefore
 * breaks the click coordinates below. Most tests compare the server's quest progress with the
 * client player's copy, so a change that skips syncing shows up as a mismatch.
 */
package net.norsario.client;

import static net.norsario.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.TestGame;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardBlockEntity;
import net.norsario.client.gui.QuestBoardScreen;
import net.norsario.client.gui.QuestCompanionEquipmentScreen;
import net.norsario.client.gui.QuestDialogueScreen;
import net.norsario.client.gui.QuestInventoryButtonWidget;
import net.norsario.client.gui.QuestJournalScreen;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestCompanionManager;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestPlayer;
import net.norsario.screen.QuestCompanionEquipmentScreenHandler;
import net.norsario.sound.ModSounds;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_490;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs played through the integrated server and the local client. */
class ClientFlowTest {
    /**
     * The quest that the dialogue, journal and HUD tests offer through a villager.
     */
    private static final class_2960 ERRAND = quest("client_errand");

    @TempDir
    Path runDirectory;

    @Test
    void questStateTheServerSyncsReachesTheClient() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1646 villager = villagerOffering(game, ERRAND);
            // the dialogue's accept choice, as QuestDialogueScreen sends it
            class_2540 buf = PacketByteBufs.create();
            // The villager's UUID, the quest id and the action are written in this order, and the
            // receiving side must read them back in the same order.
            buf.method_10797(villager.method_5667());
            buf.method_10812(ERRAND);
            buf.method_53002(QuestDialogueNetworking.ACTION_ACCEPT);
            ClientPlayNetworking.send(new QuestPacketPayload(QuestDialogueNetworking.QUEST_DIALOGUE_ACTION_PAYLOAD, buf));
            // One tick lets the server handle the packet and sync the result back before the
            // client copy is read.
            game.tick(1);

            PlayerQuestProgress synced = clientQuest(game, ERRAND);
            assertNotNull(synced);
            assertEquals(villager.method_5667(), synced.getQuestGiverUuid());
            assertTrue(synced.isTracked());
            assertFalse(synced.isCompleted());
            assertTrue(((QuestPlayer) game.client.field_1724).norsario$hasTrait("client_sworn"));

            // A single husk kill must already show as progress 1 on the client's copy of the first
            // objective.
            killNear(game, "husk");
            String objective = QuestManager.INSTANCE.getQuest(ERRAND).allObjectives().get(0).getId();
            assertEquals(1, clientQuest(game, ERRAND).getObjectiveProgress(objective));
        }
    }

    @Test
    void theServerOpensTheDialogueAndTheAcceptChoiceStartsTheQuest() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1646 villager = villagerOffering(game, ERRAND);
            // The client-side copy of the villager is kept so that its turn towards the player can
            // be checked.
            class_1646 seen = showOnClient(game, villager);
            TestGame.rightClick(game.player, villager);

            assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755);
            key(game, KEY_ENTER);
            String page = frameText(game);
            assertTrue(page.contains(villager.method_5797().getString()), page);
            assertTrue(page.contains("What happened?"), page);

            // While the dialogue is open the field of view eases to 35, and after it closes it
            // returns to 70. Each value is read after 30 rendered frames, within 0.01.
            assertEquals(35.0, fovAfterFrames(game, 30), 0.01);
            game.tick(12);
            frame(game);
            // atan2(dz, dx) in degrees, minus 90, then wrapped. For a player straight south of the
            // villager (dz 1, dx 0), this gives 90 - 90 = 0.
            float towardsPlayer = (float) Math.toDegrees(Math.atan2(game.client.field_1724.method_23321() - seen.method_23321(),
                    game.client.field_1724.method_23317() - seen.method_23317())) - 90.0F;
            assertEquals(class_3532.method_15393(towardsPlayer), seen.field_6259, 0.01);

            key(game, KEY_ENTER);
            key(game, KEY_ENTER);
            assertTrue(frameText(game).contains("Husks came from the dunes."));
            // Up to six more presses finish the dialogue. The loop stops as soon as the screen
            // closes, so shorter dialogues pass too.
            for (int i = 0; i < 6 && game.client.field_1755 != null; i++) {
                key(game, KEY_ENTER);
            }
            game.tick(1);
            assertNull(game.client.field_1755);
            assertEquals(70.0, fovAfterFrames(game, 30), 0.01);
            assertNotNull(serverQuest(game, ERRAND));
            // The quest must be registered on the server with this villager as its giver.
            assertEquals(villager.method_5667(), serverQuest(game, ERRAND).getQuestGiverUuid());
        }
    }

    @Test
    void theJournalOpensByKeyAndInventoryButtonAndItsButtonsReachTheServer() {
        try (TestGame game = TestGame.start(runDirectory)) {
            talkAndTakeFirstChoices(game, villagerOffering(game, ERRAND));

            // Sets one press on the journal key binding, which the next tick handles.
            class_304.byId("key.norsario.open_journal").setTimesPressed(1);
            game.tick(1);
            assertInstanceOf(QuestJournalScreen.class, game.client.field_1755);
            String journal = frameText(game);
            assertTrue(journal.contains("Client errand"), journal);
            assertTrue(journal.contains("Objective: Kill 3 husk 0/3"), journal);

            key(game, 256); // Escape
            // The inventory screen is opened directly, and the first QuestInventoryButtonWidget
            // among its children is clicked 10 pixels inside its corner.
            game.client.method_1507(new class_490(game.client.field_1724));
            class_339 button = game.client.field_1755.method_25396().stream()
                    .filter(QuestInventoryButtonWidget.class::isInstance).map(class_339.class::cast).findFirst().orElseThrow();
            click(game, button.method_46426() + 10, button.method_46427() + 10);
            assertInstanceOf(QuestJournalScreen.class, game.client.field_1755);

            // the journal is 320x320 at (68, 8) in the 427x240 window: the first entry's track box at (197, 83),
            // its abandon button at (196, 68), the confirmation's yes button at (177, 158)
            frame(game);
            // (200, 86) lies 3 pixels inside the track box, and after a tick tracking must be off
            // on the server.
            click(game, 200, 86);
            game.tick(1);
            assertFalse(serverQuest(game, ERRAND).isTracked());
            // (200, 72) hits the abandon button and (190, 165) hits the confirmation's yes button.
            // The abandoned quest must then read as failed on both sides.
            click(game, 200, 72);
            click(game, 190, 165);
            game.tick(1);
            assertTrue(serverQuest(game, ERRAND).isFailed());
            assertTrue(clientQuest(game, ERRAND).isFailed());
        }
    }

    @Test
    void theHudsDrawTheTrackedQuestAndTheNotificationWithItsSound() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1646 villager = villagerOffering(game, ERRAND);
            talkAndTakeFirstChoices(game, villager);
            // notifications show one after another (338 ticks each), after any still queued from earlier games
            assertTrue(tickUntil(game, 20000, () -> frame(game).contains("STARTED: Client errand")));
            // Renders 338 frames without ticking, as many frames as the notification lasts in
            // ticks. The notification must still show afterwards.
            for (int i = 0; i < 338; i++) {
                frame(game);
            }
            assertTrue(frame(game).contains("STARTED: Client errand"), "its time is counted in ticks, not frames");
            String hud = frameText(game);
            // The tracked quest's title line is followed by its objective line.
            assertTrue(hud.contains("Client errand\n- Kill 3 husk 0/3"), hud);
            assertTrue(playedSounds(game).contains(ModSounds.QUEST_START));

            // Three kills fill the objective, and talking to the giver again hands the quest in.
            for (int i = 0; i < 3; i++) {
                killNear(game, "husk");
            }
            talkAndTakeFirstChoices(game, villager);
            assertTrue(serverQuest(game, ERRAND).isClaimed());
            String objective = QuestManager.INSTANCE.getQuest(ERRAND).allObjectives().get(0).getId();
            assertEquals(3, clientQuest(game, ERRAND).getObjectiveProgress(objective));
            assertTrue(tickUntil(game, 20000, () -> frame(game).contains("COMPLETED: Client errand")));
            assertTrue(playedSounds(game).contains(ModSounds.QUEST_END));
            // After completion the objective line must be gone from the HUD.
            assertFalse(frameText(game).contains("- Kill 3 husk"));
        }
    }

    @Test
    void theBoardScreenAcceptsAnOfferAndTheBoardRendererDrawsTheNotes() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = placeBoard(game);
            int slot = huntSlot(board);
            class_2960 offer = board.getOffers().get(slot);

            class_3965 hit = new class_3965(class_243.method_24953(board.method_11016()), class_2350.field_11043, board.method_11016(), false);
            game.player.field_13974.method_14262(game.player, game.player.method_51469(), class_1799.field_8037, class_1268.field_5808, hit);
            assertInstanceOf(QuestBoardScreen.class, game.client.field_1755);
            // the 270x220 board at (78, 10) in the 427x240 window: notes 50 pixels wide at (144 | 222, 69 | 125)
            click(game, slot % 2 == 0 ? 160 : 238, slot < 2 ? 85 : 141);
            String detail = frameText(game);
            // Newlines are replaced by spaces because the title may wrap across lines in the drawn
            // text.
            assertTrue(detail.replace('\n', ' ').contains(QuestManager.INSTANCE.getQuest(offer).title()), detail);
            assertTrue(detail.replace('\n', ' ').matches("(?s).*Rewards: \\d+ XP.*"), detail);
            // The accept button is taken as the screen's first child, so the test depends on the
            // order in which the screen adds its children.
            class_339 accept = (class_339) game.client.field_1755.method_25396().get(0);
            click(game, accept.method_46426() + 5, accept.method_46427() + 5);
            game.tick(1);
            assertFalse(serverQuest(game, offer).isFailed());

            List<class_1792> expected = new ArrayList<>();
            // For each of the four notes, the expected item is the note item at the board's skin
            // index for that note. The renderer must draw exactly this list, in this order.
            for (int note = 0; note < 4; note++) {
                expected.add(ModBlocks.QUEST_BOARD_NOTES[board.getOfferSkin(note)]);
            }
            assertEquals(expected, notesDrawnOnClient(game));
        }
    }

    @Test
    void anOfferTakenFromASharedBoardLeavesItsFace() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // individualBoardOffers false is merged into the mod's config for the body only;
            // withConfig writes back and reloads the original afterwards.
            game.withConfig("norsario_config.json", "{\"individualBoardOffers\": false}", () -> {
                QuestBoardBlockEntity board = placeBoard(game);
                int slot = huntSlot(board); // may refresh the board, so before its offers are read
                class_2960 taken = board.getOffers().get(slot);
                class_2540 buf = PacketByteBufs.create();
                buf.method_10807(board.method_11016());
                buf.method_10812(taken);
                ClientPlayNetworking.send(new QuestPacketPayload(QuestBoardNetworking.ACCEPT_PAYLOAD, buf));
                game.tick(1);

                // On a shared board the taken offer leaves the board, so only three notes are
                // drawn on the client.
                assertFalse(board.getOffers().contains(taken));
                assertEquals(3, notesDrawnOnClient(game).size());
            });
        }
    }

    @Test
    void theCompanionGearScreenOpensOverItsHandler() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1308 companion = (class_1308) spawnNear(game, "zombie");
            // The zombie is recruited directly, without a quest. Right-clicking it opens its
            // dialogue, which the key presses then walk through.
            QuestCompanionManager.recruit(game.player, companion);
            TestGame.rightClick(game.player, companion);
            key(game, KEY_ENTER);
            key(game, KEY_DOWN); // "Let me handle your gear", under "Wait here"
            key(game, KEY_ENTER);
            game.tick(1);

            assertInstanceOf(QuestCompanionEquipmentScreen.class, game.client.field_1755);
            // Both sides must hold a QuestCompanionEquipmentScreenHandler, and the two handlers
            // must agree on field_7763.
            class_1703 serverHandler = game.player.field_7512;
            assertInstanceOf(QuestCompanionEquipmentScreenHandler.class, serverHandler);
            assertInstanceOf(QuestCompanionEquipmentScreenHandler.class, game.client.field_1724.field_7512);
            assertEquals(serverHandler.field_7763, game.client.field_1724.field_7512.field_7763);

            // the 176x132 panel at (125, 54) in the 427x240 window: the helmet slot at (133, 72), the first hotbar slot at (133, 162)
            class_1792 helmet = class_7923.field_41178.method_10223(class_2960.method_60656("iron_helmet"));
            game.player.method_31548().method_5447(0, new class_1799(helmet));
            // The first click lands in the first hotbar slot at (133, 162) and the second in the
            // helmet slot at (133, 72). Together they move the helmet onto the companion.
            click(game, 140, 168);
            click(game, 140, 78);
            assertEquals(helmet, companion.method_6118(class_1304.field_6169).method_7909());
            // The same two clicks in reverse order take the helmet back to hotbar slot 0 and leave
            // the companion's slot empty.
            click(game, 140, 78);
            click(game, 140, 168);
            assertTrue(companion.method_6118(class_1304.field_6169).method_7960());
            assertEquals(helmet, game.player.method_31548().method_5438(0).method_7909());
        }
    }

    @Test
    void indicatorsShowOverAVillagerWithAnOfferAndOverAThreatTarget() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1646 villager = villagerOffering(game, quest("client_ambush"));
            showOnClient(game, villager);
            frame(game);
            // Before the quest is accepted, only one "!" is drawn in the world.
            assertEquals(List.of("!"), game.client.field_1772.drawnInWorld());

            talkAndTakeFirstChoices(game, villager);
            PlayerQuestProgress progress = serverQuest(game, quest("client_ambush"));
            // The ambush quest must have exactly one threat target. Once that target is shown on
            // the client, the drawn marks must be "?" then "!", in that order.
            assertEquals(1, progress.getThreatTargetUuids().size());
            class_1297 threat = game.server.method_30002().method_14190(progress.getThreatTargetUuids().iterator().next());
            showOnClient(game, threat);
            frame(game);
            assertEquals(List.of("?", "!"), game.client.field_1772.drawnInWorld());
        }
    }
}
