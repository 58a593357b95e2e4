/*
 * Exercises villager quests through the support helpers on a started test game, each test covering
 * one stage. FIRST needs two husk kills and chains into SECOND. Config files are swapped in with
 * withConfig only around the steps that need them.
 */
package net.norsario.quest;

import static net.norsario.TestGame.rightClick;
import static net.norsario.quest.VillagerLifecycleSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1937;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_7923;
import net.minecraft.class_8779;
import net.minecraft.class_9304;
import net.minecraft.class_9334;
import net.norsario.block.QuestBoardBlockEntity;
import net.norsario.compat.GuardVillagersCompat;
import net.norsario.config.QuestBoardContractConfig;
import net.norsario.TestGame;
import net.norsario.network.QuestDialogueNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A villager quest from reward to failure, rumors, saving, sharing and Guard Villagers. */
class VillagerQuestLifecycleTest {
    /**
     * FIRST is completed by two husk kills and, once claimed, hands its giver SECOND; SECOND is
     * also the quest that the rumor test unlocks.
     */
    private static final String FIRST = "norsario_test:vq2_first_hunt";
    private static final String SECOND = "norsario_test:vq2_second_hunt";

    @TempDir
    Path runDirectory;

    @Test
    void claimingAtTheGiverPaysOutAndChainsTheNextQuest() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            class_1646 villager = spawnVillager(player, FIRST);
            // The board is placed on ground offset by 4, -1, 0 from the villager's block, so its
            // reputation can be read before and after the claim.
            QuestBoardBlockEntity board = placeBoard(player, villager.method_24515().method_10069(4, -1, 0));
            int reputationBefore = board.getReputation();
            PlayerQuestProgress progress = accept(player, villager, FIRST);
            spawnAndKill(player, "minecraft:husk", 2);
            assertTrue(progress.isCompleted());
            // Experience is read after completion and before the claim, so the +30 below is the
            // claim's reward alone.
            int xpBefore = player.field_7495;

            rightClick(player, villager);
            dialogueAction(player, villager, FIRST, QuestDialogueNetworking.ACTION_CLAIM_REWARD);

