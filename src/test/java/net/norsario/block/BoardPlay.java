package net.norsario.block;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.norsario.TestGame;
import net.norsario.config.QuestBoardContractConfig;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestPacketPayload;
import net.minecraft.class_1268;
import net.minecraft.class_1923;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3965;
import net.minecraft.class_4158;
import net.minecraft.class_6880;
import net.minecraft.class_7477;

/** The player's part around quest boards: ground, placing and using a board, accepting an offer, board config. */
final class BoardPlay {
    /**
     * Every contract type forceContracts writes a weight for: 1 for the chosen one and 0 for the
     * rest. A type missing here gets no entry in the file.
     */
    private static final List<String> TYPES = List.of("hunt", "group", "delivery", "protection", "elite", "incursion", "escort");
    /**
     * The config text from before the first forceContracts, or null when nothing is to be
     * restored. It is kept only once, so several forceContracts calls in one test still restore
     * the very first version.
     */
    private static String formerConfig;

    private BoardPlay() {
    }

    /** A grass floor at y 63 around the centre, the player standing on it there. */
    static class_3218 floor(TestGame game, int x, int z, int radius) {
        class_3218 world = game.server.method_30002();
        ground(world, x, z, radius);
        // y 64 stands on the floor at GROUND_Y 63; the + 0.5 centres the player on the block.
        game.player.method_5814(x + 0.5, 64, z + 0.5);
        return world;
    }

    static void ground(class_3218 world, int x, int z, int radius) {
        TestGame.ground(world, class_2246.field_10219, x - radius, z - radius, x + radius, z + radius);
    }

    /** The player right-clicks the top of the ground block holding a quest board; the board's lower block entity. */
    static QuestBoardBlockEntity placeBoard(TestGame game, class_2338 ground) {
        class_3222 player = game.player;
        // The board item goes in the main hand, so the right-click below places it.
        player.method_5673(class_1304.field_6173, new class_1799(ModBlocks.QUEST_BOARD_ITEM));
        rightClick(game, ground, class_2350.field_11036);
        return (QuestBoardBlockEntity) player.method_51469().method_8321(ground.method_10084());
    }

    /** With only the given contract type weighted, a board placed by the player standing at (0, 64, 0). */
    static QuestBoardBlockEntity board(TestGame game, String type) {
        forceContracts(game, type, "");
        floor(game, 0, 0, 20);
        // The ground block two blocks from the player at the centre, inside the 20-block floor.
        return placeBoard(game, new class_2338(2, 63, 0));
    }

    /** A start of the structure in the chunk holding (x, z), one piece reaching radius blocks around it. */
    static class_3449 structure(class_3218 world, String id, int x, int z, int radius) {
        // y 40 to 100 spans the floor at 63 and whatever is placed above it.
        return TestGame.structure(world, id, new class_1923(new class_2338(x, 64, z)), new class_3341(x - radius, 40, z - radius, x + radius, 100, z + radius));
    }

    /** A plains village on grass around (x, z), its bell (a meeting point) at (x + 10, 64, z - 5); the bell's position. */
    static class_2338 village(class_3218 world, int x, int z) {
        ground(world, x, z, 30);
        structure(world, "minecraft:village_plains", x, z, 48);
        class_2338 bell = new class_2338(x + 10, 64, z - 5);
        // Only the point at the bell's position is registered; no bell block is placed there.
        world.method_19494().method_19115(bell, new class_6880.class_6883<>(class_7477.field_39292, new class_4158()));
        return bell;
    }

    /** The quest boards (their lower halves) within radius blocks around the centre. */
    static List<QuestBoardBlockEntity> boardsNear(class_3218 world, class_2338 center, int radius) {
        List<QuestBoardBlockEntity> boards = new ArrayList<>();
        // Scans 8 blocks below and above the centre as well as radius each way across. For
        // example, radius 30 around y 64 covers y 56 to 72 over a 61 by 61 square.
        for (class_2338 pos : class_2338.method_10094(center.method_10263() - radius, center.method_10264() - 8, center.method_10260() - radius,
                center.method_10263() + radius, center.method_10264() + 8, center.method_10260() + radius)) {
            if (world.method_8321(pos) instanceof QuestBoardBlockEntity board) {
                boards.add(board);
            }
        }
        return boards;
    }

    static void rightClick(TestGame game, class_2338 pos, class_2350 side) {
        class_3222 player = game.player;
        class_3965 hit = new class_3965(class_243.method_24953(pos), side, pos, false);
        player.field_13974.method_14262(player, player.method_51469(), player.method_5998(class_1268.field_5808), class_1268.field_5808, hit);
    }

    /** The client accepts the board's offer, as the board screen's accept button sends it. */
    static void accept(class_2338 boardPos, class_2960 questId) {
        ClientPlayNetworking.send(acceptPayload(boardPos, questId));
    }

    /** Another player's client accepts the board's offer, as the server receives it from that player. */
    static void accept(class_3222 player, class_2338 boardPos, class_2960 questId) {
        ServerPlayNetworking.receive(player, acceptPayload(boardPos, questId));
    }

    private static QuestPacketPayload acceptPayload(class_2338 boardPos, class_2960 questId) {
        class_2540 buf = PacketByteBufs.create();
        // Board position first, then quest id, as the client test writes the accept packet too.
        buf.method_10807(boardPos);
        buf.method_10812(questId);
        return new QuestPacketPayload(QuestBoardNetworking.ACCEPT_PAYLOAD, buf);
    }

    /**
     * Writes config/norsario/quest_board_contracts.json with only the given contract type weighted at every board
     * level, plus the extra top-level JSON members, and reloads the data packs (which reload the config);
     * restoreConfig() puts the former file back.
     */
    static void forceContracts(TestGame game, String type, String extraMembers) {
        Path file = configFile();
        try {
            if (formerConfig == null) {
                formerConfig = Files.readString(file);
            }
            StringBuilder weights = new StringBuilder();
            for (String candidate : TYPES) {
                // For type "hunt" this gives "hunt":1,"group":0,...,"escort":0, with no comma
                // before the first entry.
                weights.append(weights.isEmpty() ? "" : ",").append('"').append(candidate).append("\":").append(candidate.equals(type) ? 1 : 0);
            }
            StringBuilder levels = new StringBuilder();
            for (int level = 1; level <= 5; level++) {
                // The same weights for levels 1 to 5: {"1":{...},"2":{...},...,"5":{...}}.
                levels.append(level == 1 ? "" : ",").append('"').append(level).append("\":{").append(weights).append('}');
            }
            // extraMembers is spliced in raw after the weights object, so it must be empty or
            // begin with a comma, e.g. ,"refreshMinutesByBoardLevel":{"1":15}.
            Files.writeString(file, "{\"contractTypeWeightsByBoardLevel\":{" + levels + "}" + extraMembers + "}");
            // join() waits for the reload, so a board placed next draws from the written weights.
            game.server.method_29439(game.server.method_3836().method_29206()).join();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Puts the config back as it was before forceContracts, for the tests that follow in this JVM. */
    static void restoreConfig() {
        // Nothing to do when forceContracts never ran, or the file was already put back.
        if (formerConfig == null) {
            return;
        }
        try {
            // Creates the norsario directory first, so the write succeeds even if it is gone.
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), formerConfig);
            // Cleared only after the write succeeds; if the write throws, the text is kept.
            formerConfig = null;
            // No game is passed in: tests call this from @AfterEach, after their game is closed.
            // So the config is loaded directly, not through a data-pack reload.
            QuestBoardContractConfig.INSTANCE.load();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("norsario").resolve("quest_board_contracts.json");
    }
}
