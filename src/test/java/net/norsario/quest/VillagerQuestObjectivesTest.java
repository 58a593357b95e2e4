/*
 * Drives each villager quest objective end to end inside a fresh TestGame. A test spawns a giver
 * holding a norsario_test quest and accepts its offer through VillagerQuestSupport.accept. It then
 * acts in the world and ticks until the PlayerQuestProgress it got back reports the expected
 * counter, stage or completion. Because that progress object is read again after each action, the
 * assertions need the server's updates to land on that same object. The private helpers move the
 * player between worlds, tick with a 200-tick limit and look up registry entries by a path-only
 * id.
 */
package net.norsario.quest;

import static net.norsario.quest.VillagerLifecycleSupport.dialogueAction;
import static net.norsario.quest.VillagerLifecycleSupport.spawnVillager;
import static net.norsario.quest.VillagerQuestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.norsario.TestGame;
import net.norsario.client.gui.QuestDialogueScreen;
import net.norsario.network.QuestDialogueNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3765;
import net.minecraft.class_3965;
import net.minecraft.class_5454;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villagers roll quests, the player accepts one, and each objective kind progresses. */
class VillagerQuestObjectivesTest {
    /**
     * JUnit injects a new temporary directory for each test. TestGame.start runs there, and
     * try-with-resources closes the game, so no quest or world state carries over between tests.
     */
    @TempDir
    Path runDirectory;

