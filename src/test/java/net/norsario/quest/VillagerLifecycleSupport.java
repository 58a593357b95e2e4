/*
 * Gives the villager quest tests one call for each player action, each reaching the server by the
 * route the real input takes. Entities are placed two blocks east of the player and added to its
 * world. Dialogue and journal buttons are rebuilt as payloads and handed to
 * ServerPlayNetworking.receive as if the client had sent them, so their field order must match the
 * screen code that writes them. accept combines a right-click with the Accept payload and returns
 * the progress stored under the giver's UUID.
 */
package net.norsario.quest;


import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3965;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardBlockEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.norsario.TestGame;
import net.norsario.network.QuestPacketPayload;

/** The player's part in the villager quest tests: spawning, right-clicks, dialogue and journal payloads, kills, config files. */
final class VillagerLifecycleSupport {
    private VillagerLifecycleSupport() {
    }

    static class_2960 id(String id) {
        // Parses a full namespace:path string, so callers pass whole ids such as "minecraft:husk"
        // or "norsario_test:vq2_first_hunt".
        return class_2960.method_12829(id);
    }

    /** A villager two blocks from the player, given the quest before it loads, so it rolls nothing. */
    static class_1646 spawnVillager(class_3222 player, String questId) {
        class_1646 villager = class_1299.field_6077.method_5883(player.method_51469());
        ((QuestGiver) villager).norsario$setQuestId(id(questId));
        return spawn(player, villager);
    }

    static <T extends class_1297> T spawn(class_3222 player, T entity) {
        // Two blocks along x from the player, at the same height, with yaw and pitch set to zero.
        entity.method_5808(player.method_23317() + 2, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        player.method_51469().method_8649(entity);
        return entity;
    }

    static class_1309 spawnMob(class_3222 player, String type) {
        // Looks the entity type up in the registry by id and casts the new entity to the living
        // type that kill takes.
        return spawn(player, (class_1309) class_7923.field_41177.method_10223(id(type)).method_5883(player.method_51469()));
    }

    /** The player places a quest board on a grass block at ground, as a right-click with the board item does. */
    static QuestBoardBlockEntity placeBoard(class_3222 player, class_2338 ground) {
        // Grass is set first so the board has a block to be placed on.
        player.method_51469().method_8652(ground, class_2246.field_10219.method_9564(), 3);
        player.method_5673(class_1304.field_6173, new class_1799(ModBlocks.QUEST_BOARD_ITEM));
        class_3965 hit = new class_3965(class_243.method_24953(ground), class_2350.field_11036, ground, false);
        // The item is used through the player's interaction manager on the top face of the grass,
        // so the board lands one block above ground, where its block entity is then read back.
        player.field_13974.method_14262(player, player.method_51469(), player.method_5998(class_1268.field_5808), class_1268.field_5808, hit);
        player.method_5673(class_1304.field_6173, class_1799.field_8037);
        return (QuestBoardBlockEntity) player.method_51469().method_8321(ground.method_10084());
    }

    /** The dialogue screen's button: the action payload as QuestDialogueScreen.sendAction writes it. */
    static void dialogueAction(class_3222 player, class_1297 giver, String questId, int action) {
        // The fields go in this order: giver UUID, quest id, action number.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(giver.method_5667());
        buf.method_10812(id(questId));
        buf.method_53002(action);
        ServerPlayNetworking.receive(player, new QuestPacketPayload(QuestDialogueNetworking.QUEST_DIALOGUE_ACTION_PAYLOAD, buf));
    }

    /** Talks to the giver and presses Accept. */
    static PlayerQuestProgress accept(class_3222 player, class_1297 giver, String questId) {
        TestGame.rightClick(player, giver);
        dialogueAction(player, giver, questId, QuestDialogueNetworking.ACTION_ACCEPT);
        // Progress is looked up by the giver's UUID rather than by quest id, so several givers of
        // the same quest each hold their own entry.
        return ((QuestPlayer) player).norsario$getQuestFromGiver(giver.method_5667());
    }

    /** The journal's abandon button, as QuestJournalScreen.sendAbandonQuestPacket writes it. */
    static void abandon(class_3222 player, PlayerQuestProgress progress) {
        class_2540 buf = PacketByteBufs.create();
        // Only the giver UUID and the quest id identify the quest to abandon.
        buf.method_10797(progress.getQuestGiverUuid());
        buf.method_10812(progress.getQuestId());
        ServerPlayNetworking.receive(player, new QuestPacketPayload(QuestNetworking.ABANDON_QUEST_PAYLOAD, buf));
    }

    /** The journal's track button, as QuestJournalScreen.sendToggleQuestTrackingPacket writes it. */
    static void track(class_3222 player, PlayerQuestProgress progress, boolean tracked) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(progress.getQuestGiverUuid());
        buf.method_10812(progress.getQuestId());
        // The boolean follows the two ids and turns tracking on or off; the server can still
        // refuse it, as the journal test shows for an abandoned quest.
        buf.method_52964(tracked);
        ServerPlayNetworking.receive(player, new QuestPacketPayload(QuestNetworking.TOGGLE_QUEST_TRACKING_PAYLOAD, buf));
    }

    /** The player kills the mob: player-attack damage well over its health. */
    static void kill(class_3222 player, class_1309 mob) {
        // Float.MAX_VALUE is more than any health, and the player-attack source ties the kill to
        // the player for kill objectives.
        mob.method_5643(player.method_48923().method_48802(player), Float.MAX_VALUE);
    }

    static void spawnAndKill(class_3222 player, String type, int count) {
        for (int i = 0; i < count; i++) {
            // Each mob is spawned and killed before the next one, all at the same spot beside the
            // player.
            kill(player, spawnMob(player, type));
        }
    }

    static int count(class_3222 player, String itemId) {
        int count = 0;
        // Sums the counts over every inventory slot that holds the item, so an amount split across
        // several stacks still adds up.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7909() == class_7923.field_41178.method_10223(id(itemId))) {
                count += stack.method_7947();
            }
        }
        return count;
    }
}
