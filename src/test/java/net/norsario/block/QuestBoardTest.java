/*
 * Follows a quest board from placement through use, reward, refresh, village generation and a
 * world reload, one game per test. Boards are placed by the player right-clicking grass through
 * BoardPlay, and offers are accepted with the client's accept packet. The hunt test forces a
 * config with small thresholds and a short level-2 refresh so that one completed hunt changes the
 * level and the refresh is reached within a few ticks. The AfterEach hook puts back any contract
 * config a test forced.
 */
package net.norsario.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.norsario.TestGame;
import net.norsario.client.gui.QuestBoardScreen;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestBoardTest {
    @TempDir
    Path runDirectory;

    /**
     * Runs after every test, even a failed one, so the thresholds forced by the hunt test do not
     * reach later tests.
     */
    @AfterEach
    void restoreConfig() {
        BoardPlay.restoreConfig();
    }

    @Test
    @SuppressWarnings("unchecked")
    void placedBoardHasFourOffersAndOpensOnTheClient() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = BoardPlay.floor(game, 0, 0, 4);
            class_2338 ground = new class_2338(2, 63, 0);
            QuestBoardBlockEntity board = BoardPlay.placeBoard(game, ground);

            assertNotNull(board);
            class_2338 boardPos = ground.method_10084();
            // The block above the returned position must be the board's other half, which the test
            // reads through the HALF property.
            assertEquals(class_2756.field_12609, world.method_8320(boardPos.method_10084()).method_11654(QuestBoardBlock.HALF));
            List<class_2960> offers = board.getOffers();
            // Exactly four offer ids must resolve to contracts that the kill-quest manager knows.
            // Any id it cannot resolve is not counted.
            assertEquals(4, offers.stream().filter(id -> QuestBoardKillQuestManager.INSTANCE.getContract(id) != null).count());

            BoardPlay.rightClick(game, boardPos, class_2350.field_11043);
            game.tick(1);
            QuestBoardScreen screen = assertInstanceOf(QuestBoardScreen.class, game.client.field_1755);
            // The screen's private offers list is read by reflection. Its quest ids must match the
            // board's offers in the same order.
            assertEquals(offers, ((List<QuestBoardScreen.Offer>) field(screen, "offers")).stream().map(QuestBoardScreen.Offer::questId).toList());
            List<String> text = game.client.drawContext().drawnText();
            assertTrue(text.contains("Level 1"), text::toString);
            // The pattern accepts "Refresh 14:59" and "Refresh 15:00", but rejects "Refresh 13:59"
            // and "Refresh 15:0".
            assertTrue(text.stream().anyMatch(line -> line.matches("Refresh 1[45]:\\d\\d")), text::toString);
        }
    }

    @Test
    void completedHuntPaysItselfRaisesTheBoardLevelAndItsOffersRefreshOnTheLevelsMinutes() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // The thresholds [0,10,20,30,40] and refresh minutes {1: 15, 2: 1} mean that 10
            // reputation lifts the board from level 1 to level 2. At level 2 the offers refresh
            // every minute.
            BoardPlay.forceContracts(game, "hunt",
                    ",\"boardLevelReputationThresholds\":[0,10,20,30,40],\"refreshMinutesByBoardLevel\":{\"1\":15,\"2\":1}");
            class_3218 world = BoardPlay.floor(game, 0, 0, 6);
            QuestBoardBlockEntity board = BoardPlay.placeBoard(game, new class_2338(2, 63, 0));
            class_2960 offer = board.getOffers().get(0);
            QuestBoardContract contract = QuestBoardKillQuestManager.INSTANCE.getContract(offer);
            BoardPlay.accept(board.method_11016(), offer);

            int experience = game.player.field_7495;
            // Spawns the contract's amount of its entity at (-3.5, 64, 3.5) and gives each one
            // 1000 damage from a source built with the player, so that every kill counts for the
            // player.
            for (int i = 0; i < contract.amount(); i++) {
                class_1309 mob = (class_1309) class_7923.field_41177.method_10223(contract.entityId()).method_5883(world);
                mob.method_5814(-3.5, 64, 3.5);
                world.method_8649(mob);
                mob.method_5643(mob.method_48923().method_48802(game.player), 1000.0F);
            }

            // The quest is already claimed and experience has risen, without the player returning
            // to the board.
            assertTrue(((QuestPlayer) game.player).norsario$getQuest(offer).isClaimed());
            assertTrue(game.player.field_7495 > experience);
            assertEquals(10, board.getReputation());
            assertEquals(2, board.getBoardLevel());
            assertTrue(game.player.receivedMessages().stream().anyMatch(text -> text.getString().equals("Quest Board reached level 2!")));

            List<class_2960> offers = board.getOffers();
            // 1000 ticks is 50 seconds at 20 ticks a second, short of the level-2 minute, so the
            // offers must be unchanged. After 400 more ticks (70 seconds in all), none of the old
            // offers may remain.
            game.tick(1000);
            assertEquals(offers, board.getOffers());
            game.tick(400);
            assertTrue(board.getOffers().stream().noneMatch(offers::contains), board.getOffers()::toString);
        }
    }

    @Test
    void loadingAVillagesChunkPutsOneBoardNearItsMeetingPoint() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            // Sets up grass and a plains village start around (200, 200), with the meeting point
            // at (210, 64, 195).
            class_2338 bell = BoardPlay.village(world, 200, 200);

            // 200 >> 4 is 12, the chunk holding x and z 200, and that chunk is then loaded.
            world.method_8497(200 >> 4, 200 >> 4);
            game.tick(1);
            // The search box spans 30 blocks around the bell and y 56..72. Spawning a villager and
            // ticking again must not add a second board.
            assertEquals(1, BoardPlay.boardsNear(world, bell, 30).size());
            class_1646 villager = class_1299.field_6077.method_5883(world);
            villager.method_5814(200.5, 64, 200.5);
            world.method_8649(villager);
            game.tick(1);

            List<QuestBoardBlockEntity> boards = BoardPlay.boardsNear(world, bell, 30);
            assertEquals(1, boards.size());
            class_2338 pos = boards.get(0).method_11016();
            // The larger of |dx| and |dz| from the bell must be 3. For example, a board at (213,
            // 64, 194) gives max(3, 1) = 3.
            assertEquals(3, Math.max(Math.abs(pos.method_10263() - bell.method_10263()), Math.abs(pos.method_10260() - bell.method_10260())));
            assertEquals(4, boards.get(0).getOffers().stream().filter(Objects::nonNull).count());
        }
    }

    @Test
    void boardsAndTheirContractsSurviveSavingAndLoadingTheWorld() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            class_2338 bell = BoardPlay.village(world, 200, 200);
            world.method_8497(200 >> 4, 200 >> 4);
            game.tick(1);
            QuestBoardBlockEntity board = BoardPlay.boardsNear(world, bell, 30).get(0);
            // No config is forced here, so level 2 after adding 60 reputation relies on the
            // default thresholds.
            QuestBoardReputationState.get(world).addReputation(board.getBoardId(), 60);
            // The board and the contract state are both serialised before the reload, so they can
            // be compared with what is read back afterwards.
            class_2487 boardNbt = board.method_38244(world.method_30349());
            class_2487 contracts = QuestBoardContractState.get(world).method_75(new class_2487(), world.method_30349());

            world.method_17983().reload();

            // A new block entity at the same position and state reads the saved NBT. The checks
            // then cover reading back, not the original object.
            QuestBoardBlockEntity loaded = new QuestBoardBlockEntity(board.method_11016(), board.method_11010());
            loaded.method_31662(world);
            loaded.method_58690(boardNbt, world.method_30349());
            assertEquals(board.getBoardId(), loaded.getBoardId());
            assertEquals(board.getOffers(), loaded.getOffers());
            assertEquals(2, loaded.getBoardLevel());
            assertEquals(4, contracts.method_10554("Contracts", 10).size());
            assertEquals(contracts, QuestBoardContractState.get(world).method_75(new class_2487(), world.method_30349()));
            // The key joins dimension, structure id and chunk coordinates with "|". Here the chunk
            // is 12, 12, which is 200 >> 4.
            assertTrue(QuestBoardSpawnState.get(world).hasRegisteredStructure("minecraft:overworld|minecraft:village_plains|12|12"));
        }
    }

    /**
     * getDeclaredField only searches the owner's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
