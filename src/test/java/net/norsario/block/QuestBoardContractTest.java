/*
 * Accepts a board offer of each contract kind the way the local client sends it, then checks what
 * the server did in response. Each test starts a fresh game and uses BoardPlay.board to weight a
 * single contract type at every board level, so the board's first offer is expected to be of that
 * type. Where a contract needs a place, the test registers a structure start around the board or
 * 400 blocks east before accepting. acceptFirst and assertSpawned hold the shared checks, and the
 * AfterEach hook writes back the contract config that forceContracts replaced.
 */
package net.norsario.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.norsario.TestGame;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Accepting a board offer of each contract kind, as the client sends it. */
class QuestBoardContractTest {
    /**
     * JUnit injects a new temporary directory for each test, so every game starts with its own run
     * directory and world.
     */
    @TempDir
    Path runDirectory;

    /**
     * Runs after every test, whether it passed or failed, so a forced contract config does not
     * carry into the next test in this JVM. When nothing was forced, the saved text is still null
     * and the file is left alone.
     */
    @AfterEach
    void restoreConfig() {
        BoardPlay.restoreConfig();
    }

    @Test
    void huntStartsOnceAndIsRefusedWhileActive() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "hunt");
            class_2960 offer = board.getOffers().get(0);

            BoardPlay.accept(board.method_11016(), offer);
            // The server-side progress comes from the server player; the next check reads the
            // client player's copy, which must exist for the quest to have been synced.
            PlayerQuestProgress progress = ((QuestPlayer) game.player).norsario$getQuest(offer);
            assertFalse(progress.isFailed());
            assertNotNull(((QuestPlayer) game.client.field_1724).norsario$getQuest(offer));

            // A second accept of the same offer while the quest is active must be refused. The
            // test checks the translation key of the newest chat message, not its rendered text.
            BoardPlay.accept(board.method_11016(), offer);
            List<net.minecraft.class_2561> messages = game.player.receivedMessages();
            assertEquals("message.norsario.quest_board.already_active", ((class_5250) messages.get(messages.size() - 1)).key());
        }
    }

    @Test
    void spawnGroupSpawnsItsSkeletonsAtTheRuinedPortalAround() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "group");
            // The portal's single piece spans x and z from -32 to 32 and y from 40 to 100. That
            // box encloses the board placed on the ground block at (2, 63, 0).
            BoardPlay.structure(game.server.method_30002(), "minecraft:ruined_portal", 0, 0, 32);

            PlayerQuestProgress progress = acceptFirst(game, board);
            assertSpawned(game, progress, "skeleton");
        }
    }

    @Test
    void eliteContractSpawnsItsPillagerAtTheOutpostAround() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "elite");
            BoardPlay.structure(game.server.method_30002(), "minecraft:pillager_outpost", 0, 0, 32);

            PlayerQuestProgress progress = acceptFirst(game, board);
            assertSpawned(game, progress, "pillager");
        }
    }

    @Test
    void incursionSpawnsGuardsAndItsSpawner() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "incursion");
            BoardPlay.structure(game.server.method_30002(), "minecraft:ruined_portal", 0, 0, 32);

            PlayerQuestProgress progress = acceptFirst(game, board);
            assertSpawned(game, progress, "zombie");
            // The block at the position recorded for the destroy_incursion_spawner objective must
            // be class_2246.field_10260. This proves the spawner was placed in the world, not only
            // recorded in the progress.
            class_2338 spawner = progress.getObjectiveTargetPos("destroy_incursion_spawner");
            assertTrue(game.server.method_30002().method_8320(spawner).method_27852(class_2246.field_10260));
        }
    }

    @Test
    void deliveryFindsAnotherVillageAndSpawnsItsRecipientThere() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "delivery");
            class_3218 world = game.server.method_30002();
            // The start is made for the chunk holding (400, 0), with a piece reaching 40 blocks
            // around, so x runs from 360 to 440. The grass laid with radius 24 only covers x
            // 376..424 and z -24..24 at y 63.
            BoardPlay.structure(world, "minecraft:village_plains", 400, 0, 40);
            BoardPlay.ground(world, 400, 0, 24);

            PlayerQuestProgress progress = acceptFirst(game, board);
            // The recipient is checked only after 200 ticks, so finding the other village may take
            // ticks after the accept.
            game.tick(200);
            assertSpawned(game, progress, "villager");
            class_2338 recipient = progress.getThreatTargetPos();
            // The target must lie within the piece's 40-block reach in x: x 430 passes and x 441
            // fails. The supplier builds the position text only when the check fails.
            assertTrue(Math.abs(recipient.method_10263() - 400) <= 40, recipient::toString);
        }
    }

    @Test
    void lightingProtectionCountsTorchesPlacedInThisVillage() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "protection");
            class_1923 village = BoardPlay.structure(game.server.method_30002(), "minecraft:village_plains", 0, 0, 40).method_34000();

            PlayerQuestProgress progress = acceptFirst(game, board);
            // The expected target is built from the start's chunk value at y 64, so the contract
            // must aim at this village.
            assertEquals(new class_2338(village.method_33940(), 64, village.method_33942()), progress.getThreatTargetPos());
            game.player.method_5673(class_1304.field_6173, new class_1799(class_7923.field_41178.method_10223(class_2960.method_60656("torch"))));
            // (-3, 63, 3) lies inside the village box, and placing the torch there must raise
            // place_village_lights to exactly 1.
            BoardPlay.rightClick(game, new class_2338(-3, 63, 3), class_2350.field_11036);
            game.tick(3);
            assertEquals(1, progress.getObjectiveProgress("place_village_lights"));
        }
    }

    @Test
    void ironGolemProtectionCountsGolemsNewInThisVillage() throws Exception {
        // The pack is written into the world's datapacks folder before the game starts, so it is
        // present when the world loads. It adds one protection contract of type iron_golem, with
        // min 1 and max 2.
        Path pack = runDirectory.resolve("world/datapacks/board_golem");
        Files.createDirectories(pack.resolve("data/norsario/quest_board_contracts/protection"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/norsario/quest_board_contracts/protection/protection.json"),
                "{\"contracts\":[{\"type\":\"iron_golem\",\"target\":\"minecraft:iron_golem\",\"structures\":[\"minecraft:villages\"],\"min\":1,\"max\":2}]}");
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "protection");
            class_3218 world = game.server.method_30002();
            BoardPlay.structure(world, "minecraft:village_plains", 0, 0, 40);

            PlayerQuestProgress progress = acceptFirst(game, board);
            game.tick(20);
            // The golem is created 20 ticks after the accept, at (-5.5, 64, 5.5) inside the
            // village box. It must count as one new golem for raise_village_golems.
            class_1297 golem = class_7923.field_41177.method_10223(class_2960.method_60656("iron_golem")).method_5883(world);
            golem.method_5814(-5.5, 64, 5.5);
            world.method_8649(golem);
            game.tick(20);
            assertEquals(1, progress.getObjectiveProgress("raise_village_golems"));
        }
    }

    @Test
    void escortSpawnsItsVillagerAndFindsTheSafeVillage() {
        try (TestGame game = TestGame.start(runDirectory)) {
            QuestBoardBlockEntity board = BoardPlay.board(game, "escort");
            class_3218 world = game.server.method_30002();
            BoardPlay.structure(world, "minecraft:village_plains", 400, 0, 40);
            BoardPlay.ground(world, 400, 0, 24);

            PlayerQuestProgress progress = acceptFirst(game, board);
            // For the escort contract the quest giver is the spawned villager; it is looked up by
            // UUID in the overworld and must carry the Refugee Villager name.
            class_1297 villager = world.method_14190(progress.getQuestGiverUuid());
            assertNotNull(villager);
            assertEquals("Refugee Villager", villager.method_5797().getString());
            game.tick(200);
            class_2338 destination = progress.getThreatTargetPos();
            assertNotNull(destination);
            assertTrue(Math.abs(destination.method_10263() - 400) <= 40, destination::toString);

            // offers are individual by default: a second player taking the same offer gets a villager of their own
            class_3222 alex = game.server.joinPlayer("Alex");
            // Alex stands on the floor that BoardPlay.board laid around (0, 0).
            alex.method_5814(0.5, 64, 0.5);
            BoardPlay.accept(alex, board.method_11016(), progress.getQuestId());
            PlayerQuestProgress second = ((QuestPlayer) alex).norsario$getQuest(progress.getQuestId());
            // The two givers must differ, and both must still exist. The second accept adds a
            // villager rather than taking over the first one.
            assertNotEquals(progress.getQuestGiverUuid(), second.getQuestGiverUuid());
            assertNotNull(world.method_14190(progress.getQuestGiverUuid()));
            assertNotNull(world.method_14190(second.getQuestGiverUuid()));
        }
    }

    /**
     * The failure message lists the chat messages the player received; the supplier is evaluated
     * only when the quest has failed.
     */
    private static PlayerQuestProgress acceptFirst(TestGame game, QuestBoardBlockEntity board) {
        class_2960 offer = board.getOffers().get(0);
        BoardPlay.accept(board.method_11016(), offer);
        PlayerQuestProgress progress = ((QuestPlayer) game.player).norsario$getQuest(offer);
        assertFalse(progress.isFailed(), () -> game.player.receivedMessages().toString());
        return progress;
    }

    /**
     * At least one target is required, because the loop alone would pass on an empty set. Each
     * UUID must then find an entity whose registered id equals the one built from type.
     */
    private static void assertSpawned(TestGame game, PlayerQuestProgress progress, String type) {
        class_3218 world = game.server.method_30002();
        assertFalse(progress.getThreatTargetUuids().isEmpty());
        for (UUID uuid : progress.getThreatTargetUuids()) {
            class_1297 mob = world.method_14190(uuid);
            assertNotNull(mob, uuid::toString);
            assertEquals(class_2960.method_60656(type), class_7923.field_41177.method_10221(mob.method_5864()));
        }
    }
}
