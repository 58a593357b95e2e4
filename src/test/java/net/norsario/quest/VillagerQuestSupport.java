package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.TestGame;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestPacketPayload;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/** The player's part in a villager quest: talking to the giver and answering the dialogue as the client does. */
final class VillagerQuestSupport {
    static final int GROUND_Y = TestGame.GROUND_Y;

    private VillagerQuestSupport() {
    }

    /** A cobblestone floor at GROUND_Y over x0..x1, z0..z1, with the player standing on it at (0.5, 0.5). */
    static void ground(TestGame game, int x0, int z0, int x1, int z1) {
        TestGame.ground(game.player.method_51469(), class_2246.field_10445, x0, z0, x1, z1);
        game.player.method_5814(0.5, GROUND_Y + 1, 0.5);
    }

    static class_2960 questId(String path) {
        return class_2960.method_60655("norsario_test", path);
    }

    /** A new entity of that type added to the world at the position (ENTITY_LOAD fires). */
    static <T extends class_1297> T spawn(class_3218 world, class_1299<T> type, double x, double y, double z) {
        T entity = type.method_5883(world);
        entity.method_5814(x, y, z);
        world.method_8649(entity);
        return entity;
    }

    /** A villager two blocks from the player, offering the quest. */
    static class_1646 questGiver(TestGame game, String questPath) {
        class_1646 villager = class_1299.field_6077.method_5883(game.player.method_51469());
        ((QuestGiver) villager).norsario$setQuestId(questId(questPath));
        villager.method_5814(game.player.method_23317() + 2, game.player.method_23318(), game.player.method_23321());
        game.player.method_51469().method_8649(villager);
        return villager;
    }

    /** The dialogue screen's choice, sent by the client as QuestDialogueScreen sends it. */
    static void answer(class_1297 speaker, class_2960 questId, int action) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(speaker.method_5667());
        buf.method_10812(questId);
        buf.method_53002(action);
        ClientPlayNetworking.send(new QuestPacketPayload(QuestDialogueNetworking.QUEST_DIALOGUE_ACTION_PAYLOAD, buf));
    }

    /** Talks to a new giver of the quest and accepts its offer; returns the player's progress on it. */
    static PlayerQuestProgress accept(TestGame game, String questPath) {
        return accept(game, questGiver(game, questPath), questPath);
    }

    /** Talks to the giver and accepts its offer of the quest; returns the player's progress on it. */
    static PlayerQuestProgress accept(TestGame game, class_1646 giver, String questPath) {
        TestGame.rightClick(game.player, giver);
        answer(giver, questId(questPath), QuestDialogueNetworking.ACTION_ACCEPT);
        return progressFrom(game, giver.method_5667());
    }

    static PlayerQuestProgress progressFrom(TestGame game, UUID giver) {
        PlayerQuestProgress progress = ((QuestPlayer) game.player).norsario$getQuestFromGiver(giver);
        assertNotNull(progress, "no quest from giver " + giver);
        return progress;
    }
}
