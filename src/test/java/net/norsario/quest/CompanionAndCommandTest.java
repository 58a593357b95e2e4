/*
 * Runs threat quests and the mod's commands on a live integrated server. It covers the buttons
 * offered after a failed structure search, the respawn and ignore/unignore commands, and a spared
 * knight that becomes a companion. Each test lays stone ground, places the player and accepts a
 * quest from a ThreatPlay giver before ticking the server. Command results are compared with 1 on
 * success and 0 on refusal. acceptWithNoVillageAround is shared setup that returns a quest whose
 * search has already failed.
 */
package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_1297;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5454;
import net.minecraft.class_7923;
import net.norsario.TestGame;
import net.norsario.config.QuestConfig;
import net.norsario.screen.QuestCompanionEquipmentScreenHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionAndCommandTest {
    /**
     * The commands name this quest as norsario_test:threat_lost_camp.
     */
    private static final String LOST_CAMP = "threat_lost_camp";

    @TempDir
    Path runDirectory;

    /** Accepts the lost camp quest with no village within 128 blocks; ticks until the search gives up. */
    private static PlayerQuestProgress acceptWithNoVillageAround(TestGame game) {
        class_3218 world = game.server.method_30002();
        // One stone patch around the player and another around x 180..220, where the village is
        // placed.
        TestGame.ground(world, class_2246.field_10445, -16, -16, 16, 16);
        TestGame.ground(world, class_2246.field_10445, 180, -16, 220, 31);
        TestGame.structure(world, "village_plains", 12, 0); // x 192..207: beyond 128 blocks, within 256
        ThreatPlay.standAt(game.player, 0.5, 0.5);
        class_1646 villager = ThreatPlay.giver(world, LOST_CAMP, new class_2338(2, ThreatPlay.GROUND_Y + 1, 0));
        ThreatPlay.talk(game, villager, 0);
        PlayerQuestProgress progress = ThreatPlay.progress(game.player, LOST_CAMP);
        // The loop runs up to 400 ticks and stops as soon as the failure is reported.
        for (int tick = 0; tick < 400 && !progress.hasStructureLocateFailure(); tick++) {
            game.tick(1);
        }
        assertTrue(progress.hasStructureLocateFailure(), "the search gives up");
        return progress;
    }

    @Test
    void aFailedSearchOffersRetryAndSearchFartherButtonsThatWork() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = acceptWithNoVillageAround(game);
            // The button commands come from the latest chat message about the 128-block search, in
            // the order retry, expand, abandon.
            List<String> buttons = ThreatPlay.clickCommands(ThreatPlay.lastMessage(game.player, "was found within 128 blocks"));
            assertEquals(List.of("/mebahelquestlocate retry norsario_test:" + LOST_CAMP,
                    "/mebahelquestlocate expand norsario_test:" + LOST_CAMP,
                    "/mebahelquestlocate abandon norsario_test:" + LOST_CAMP), buttons);

            class_3218 world = game.server.method_30002();
            // Retry keeps the same radius, so after 300 ticks the failure flag is still set and no
            // target exists.
            assertEquals(1, ThreatPlay.command(game, game.player, buttons.get(0)));
            game.tick(300);
            assertTrue(progress.hasStructureLocateFailure() && progress.getThreatTargetUuids().isEmpty(), "same radius: still not found");

            // After expanding, the village beyond 128 blocks is expected to be found. The loop
            // waits until a target UUID appears, with at most 400 ticks.
            assertEquals(1, ThreatPlay.command(game, game.player, buttons.get(1)));
            for (int tick = 0; tick < 400 && progress.getThreatTargetUuids().isEmpty(); tick++) {
                game.tick(1);
            }
            assertFalse(progress.hasStructureLocateFailure());
            // The target entity is loaded in the overworld, and its recorded position lies in the
            // village's x span of 192..207.
            assertNotNull(world.method_14190(progress.getThreatTargetUuids().iterator().next()), "spawned in the farther village");
            assertTrue(progress.getThreatTargetPos().method_10263() >= 192 && progress.getThreatTargetPos().method_10263() < 208);
        }
    }

    @Test
    void abandonGivesTheQuestUpAndAnUnknownQuestIsRefused() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            PlayerQuestProgress progress = acceptWithNoVillageAround(game);
            // Index 2 is the abandon button, by the order checked in the first test.
            String abandon = ThreatPlay.clickCommands(ThreatPlay.lastMessage(game.player, "was found within")).get(2);

            // An id with no pending search returns 0 and a message, and leaves the real quest
            // untouched.
            assertEquals(0, ThreatPlay.command(game, game.player, "/mebahelquestlocate abandon norsario_test:no_such_quest"));
            assertTrue(ThreatPlay.saw(game.player, "No quest structure search to act on."));
            assertFalse(progress.isFailed());

            assertEquals(1, ThreatPlay.command(game, game.player, abandon));
            // The server marks the quest failed, and the client's player copy shows it too, so the
            // change reached the client.
            assertTrue(progress.isFailed());
            assertTrue(((QuestPlayer) game.client.field_1724).norsario$getQuest(progress.getQuestId()).isFailed(), "the journal shows it failed");
        }
    }

    @Test
    void respawnRepairsALostThreatTarget() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            TestGame.ground(world, class_2246.field_10445, -24, -24, 24, 24);
            ThreatPlay.standAt(game.player, 0.5, 0.5);
            ThreatPlay.talk(game, ThreatPlay.giver(world, "threat_smuggler", new class_2338(2, ThreatPlay.GROUND_Y + 1, 0)), 0);
            PlayerQuestProgress progress = ThreatPlay.progress(game.player, "threat_smuggler");
            class_1297 lost = world.method_14190(progress.getThreatTargetUuids().iterator().next());
            lost.method_31472(); // gone, e.g. despawned

            // Without a quest id the command does not parse, so it throws a syntax exception
            // instead of returning 0.
            assertThrows(CommandSyntaxException.class, () -> ThreatPlay.command(game, game.player, "/mebahelquest respawn"));
            assertEquals(1, ThreatPlay.command(game, game.player, "/mebahelquest respawn norsario_test:threat_smuggler"));
            assertTrue(ThreatPlay.saw(game.player, "Quest target respawned for the current stage."));
            // The target UUID set now points at a new entity with a different UUID but the same
            // name.
            class_1297 respawned = world.method_14190(progress.getThreatTargetUuids().iterator().next());
            assertNotNull(respawned);
            assertNotEquals(lost.method_5667(), respawned.method_5667());
            assertEquals("Smuggler Oren", respawned.method_5797().getString());
        }
    }

    @Test
    void ignoreAndUnignoreChangeTheFileAndTheVillagersOffers() throws Exception {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            class_1646 villager = ThreatPlay.giver(world, "threat_smuggler", new class_2338(2, ThreatPlay.GROUND_Y + 1, 0));
            // The file lives in the shared config folder, not the temporary run directory, which
            // is why the test ends by unignoring.
            Path file = FabricLoader.getInstance().getConfigDir().resolve("norsario").resolve("ignored_quests.json");

            // Ignoring writes the id to the file, and a villager that already held this quest gets
            // a different one.
            assertEquals(1, ThreatPlay.command(game, game.player, "/mebahelquest ignore norsario_test:threat_smuggler"));
            assertTrue(Files.readString(file).contains("norsario_test:threat_smuggler"));
            assertNotEquals(class_2960.method_60655("norsario_test", "threat_smuggler"), ((QuestGiver) villager).norsario$getQuestId(),
                    "the villager drops the ignored quest");

            // Unignoring removes the id from both the file and the loaded config.
            assertEquals(1, ThreatPlay.command(game, game.player, "/mebahelquest unignore norsario_test:threat_smuggler"));
            assertFalse(Files.readString(file).contains("norsario_test:threat_smuggler"));
            assertFalse(QuestConfig.INSTANCE.isQuestIgnored(class_2960.method_60655("norsario_test", "threat_smuggler")));
        }
    }

    @Test
    void aSparedKnightBecomesACompanionThatFollowsWaitsAssistsChangesWorldsAndShowsItsGear() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 overworld = game.server.method_30002();
            // The ground reaches x 40, wide enough for the player standing at x 30.5 and the
            // knight following there.
            TestGame.ground(overworld, class_2246.field_10445, -40, -24, 40, 24);
            ThreatPlay.standAt(game.player, 0.5, 0.5);
            ThreatPlay.talk(game, ThreatPlay.giver(overworld, "threat_oathbound", new class_2338(2, ThreatPlay.GROUND_Y + 1, 0)), 0);
            class_1308 knight = (class_1308) overworld.method_14190(
                    ThreatPlay.progress(game.player, "threat_oathbound").getThreatTargetUuids().iterator().next());

            ThreatPlay.talk(game, knight, 0); // Spare
            ThreatPlay.pick(game, 0); // Follow me
            assertTrue(ThreatPlay.saw(game.player, "Sir Aldric is now following you."));
            assertTrue(QuestCompanionManager.isOwnedCompanion(game.player, knight));

            // After the player moves 30 blocks, 80 ticks must bring the knight within 8 blocks
            // (squared distance below 64).
            ThreatPlay.standAt(game.player, 30.5, 0.5);
            game.tick(80);
            assertTrue(knight.method_5858(game.player) < 8 * 8, "it follows: " + knight.method_19538());

            // While told to wait, the knight stays within 1.5 blocks of where it stood even though
            // the player moves 10 blocks.
            ThreatPlay.talk(game, knight, 0); // Wait here
            class_2338 waitPos = knight.method_24515();
            ThreatPlay.standAt(game.player, 10.5, 0.5);
            game.tick(40);
            assertTrue(knight.method_24515().method_19771(waitPos, 1.5), "it waits");
            ThreatPlay.talk(game, knight, 0); // Follow me

            // The zombie takes 1 damage attributed to the player. The knight targets it at once,
            // without a tick, and the zombie is then discarded so it does not follow into the
            // nether step.
            class_1308 zombie = (class_1308) class_7923.field_41177.method_10223(class_2960.method_60656("zombie")).method_5883(overworld);
            zombie.method_5814(14.5, ThreatPlay.GROUND_Y + 1, 3.5);
            overworld.method_8649(zombie);
            zombie.method_5643(game.player.method_48923().method_48802(game.player), 1.0F);
            assertEquals(zombie, knight.method_5968(), "it joins the fight");
            zombie.method_31472();

            class_3218 nether = game.server.method_3847(class_1937.field_25180);
            TestGame.ground(nether, class_2246.field_10445, -8, -8, 8, 8);
            // The player is moved to the nether through a teleport target. After 5 ticks an owned
            // companion is looked for within 16 blocks of the player.
            game.player.method_5731(new class_5454(nether, new class_243(0.5, ThreatPlay.GROUND_Y + 1, 0.5), class_243.field_1353, 0.0F, 0.0F, class_5454.field_52245));
            game.tick(5);
            class_1308 crossed = nether.method_8390(class_1308.class, game.player.method_5829().method_1014(16.0),
                    mob -> QuestCompanionManager.isOwnedCompanion(game.player, mob)).stream().findFirst().orElse(null);
            assertNotNull(crossed, "it comes along into the nether");
            // The overworld knight is removed, so the nether companion is another entity, and the
            // later steps use crossed rather than knight.
            assertTrue(knight.method_31481(), "and left the overworld");

            // The second choice opens the equipment screen handler, which becomes the player's
            // open container.
            ThreatPlay.talk(game, crossed, 1); // Let me handle your gear
            QuestCompanionEquipmentScreenHandler gear = assertInstanceOf(QuestCompanionEquipmentScreenHandler.class, game.player.field_7512);
            class_1263 equipment = gear.field_7761.get(0).field_7871; // the first six slots: helmet .. boots, main hand, off hand
            // Slot 4, the main hand in the layout above, holds the iron sword.
            assertEquals("minecraft:iron_sword", class_7923.field_41178.method_10221(equipment.method_5438(4).method_7909()).toString());
            // Boots placed in slot 3 show up at once on the companion's own equipment, so the
            // screen edits the companion directly.
            equipment.method_5447(3, new class_1799(class_7923.field_41178.method_10223(class_2960.method_60656("iron_boots"))));
            assertFalse(crossed.method_6118(class_1304.field_6166).method_7960(), "the screen's slots are the companion's own");
        }
    }
}