    @Test
    void aVillagerLoadingForTheFirstTimeRollsAQuestOrARumor() {
        // Chances of exactly 1.0 and 0.0 make the roll certain. Each withConfig block therefore
        // decides alone whether its villager must get a quest or a rumor.
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            // the quest reload listener reads the config again, as /reload does
            game.withConfig("norsario_config.json", "{\"villagerQuestChance\": 1.0, \"villagerRumorChance\": 0.0}", () -> {
                QuestGiver questVillager = (QuestGiver) spawn(world, class_1299.field_6077, 0, 0, 5);
                assertTrue(questVillager.norsario$isQuestRollDone());
                // A completed roll must leave an id that QuestManager can resolve, not just set a
                // flag.
                assertNotNull(QuestManager.INSTANCE.getQuest(questVillager.norsario$getQuestId()));
                assertNotNull(((class_1646) questVillager).method_5797(), "a quest giver gets a name");
            });
            game.withConfig("norsario_config.json", "{\"villagerQuestChance\": 0.0, \"villagerRumorChance\": 1.0}", () -> {
                QuestGiver rumorVillager = (QuestGiver) spawn(world, class_1299.field_6077, 0, 0, -5);
                // With quest chance 0 the villager holds no quest, but the rumor roll must still
                // run and succeed.
                assertFalse(rumorVillager.norsario$hasQuest());
                assertTrue(rumorVillager.norsario$hasRumor());
            });
        }
    }

    @Test
    void talkingToTheGiverOffersTheQuestAndAcceptingStartsItOnBothSides() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // Right-clicking must open QuestDialogueScreen tied to this giver's UUID. After 40
            // ticks, both the objective text and the Accept label must appear among the drawn
            // strings.
            class_1646 giver = spawnVillager(game.player, "norsario_test:vq1_kill");
            TestGame.rightClick(game.player, giver);
            QuestDialogueScreen screen = assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755);
            assertTrue(screen.norsario$isDialogueVillager(giver.method_5667()));
            game.tick(40);
            assertTrue(game.client.drawContext().drawnText().containsAll(List.of("Kill two zombies.", "Accept")),
                    () -> "the offer is shown: " + game.client.drawContext().drawnText());
            // Only showing the offer must not give the player a quest from this giver.
            assertNull(((QuestPlayer) game.player).norsario$getQuestFromGiver(giver.method_5667()));

            // Acceptance is sent as a dialogue action carrying the quest id. Afterwards the
            // server-side progress and the client-side copy must both exist.
            dialogueAction(game.player, giver, "norsario_test:vq1_kill", QuestDialogueNetworking.ACTION_ACCEPT);
            PlayerQuestProgress progress = progressFrom(game, giver.method_5667());
            assertEquals(questId("vq1_kill"), progress.getQuestId());
            assertFalse(progress.isCompleted());
            // The client copy is found by quest id on the client player. It must carry the giver's
            // UUID, so the sync includes who gave the quest.
            PlayerQuestProgress onClient = ((QuestPlayer) game.client.field_1724).norsario$getQuest(questId("vq1_kill"));
            assertNotNull(onClient, "sync_player_quest reached the client");
            assertEquals(giver.method_5667(), onClient.getQuestGiverUuid());
        }
    }

    @Test
    void killEntityCountsZombiesThePlayerKills() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_kill");
            // The counter is checked right after each zombie with no tick between, so
            // kill_entity_0 must count at the moment of the kill. Two kills give 1, then 2, and
            // complete vq1_kill.
            for (int kills = 1; kills <= 2; kills++) {
                class_1309 zombie = (class_1309) spawn(game.player.method_51469(), mob("zombie"), 5, 0, 5);
                zombie.method_5643(zombie.method_48923().method_48802(game.player), 100.0F);
                assertEquals(kills, progress.getObjectiveProgress("kill_entity_0"));
            }
            assertTrue(progress.isCompleted());
            // Completion must also reach the client player's copy, not only the server progress.
            assertTrue(((QuestPlayer) game.client.field_1724).norsario$getQuest(questId("vq1_kill")).isCompleted());
        }
    }

    @Test
    void collectItemCountsWhatThePlayerCarries() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_collect");
            // Emeralds are added in two batches with 10 ticks after each, so collect_item_0 is
            // read from the inventory during ticking. Two emeralds count 2, and the third
            // completes the quest.
            game.player.method_31548().method_7394(new class_1799(item("emerald"), 2));
            game.tick(10);
            assertEquals(2, progress.getObjectiveProgress("collect_item_0"));
            game.player.method_31548().method_7394(new class_1799(item("emerald"), 1));
            game.tick(10);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void breakBlockCountsBlocksThePlayerBreaks() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_break");
            class_3218 world = game.player.method_51469();
            // Each pass places stone at x=1, then x=2 on z=3 and has the player break it. The
            // break call must succeed, and the counter must rise by exactly one per block.
            for (int broken = 1; broken <= 2; broken++) {
                class_2338 pos = new class_2338(broken, 0, 3);
                world.method_8501(pos, block("stone").method_9564());
                assertTrue(game.player.field_13974.method_14266(pos));
                assertEquals(broken, progress.getObjectiveProgress("break_block_0"), "one break counts once");
            }
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void placeBlockCountsATorchPlacedNearTheGiver() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_place");
            class_3218 world = game.player.method_51469();
            // Stone is set under the aimed position so the torch has something to stand on. After
            // the use call, the torch must sit at ground.method_10084(). Progress is read after 2
            // ticks.
            class_2338 ground = new class_2338(1, -1, 1);
            world.method_8501(ground, block("stone").method_9564());
            class_1799 torches = new class_1799(item("torch"), 4);
            game.player.method_5673(class_1304.field_6173, torches);
            class_3965 hit = new class_3965(class_243.method_24953(ground), class_2350.field_11036, ground, false);
            game.player.field_13974.method_14262(game.player, world, torches, class_1268.field_5808, hit);
            assertEquals(block("torch"), world.method_8320(ground.method_10084()).method_26204());
            game.tick(2);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void readBookCompletesWhenThePlayerOpensTheBook() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_read");
            // The use-item event is invoked directly with a written book in hand. Completion is
            // asserted without ticking, so read_book must be recorded inside that event.
            game.player.method_5673(class_1304.field_6173, new class_1799(item("written_book")));
            UseItemCallback.EVENT.invoker().interact(game.player, game.player.method_37908(), class_1268.field_5808);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void enterThenLeaveNetherFollowTheSequentialStages() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_nether");
            // Twenty ticks in the starting world must leave stage 0, so leave_nether cannot finish
            // before enter_nether. Entering the Nether advances to stage 1, and returning
            // completes the quest.
            game.tick(20);
            assertEquals(0, progress.getCurrentObjectiveStage(), "leave_nether waits for its stage");
            moveTo(game, game.server.method_3847(class_1937.field_25180));
            game.tick(20);
            assertEquals(1, progress.getCurrentObjectiveStage());
            assertFalse(progress.isCompleted());
            moveTo(game, game.server.method_30002());
            game.tick(20);
            assertTrue(progress.isCompleted());
        }
    }

    /**
     * Places the player at (0, 64, 0) in the given world through a class_5454 built for that
     * world.
     */
    private static void moveTo(TestGame game, class_3218 world) {
        game.player.method_5731(new class_5454(world, new class_243(0, 64, 0), class_243.field_1353, 0, 0, class_5454.field_52245));
    }

    @Test
    void bringEntityCountsOnlyNewCowsNearTheGiver() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.player.method_51469();
            // This cow exists before acceptance, so it must be ignored even though it stands near
            // the giver. Only the cow spawned afterwards counts, and one such cow completes
            // vq1_bring.
            spawn(world, mob("cow"), 4, 0, 0);
            PlayerQuestProgress progress = accept(game, "vq1_bring");
            game.tick(20);
            assertFalse(progress.isCompleted(), "a cow already there does not count");
            spawn(world, mob("cow"), 5, 0, 1);
            game.tick(20);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void defendRaidStartsARaidAndCompletesWhenTheVillageWins() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_raid");
            // Accepting must start a raid whose id is stored on the progress. A null lookup here
            // means acceptance did not start it.
            class_3765 raid = game.player.method_51469().method_19495().method_16541(progress.getRaidId());
            assertNotNull(raid, "accepting starts a raid");
            // Forty ticks of an ongoing raid must not complete the quest. Only raid.end(true)
            // followed by ticking does.
            game.tick(40);
            assertFalse(progress.isCompleted());
            raid.end(true);
            game.tick(40);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void waitTimeCountsSecondsOfGameTime() {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = accept(game, "vq1_wait");
            // Twenty ticks must count as 1 in wait_time_0, and the quest completes after 40 ticks
            // in total.
            game.tick(20);
            assertEquals(1, progress.getObjectiveProgress("wait_time_0"));
            game.tick(20);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void returnToQuestGiverCompletesWhenThePlayerTalksToTheGiverAgain() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // The giver is spawned here so the same villager is both the one accepted from and the
            // one talked to again. The second right-click must complete the quest and still open
            // the dialogue screen.
            class_1646 giver = spawnVillager(game.player, "norsario_test:vq1_return");
            PlayerQuestProgress progress = accept(game, giver, "vq1_return");
            assertFalse(progress.isCompleted());
            TestGame.rightClick(game.player, giver);
            assertTrue(progress.isCompleted());
            assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755);
        }
    }

    @Test
    void reachStructureCompletesWhenThePlayerArrivesAtTheLocatedStructure() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // The floor spans x -16..127 and z -16..31 so the player can stand at (104, 8). An
            // igloo is placed before acceptance so the quest has a structure to locate.
            ground(game, -16, -16, 127, 31);
            TestGame.structure(game.server.method_30002(), "igloo", 6, 0);
            PlayerQuestProgress progress = accept(game, "vq1_reach");
            // The target is located over ticks, so the test waits up to 200 ticks for it. After
            // that, 20 ticks at the starting point must still leave the quest open.
            tickUntil(game, () -> progress.getThreatTargetPos() != null, "the igloo is located");
            game.tick(20);
            assertFalse(progress.isCompleted());
            game.player.method_5814(104, GROUND_Y + 1, 8);
            game.tick(20);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void escortEntityCompletesWhenTheGiverArrivesWithThePlayer() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // Same floor and igloo as the reach test. Here the villager must follow the player to
            // the located target.
            ground(game, -16, -16, 127, 31);
            TestGame.structure(game.server.method_30002(), "igloo", 6, 0);
            class_1646 giver = spawnVillager(game.player, "norsario_test:vq1_escort");
            PlayerQuestProgress progress = accept(game, giver, "vq1_escort");
            tickUntil(game, () -> progress.getThreatTargetPos() != null, "the igloo is located");
            game.player.method_5814(104, GROUND_Y + 1, 8);
            game.tick(10);
            // Ten ticks after the player moves, the giver must be within 24 blocks (squared
            // distance under 24 * 24 = 576), and the quest must then count as completed.
            assertTrue(giver.method_5858(game.player) < 24 * 24, "the giver keeps up with the player: " + giver.method_24515());
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void detonateTntCountsTntExplodingAtThePreparedTarget() {
        try (TestGame game = TestGame.start(runDirectory)) {
            ground(game, -16, -16, 127, 31);
            TestGame.structure(game.server.method_30002(), "igloo", 6, 0);
            PlayerQuestProgress progress = accept(game, "vq1_tnt");
            // Acceptance must place TNT inside the located igloo and record that position as
            // detonate_tnt_0's target. The test waits for the position, then checks that the block
            // there is TNT.
            tickUntil(game, () -> progress.getObjectiveTargetPos("detonate_tnt_0") != null, "the TNT is placed in the igloo");
            class_2338 target = progress.getObjectiveTargetPos("detonate_tnt_0");
            assertEquals(block("tnt"), game.player.method_51469().method_8320(target).method_26204());
            game.player.method_5814(target.method_10263() + 6, GROUND_Y + 1, target.method_10260());
            // lit, as flint and steel does: the block becomes primed TNT, which explodes 80 ticks later
            game.player.method_51469().method_8501(target, class_2246.field_10124.method_9564());
            // The entity is spawned at the block's centre (+0.5 on x and z), so it explodes at the
            // recorded target position.
            spawn(game.player.method_51469(), class_1299.field_6063, target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5);
            // After 79 ticks the fuse is one tick short. Completion on exactly the 80th tick ties
            // the objective to the explosion, not to the TNT being lit or the block removed.
            game.tick(79);
            assertFalse(progress.isCompleted());
            game.tick(1);
            assertTrue(progress.isCompleted());
        }
    }

    @Test
    void talkToEntityCompletesWhenThePlayerTalksToTheThreatTarget() {
        try (TestGame game = TestGame.start(runDirectory)) {
            ground(game, -24, -24, 24, 24);
            PlayerQuestProgress progress = accept(game, "vq1_talk");
            // Acceptance must spawn a threat target and store its UUID on the progress. The test
            // takes the first stored UUID, resolves the entity in the player's world and
            // right-clicks it.
            class_1297 wanderer = game.player.method_51469().method_14190(progress.getThreatTargetUuids().iterator().next());
            assertFalse(progress.isCompleted());
            TestGame.rightClick(game.player, wanderer);
            assertTrue(progress.isCompleted());
            assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755);
        }
    }

    /**
     * Ticks one at a time until the condition holds, for at most 200 ticks. It then asserts the
     * condition, so a timeout fails with the given message instead of looping forever. A condition
     * that is already true costs no tick.
     */
    private static void tickUntil(TestGame game, BooleanSupplier condition, String what) {
        for (int tick = 0; tick < 200 && !condition.getAsBoolean(); tick++) {
            game.tick(1);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Registry lookups here build the id from a path alone with method_60656, unlike questId,
     * which always uses the norsario_test namespace.
     */
    private static class_1792 item(String path) {
        return class_7923.field_41178.method_10223(class_2960.method_60656(path));
    }

    private static class_2248 block(String path) {
        return class_7923.field_41175.method_10223(class_2960.method_60656(path));
    }

    private static class_1299<?> mob(String path) {
        return class_7923.field_41177.method_10223(class_2960.method_60656(path));
    }
}
