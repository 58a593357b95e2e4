package net.norsario.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.norsario.TestGame;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardBlockEntity;
import net.norsario.client.gui.QuestDialogueScreen;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** The local player's part in the client tests: a villager's offer, right-clicks, keys, clicks and frames. */
final class ClientPlay {
    /**
     * Codes handed straight to the open screen's key handler, always with scan code and modifiers
     * 0.
     */
    static final int KEY_ENTER = 257;
    static final int KEY_DOWN = 264;

    private ClientPlay() {
    }

    /**
     * Every test quest lives in the norsario_test namespace, so quest("client_created") names
     * norsario_test:client_created.
     */
    static class_2960 quest(String path) {
        return class_2960.method_60655("norsario_test", path);
    }

    /** A villager two blocks east of the player, offering the quest. */
    static class_1646 villagerOffering(TestGame game, class_2960 questId) {
        class_3218 world = game.server.method_30002();
        class_1646 villager = class_1299.field_6077.method_5883(world);
        villager.method_5808(game.player.method_23317() + 2, game.player.method_23318(), game.player.method_23321(), 0.0F, 0.0F);
        world.method_8649(villager);
        ((QuestGiver) villager).norsario$setQuestId(questId);
        ((QuestGiver) villager).norsario$setRumor(null, null);
        return villager;
    }

    /** The client's copy of a server entity (what the game's spawn and tracker packets carry), added to its world. */
    static <T extends class_1297> T showOnClient(TestGame game, T serverEntity) {
        // The cast holds because the copy is built from the server entity's own type.
        @SuppressWarnings("unchecked")
        T copy = (T) serverEntity.method_5864().method_5883(game.client.field_1687);
        // State is carried over through a fresh class_2487 that the server entity writes and the
        // copy reads.
        copy.method_5651(serverEntity.method_5647(new class_2487()));
        game.client.field_1687.method_8649(copy);
        return copy;
    }

    /** A quest board placed two blocks east of the player, as its block item places it (with its 4 offers). */
    static QuestBoardBlockEntity placeBoard(TestGame game) {
        class_3218 world = game.server.method_30002();
        class_2338 pos = game.player.method_24515().method_10069(2, 0, 0);
        class_2680 state = ModBlocks.QUEST_BOARD.method_9564();
        world.method_8652(pos, state, 3);
        // Setting the block state alone leaves the board without offers. This hook, called as the
        // block item would call it with the empty stack, fills them in.
        state.method_26204().method_9567(world, pos, state, game.player, class_1799.field_8037);
        return (QuestBoardBlockEntity) world.method_8321(pos);
    }

    /** The slot of a plain hunt among the board's offers (it starts anywhere), refreshing the board until there is one. */
    static int huntSlot(QuestBoardBlockEntity board) {
        // At most 50 refreshes. A board that never shows a plain hunt fails with an AssertionError
        // instead of looping forever.
        for (int refresh = 0; refresh < 50; refresh++) {
            for (int slot = 0; slot < board.getOffers().size(); slot++) {
                // An offer without a contract (null) is skipped. A plain hunt is a contract with
                // none of the five extras.
                QuestBoardContract contract = QuestBoardKillQuestManager.INSTANCE.getContract(board.getOffers().get(slot));
                if (contract != null && contract.spawnGroup() == null && contract.delivery() == null && contract.protection() == null
                        && contract.incursion() == null && contract.escort() == null) {
                    return slot;
                }
            }
            board.refreshOffers(board.method_10997().method_8409());
        }
        throw new AssertionError("no hunt offered");
    }

    /** The items a frame renders: the notes the board renderer draws for the client's copy of the board. */
    static List<class_1792> notesDrawnOnClient(TestGame game) {
        // Render first, because the renderer's list holds only what this frame drew.
        game.client.render();
        return game.client.method_1480().rendered().stream().map(class_1799::method_7909).toList();
    }

    /** Talks to the villager and takes each page's first choice (Enter reveals the text, Enter again chooses). */
    static void talkAndTakeFirstChoices(TestGame game, class_1646 villager) {
        TestGame.rightClick(game.player, villager);
        takeFirstChoices(game);
    }

    static void takeFirstChoices(TestGame game) {
        // Up to 12 Enter presses, stopping as soon as the dialogue closes. At two presses per page
        // that is at most six pages.
        for (int i = 0; i < 12 && game.client.field_1755 instanceof QuestDialogueScreen; i++) {
            key(game, KEY_ENTER);
        }
        // One more tick after the last key, so the chosen answers have taken effect before callers
        // check.
        game.tick(1);
    }

    /** A mob of the vanilla type spawned a block east of the player. */
    static class_1297 spawnNear(TestGame game, String entityType) {
        class_3218 world = game.server.method_30002();
        // The name is a vanilla path: "husk" becomes minecraft:husk.
        class_1297 mob = ((class_1299<?>) class_7923.field_41177.method_10223(class_2960.method_60656(entityType))).method_5883(world);
        mob.method_5808(game.player.method_23317() + 1, game.player.method_23318(), game.player.method_23321(), 0.0F, 0.0F);
        world.method_8649(mob);
        return mob;
    }

    /** A mob of the type spawned beside the player and killed by the player. */
    static void killNear(TestGame game, String entityType) {
        class_1297 mob = spawnNear(game, entityType);
        // A single 1000-damage hit from a source built from the player, so the kill is the
        // player's.
        mob.method_5643(mob.method_48923().method_48802(game.player), 1000.0F);
        game.tick(1);
    }

    /** The sound events the client played so far. */
    static List<class_3414> playedSounds(TestGame game) {
        // Every played sound is cast to class_1109. Any other kind of sound instance throws
        // ClassCastException here.
        return game.client.method_1483().played().stream().map(sound -> ((class_1109) sound).sound()).toList();
    }

    static void key(TestGame game, int keyCode) {
        // Goes to whatever screen is open. With no screen (null) this throws NullPointerException.
        game.client.field_1755.method_25404(keyCode, 0, 0);
    }

    static void click(TestGame game, double x, double y) {
        // Button 0, at screen coordinates.
        game.client.field_1755.method_25402(x, y, 0);
    }

    /** Renders one frame; the text it drew (HUD and screen). */
    static List<String> frame(TestGame game) {
        game.client.render();
        // Only this frame's text, not text from earlier frames.
        return game.client.drawContext().drawnText();
    }

    static String frameText(TestGame game) {
        return String.join("\n", frame(game));
    }

    /** The field of view the game renderer answers after the given number of frames. */
    static double fovAfterFrames(TestGame game, int frames) {
        // Zero frames answers 0.0. Otherwise only the last frame's value is returned.
        double fov = 0.0;
        for (int i = 0; i < frames; i++) {
            fov = game.client.field_1773.method_3196(game.client.field_1773.method_19418(), 1.0F, true);
        }
        return fov;
    }

    /** Ticks (one frame each) until done, at most maxTicks; whether it got done. */
    static boolean tickUntil(TestGame game, int maxTicks, BooleanSupplier done) {
        // done is checked before each tick, so nothing ticks if it already holds. It is asked
        // again at the end, so a condition met on the last tick still counts.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            game.tick(1);
        }
        return done.getAsBoolean();
    }

    static PlayerQuestProgress clientQuest(TestGame game, class_2960 questId) {
        // Read from the client player, so this holds only what was synced. serverQuest reads the
        // server's own record.
        return ((QuestPlayer) game.client.field_1724).norsario$getQuest(questId);
    }

    static PlayerQuestProgress serverQuest(TestGame game, class_2960 questId) {
        return ((QuestPlayer) game.player).norsario$getQuest(questId);
    }
}
