package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import net.norsario.TestGame;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/** The objective tests' part: the floor, their quest ids, entities placed, and accepting a giver's offer (VillagerLifecycleSupport). */
final class VillagerQuestSupport {
    /**
     * The same height as TestGame, so tests can write GROUND_Y + 1 without naming TestGame.
     */
    static final int GROUND_Y = TestGame.GROUND_Y;

    private VillagerQuestSupport() {
    }

    /** A cobblestone floor at GROUND_Y over x0..x1, z0..z1, with the player standing on it at (0.5, 0.5). */
    static void ground(TestGame game, int x0, int z0, int x1, int z1) {
        TestGame.ground(game.player.method_51469(), class_2246.field_10445, x0, z0, x1, z1);
        // x and z of 0.5 put the player in the middle of the block at the origin.
        game.player.method_5814(0.5, GROUND_Y + 1, 0.5);
    }

    static class_2960 questId(String path) {
        // Every test quest is in the norsario_test namespace: "vq1_kill" becomes
        // norsario_test:vq1_kill.
        return class_2960.method_60655("norsario_test", path);
    }

    /** A new entity of that type added to the world at the position (ENTITY_LOAD fires). */
    static <T extends class_1297> T spawn(class_3218 world, class_1299<T> type, double x, double y, double z) {
        T entity = type.method_5883(world);
        // The position is set before adding, so the entity is already there when it loads.
        entity.method_5814(x, y, z);
        world.method_8649(entity);
        return entity;
    }

    /** Talks to a new giver of the quest and accepts its offer; returns the player's progress on it. */
    static PlayerQuestProgress accept(TestGame game, String questPath) {
        // Each call spawns a new villager, so two calls give two separate givers.
        return accept(game, VillagerLifecycleSupport.spawnVillager(game.player, questId(questPath).toString()), questPath);
    }

    /** Talks to the giver and accepts its offer of the quest; returns the player's progress on it. */
    static PlayerQuestProgress accept(TestGame game, class_1646 giver, String questPath) {
        VillagerLifecycleSupport.accept(game.player, giver, questId(questPath).toString());
        return progressFrom(game, giver.method_5667());
    }

    static PlayerQuestProgress progressFrom(TestGame game, UUID giver) {
        PlayerQuestProgress progress = ((QuestPlayer) game.player).norsario$getQuestFromGiver(giver);
        // Fails with the giver's uuid when accepting gave this player no quest from that giver.
        assertNotNull(progress, "no quest from giver " + giver);
        return progress;
    }
}
