/*
 * Drives threat quests end to end on a started test game. The player accepts each quest from a
 * villager giver, and the quest's target mob is spawned either inside a located structure or near
 * the player. Sparing and attacking the target lead to different completed states, a spared target
 * can set off an ambush that keeps the giver's chunk loaded, and a quest chest is placed beside a
 * target and counted when opened. The helpers return the spawned target, found through the UUIDs
 * that the player's progress records.
 */
package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_2246;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.norsario.TestGame;
import net.norsario.client.gui.QuestDialogueScreen;
import net.norsario.network.QuestDialogueNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreatTargetTest {
    /**
     * Quest paths in the norsario_test namespace, which the ThreatPlay helpers turn into ids.
     */
    private static final String CHIEF = "threat_outpost_chief";
    private static final String SMUGGLER = "threat_smuggler";

    @TempDir
    Path runDirectory;

    /** Accepts the quest from a villager beside the player, with an outpost six chunks east; returns the spawned target. */
    private static class_1308 acceptOutpostQuest(TestGame game, String quest) {
        class_3218 world = game.server.method_30002();
        // The ground spans x -16..127 and z -16..31, so it covers the outpost placed in chunk 6,
        // whose blocks run from x 96 (6 × 16) to 111.
        TestGame.ground(world, class_2246.field_10445, -16, -16, 127, 31);
        TestGame.structure(world, "pillager_outpost", 6, 0);
        ThreatPlay.standAt(game.player, 0.5, 0.5);
        class_1646 villager = ThreatPlay.giver(world, quest, new class_2338(2, ThreatPlay.GROUND_Y + 1, 0));
        ThreatPlay.talk(game, villager, 0);
        PlayerQuestProgress progress = ThreatPlay.progress(game.player, quest);
        // Asserting that no target exists right after accepting pins down that the structure
        // search runs over later ticks, not inside the accept itself.
        assertTrue(progress.getThreatTargetUuids().isEmpty(), "the outpost is searched for over the next ticks");
        // Waits at most 200 ticks and stops as soon as a target UUID appears; if none appears,
        // target stays null and the assert below fails with its message.
        for (int tick = 0; tick < 200 && progress.getThreatTargetUuids().isEmpty(); tick++) {
            game.tick(1);
        }
        class_1297 target = progress.getThreatTargetUuids().isEmpty() ? null
                : world.method_14190(progress.getThreatTargetUuids().iterator().next());
        assertNotNull(target, "the target is spawned once the outpost is located");
        return (class_1308) target;
    }

    /** Accepts a quest whose target spawns near the player (no structure) from a villager beside it; returns the target. */
    private static class_1308 acceptNearbyTargetQuest(TestGame game, String quest) {
        class_3218 world = game.server.method_30002();
        // A smaller flat area around the origin is enough, because this target spawns near the
        // player.
        TestGame.ground(world, class_2246.field_10445, -24, -24, 24, 24);
        ThreatPlay.standAt(game.player, 0.5, 0.5);
        class_1646 villager = ThreatPlay.giver(world, quest, new class_2338(2, ThreatPlay.GROUND_Y + 1, 0));
        ThreatPlay.talk(game, villager, 0);
        PlayerQuestProgress progress = ThreatPlay.progress(game.player, quest);
        // The UUID is read straight after talking, with no waiting as in the outpost helper, so
        // the nearby target must exist as soon as the quest is accepted; an empty set would throw
        // here.
        return (class_1308) world.method_14190(progress.getThreatTargetUuids().iterator().next());
    }

    @Test
    void acceptingLocatesTheStructureAndSpawnsTheNamedTarget() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1308 chief = acceptOutpostQuest(game, CHIEF);

            class_2338 pos = chief.method_24515();
            // The bounds are the outpost's chunk: x 96..111 for chunk 6 and z 0..15 for chunk 0.
            assertTrue(pos.method_10263() >= 96 && pos.method_10263() < 112 && pos.method_10260() >= 0 && pos.method_10260() < 16,
                    "inside the outpost: " + pos);
            assertEquals("Chief Varg", chief.method_5797().getString());
            assertEquals(40.0F, chief.method_6063());
            assertEquals("minecraft:crossbow", class_7923.field_41178.method_10221(chief.method_6118(class_1304.field_6173).method_7909()).toString());
            assertTrue(chief.method_6059(class_1294.field_5904));
            // Reads the client player's copy of the same quest, to which the target position and
            // the chief's UUID must have been synced.
            PlayerQuestProgress seen = ((QuestPlayer) game.client.field_1724).norsario$getQuest(ThreatPlay.progress(game.player, CHIEF).getQuestId());
            assertEquals(ThreatPlay.progress(game.player, CHIEF).getThreatTargetPos(), seen.getThreatTargetPos());
            assertTrue(seen.getThreatTargetUuids().contains(chief.method_5667()), "the client's marker follows the chief");
        }
    }

    @Test
    void sparingResolvesTheMercyOutcomeAndTheTargetDeparts() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1308 smuggler = acceptNearbyTargetQuest(game, SMUGGLER);
            // The straight-line distance at the start, compared after the departure below.
            double startDistance = Math.sqrt(smuggler.method_5858(game.player));

            TestGame.rightClick(game.player, smuggler);
            game.tick(1);
            QuestDialogueScreen dialogue = assertInstanceOf(QuestDialogueScreen.class, game.client.field_1755);
            // This dialogue belongs to the target itself, not to the giver: right-clicking the
            // smuggler opens its own choice screen.
            assertTrue(dialogue.norsario$isDialogueVillager(smuggler.method_5667()));
            ThreatPlay.pick(game, 0); // Spare

            PlayerQuestProgress progress = ThreatPlay.progress(game.player, SMUGGLER);
            assertTrue(ThreatPlay.saw(game.player, "Oren bows and slips away."));
            assertTrue(progress.isThreatTargetSpared() && progress.isCompleted());
            assertFalse(progress.isThreatTargetAttackTriggered());
            // After 100 ticks the target must be more than five blocks farther away than at the
            // start; after 200 more ticks, 300 in all, it must be removed.
            game.tick(100);
            assertTrue(Math.sqrt(smuggler.method_5858(game.player)) > startDistance + 5, "it walks away from the player");
            game.tick(200);
            assertTrue(smuggler.method_31481(), "gone once its departure ends");

            // the emerald Oren handed over (no name, no book) is taken back when the reward is claimed
            class_1297 giver = game.server.method_30002().method_14190(progress.getQuestGiverUuid());
            // The right-click comes first, then the claim payload that the dialogue button would
            // send.
            TestGame.rightClick(game.player, giver);
            VillagerLifecycleSupport.dialogueAction(game.player, giver, "norsario_test:" + SMUGGLER, QuestDialogueNetworking.ACTION_CLAIM_REWARD);
            assertTrue(progress.isClaimed(), () -> game.player.receivedMessages().toString());
        }
    }

    @Test
    void damageSelectsTheAttackBranchAndTheDeathDropsLootAndCounts() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1308 smuggler = acceptNearbyTargetQuest(game, SMUGGLER);
            PlayerQuestProgress progress = ThreatPlay.progress(game.player, SMUGGLER);

            // A 1-point hit from the player is enough to select the attack branch while the target
            // is still alive.
            smuggler.method_5643(game.player.method_48923().method_48802(game.player), 1.0F);
            assertTrue(progress.isThreatTargetAttackTriggered());

            // 1000 damage kills the target; one tick lets its death and drops be handled before
            // the checks.
            smuggler.method_5643(game.player.method_48923().method_48802(game.player), 1000.0F);
            game.tick(1);
            assertTrue(progress.isCompleted() && !progress.isThreatTargetSpared());
            // Drops are gathered within two blocks of the target's box and their emerald counts
            // are summed, so the three must add up across however many stacks they form.
            List<class_1542> drops = game.server.method_30002().method_8390(class_1542.class,
                    smuggler.method_5829().method_1014(2.0), drop -> true);
            assertEquals(3, drops.stream().filter(drop -> "minecraft:emerald".equals(
                    class_7923.field_41178.method_10221(drop.method_6983().method_7909()).toString()))
                    .mapToInt(drop -> drop.method_6983().method_7947()).sum());
        }
    }

    @Test
    void anAmbushOnTheGiverSpawnsItsMobsWithTheAreaKeptLoadedForATime() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            class_1308 turncoat = acceptNearbyTargetQuest(game, "threat_turncoat");
            class_1646 giver = (class_1646) world.method_14190(ThreatPlay.progress(game.player, "threat_turncoat").getQuestGiverUuid());

            // Option 0 spares the turncoat, which is the choice that sets off the ambush on the
            // giver here.
            ThreatPlay.talk(game, turncoat, 0); // Spare
            // Game time at the spare, used to tell this ambush's ticket apart from any older one.
            long sparedAt = world.method_8510();

            assertTrue(ThreatPlay.saw(game.player, "Raiders fall upon the village!"));
            // Only mobs named Raider within 24 blocks of the giver are counted.
            List<class_1308> raiders = world.method_8390(class_1308.class, giver.method_5829().method_1014(24.0),
                    mob -> mob.method_5797() != null && "Raider".equals(mob.method_5797().getString()));
            assertEquals(3, raiders.size());
            assertTrue(raiders.stream().allMatch(raider -> raider.method_5968() == giver), "they go for the giver");
            class_1923 giverChunk = new class_1923(giver.method_24515());
            // A ticket matches by its type name, by the giver's chunk and by an added time no
            // earlier than one tick before the spare.
            Predicate<class_3215.Ticket<?>> ambushTicket = ticket -> "norsario_ambush".equals(ticket.type().toString())
                    && ticket.pos().equals(giverChunk) && ticket.addedAt() >= sparedAt - 1;
            assertTrue(world.method_14178().tickets().stream().anyMatch(ambushTicket), "the giver's chunk is held");
            // At 590 ticks the ticket must still be held, and at 610 ticks it must be gone, which
            // brackets its lifetime around 600 ticks.
            game.tick(590);
            assertTrue(world.method_14178().tickets().stream().anyMatch(ambushTicket), "still held within the 600 ticks");
            game.tick(20);
            assertFalse(world.method_14178().tickets().stream().anyMatch(ambushTicket), "released after them");
        }
    }

    @Test
    void aQuestChestIsPlacedNearTheTargetAndOpeningItCounts() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_1308 thief = acceptOutpostQuest(game, "threat_ledger");
            class_3218 world = game.server.method_30002();
            PlayerQuestProgress progress = ThreatPlay.progress(game.player, "threat_ledger");

            class_2338 chestPos = progress.getQuestItemChestPos();
            assertNotNull(chestPos);
            assertTrue(chestPos.method_10263() >= 96 && chestPos.method_10263() < 112, "in the outpost: " + chestPos);
            // The chest must lie within 24 blocks of the thief as well as inside the outpost's x
            // range of 96..111.
            assertTrue(thief.method_24515().method_19771(chestPos, 24), "near the thief: " + thief.method_24515());
            class_1263 chest = (class_1263) world.method_8321(chestPos);
            List<String> contents = new ArrayList<>();
            // Collects the custom name of each non-empty slot, so the chest must hold exactly one
            // named stack and nothing else.
            for (int slot = 0; slot < chest.method_5439(); slot++) {
                if (!chest.method_5438(slot).method_7960()) {
                    contents.add(chest.method_5438(slot).method_57824(class_9334.field_49631).getString());
                }
            }
            assertEquals(List.of("Stolen ledger"), contents);

            // Fires the use-block event directly, with a hit on the top face at the centre of the
            // chest's block; this is the route a player's right-click takes into the quest logic.
            UseBlockCallback.EVENT.invoker().interact(game.player, world, class_1268.field_5808,
                    new class_3965(class_243.method_24953(chestPos), class_2350.field_11036, chestPos, false));
            assertTrue(progress.isQuestItemChestOpened());
            assertTrue(ThreatPlay.saw(game.player, "Quest container opened. Recover the marked quest item."));
            // One tick lets the opened flag reach the client player's copy of the quest.
            game.tick(1);
            assertTrue(((QuestPlayer) game.client.field_1724).norsario$getQuest(progress.getQuestId()).isQuestItemChestOpened());
        }
    }
}