            assertTrue(progress.isClaimed());
            assertEquals(xpBefore + 30, player.field_7495);
            assertEquals(3, count(player, "minecraft:emerald"));
            // Sharpness is resolved from the world's enchantment registry, then the 36 main
            // inventory slots are searched for any stack at level 2, with an empty enchantment set
            // as the default.
            class_6880<class_1887> sharpness = player.method_51469().method_30349().method_30530(class_7924.field_41265).method_55841(id("minecraft:sharpness")).orElseThrow();
            assertTrue(IntStream.range(0, 36).mapToObj(player.method_31548()::method_5438)
                    .anyMatch(stack -> stack.method_57825(class_9334.field_49633, class_9304.field_49385).method_57536(sharpness) == 2));
            assertTrue(((QuestPlayer) player).norsario$hasTrait("vq2_husk_hunter"));
            // The first claim must also complete the quest_1 advancement.
            class_8779 questTaker = game.server.method_3851().method_12896(id("norsario:quests/quest_1"));
            assertTrue(player.method_14236().method_12882(questTaker).method_740());
            assertEquals(reputationBefore + QuestBoardContractConfig.INSTANCE.villageQuestReputationReward(), board.getReputation());
            // After the claim the same villager holds SECOND, unclaimed, and a new accept from it
            // replaces what the player stores under that giver.
            assertEquals(id(SECOND), ((QuestGiver) villager).norsario$getQuestId());
            assertFalse(((QuestGiver) villager).norsario$isQuestClaimed());
            assertNotNull(accept(player, villager, SECOND));
            assertEquals(id(SECOND), ((QuestPlayer) player).norsario$getQuestFromGiver(villager.method_5667()).getQuestId());
        }
    }

    @Test
    void journalAbandonsAQuestAndTracksAtMostThree() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            List<PlayerQuestProgress> quests = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Four separate villagers give the same quest, so each accept is stored under its
                // own giver.
                quests.add(accept(player, spawnVillager(player, FIRST), FIRST));
            }
            // After four accepts the first quest is untracked; tracking it then leaves the second
            // untracked and three tracked in all.
            assertFalse(quests.get(0).isTracked());

            track(player, quests.get(0), true);
            assertTrue(quests.get(0).isTracked());
            assertFalse(quests.get(1).isTracked());
            assertEquals(3, quests.stream().filter(PlayerQuestProgress::isTracked).count());

            abandon(player, quests.get(2));
            // Abandoning marks the quest failed, untracks it and grants the quest_failed
            // advancement; a later track request for it is ignored.
            assertTrue(quests.get(2).isFailed());
            assertFalse(quests.get(2).isTracked());
            assertTrue(player.method_14236().method_12882(game.server.method_3851().method_12896(id("norsario:quests/quest_failed"))).method_740());
            track(player, quests.get(2), true);
            assertFalse(quests.get(2).isTracked());
        }
    }

    @Test
    void questFailsWhenItsGiverDies() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            class_1646 villager = spawnVillager(player, FIRST);
            PlayerQuestProgress progress = accept(player, villager, FIRST);

            // Killing the giver fails the quest, and the last chat message the player received
            // must give the reason.
            kill(player, villager);

            assertTrue(progress.isFailed());
            assertTrue(player.receivedMessages().get(player.receivedMessages().size() - 1).getString().contains("The quest giver died."));
        }
    }

    @Test
    void villagerTellsItsRumorAndUnlocksTheQuest() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            class_1646 villager = class_1299.field_6077.method_5883(player.method_51469());
            ((QuestGiver) villager).norsario$setRumor(id("norsario_test:vq2_husk_nest"), "");
            ((QuestGiver) villager).norsario$setQuestRollDone(true);
            spawn(player, villager);

            rightClick(player, villager);
            // 40 ticks let the rumor reach the client and be drawn; the text is then searched for
            // among everything drawn.
            game.tick(40);

            assertTrue(((QuestPlayer) player).norsario$hasTrait("quest_discovered:" + SECOND));
            assertTrue(String.join("\n", game.client.drawContext().drawnText()).contains("An old shepherd saw where the husks nest."));
        }
    }

    @Test
    void playerQuestsAreSavedInItsNbtAndKeptAcrossRespawn() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            class_1646 villager = spawnVillager(player, FIRST);
            accept(player, villager, FIRST);
            spawnAndKill(player, "minecraft:husk", 1);

            // A fresh player with the same name reads the original's NBT, which must carry one
            // husk of progress under the same giver.
            class_3222 loaded = new class_3222(game.server, player.method_51469(), "Player");
            loaded.method_5651(player.method_5647(new class_2487()));
            assertEquals(1, ((QuestPlayer) loaded).norsario$getQuestFromGiver(villager.method_5667()).getProgress());

            ((QuestPlayer) player).norsario$getQuestFromGiver(villager.method_5667()).setObjectiveTargetPos("marked", villager.method_24515());
            player.method_5768();
            // The respawn builds a new player object, so the progress is looked up on it and not
            // on the old one.
            class_3222 respawned = game.server.method_3760().method_14556(player, false, class_1297.class_5529.field_26998);
            PlayerQuestProgress kept = ((QuestPlayer) respawned).norsario$getQuestFromGiver(villager.method_5667());
            assertEquals(id(FIRST), kept.getQuestId());
            assertEquals(1, kept.getProgress());
            assertEquals(villager.method_24515(), kept.getObjectiveTargetPos("marked"));
            // One more kill by the respawned player brings the count to two, so the kept progress
            // object completes.
            spawnAndKill(respawned, "minecraft:husk", 1);
            assertTrue(kept.isCompleted());
            assertTrue(((QuestPlayer) game.client.field_1724).norsario$getQuest(id(FIRST)).isCompleted(), "the local client follows the respawned player");
        }
    }

    @Test
    void sharedQuestsConfigGivesBothPlayersTheSameQuest() {
        try (TestGame game = TestGame.start(runDirectory)) {
            // The config is in force only inside this callback; a second player joins and receives
            // the same quest from the one accept.
            game.withConfig("norsario_config.json", "{\"shareQuestsBetweenPlayers\": true}", () -> {
                class_3222 alex = game.server.joinPlayer("Alex");
                class_1646 villager = spawnVillager(game.player, FIRST);
                accept(game.player, villager, FIRST);

                PlayerQuestProgress alexQuest = ((QuestPlayer) alex).norsario$getQuestFromGiver(villager.method_5667());
                assertEquals(id(FIRST), alexQuest.getQuestId());
                // The second player makes both kills while the first player claims, yet the second
                // player's copy is still claimed and its trait granted.
                spawnAndKill(alex, "minecraft:husk", 2);
                rightClick(game.player, villager);
                dialogueAction(game.player, villager, FIRST, QuestDialogueNetworking.ACTION_CLAIM_REWARD);
                assertTrue(alexQuest.isClaimed());
                assertTrue(((QuestPlayer) alex).norsario$hasTrait("vq2_husk_hunter"));
            });
        }
    }

    @Test
    void guardVillagersRollPoolQuestsAndTakeOverAConvertedVillagersQuest() {
        // The guard entity type is registered and the mod id added before the game starts; the
        // finally block undoes both so later tests see neither.
        class_2960 guardId = id("guardvillagers:guard");
        class_1299<Guard> guardType = class_2378.method_10230(class_7923.field_41177, guardId, new class_1299<>(Guard::new, 0.6F, 1.95F));
        StandInLoader.INSTANCE.addModId("guardvillagers");
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3222 player = game.player;
            game.withConfig("guard_villagers_quests.json", "[\"" + FIRST + "\"]", () ->
                    game.withConfig("norsario_config.json", "{\"villagerQuestChance\": 1.0, \"villagerRumorChance\": 0.0}", () -> {
                        Guard rolled = spawn(player, guardType.method_5883(player.method_51469()));
                        assertEquals(id(FIRST), GuardVillagersCompat.getQuestId(rolled));
                        assertNotNull(accept(player, rolled, FIRST));
                    }));

            class_1646 villager = spawnVillager(player, SECOND);
            // A sneaking player holding an iron sword right-clicks the villager, the interaction
            // that starts the conversion.
            player.method_5660(true);
            player.method_5673(class_1304.field_6173, new class_1799(class_7923.field_41178.method_10223(id("minecraft:iron_sword"))));
            rightClick(player, villager);
            // Guard Villagers' part of the conversion: a guard where the villager stood, the villager gone.
            Guard converted = guardType.method_5883(player.method_51469());
            converted.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321(), 0.0F, 0.0F);
            player.method_51469().method_8649(converted);
            villager.method_31472();
            // The new guard at the villager's spot must take over the villager's quest, SECOND.
            assertEquals(id(SECOND), GuardVillagersCompat.getQuestId(converted));
        } finally {
            StandInLoader.INSTANCE.removeModId("guardvillagers");
            ((class_2370<?>) class_7923.field_41177).remove(guardId);
        }
    }

    /** Stands in for Guard Villagers' guard entity. */
    static final class Guard extends class_1314 {
        /**
         * This two-argument constructor matches the factory that the entity type is built with.
         */
        Guard(class_1299<? extends class_1314> type, class_1937 world) {
            super(type, world);
        }
    }
}
