/*
 * Server side of the quest creator protocol. It defines the four payload types, sends the open
 * packet listing structure ids, and reassembles chunked JSON uploads. UPLOADS holds at most one
 * in-progress Upload per player UUID; a new start packet replaces the old one, and any rejected
 * chunk discards it. When the last chunk fits the announced size, the JSON goes to
 * QuestCreationService.create. On success the saved definition is pushed to every online player,
 * then the sender receives a result packet. Start and chunk packets that fail the method_5687(2)
 * check are dropped with no reply.
 */
package net.norsario.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.norsario.quest.QuestCreationService;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestManager;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7924;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class QuestCreatorNetworking {
    public static final class_2960 OPEN = class_2960.method_60655("norsario", "open_quest_creator");
    public static final class_2960 SAVE_START = class_2960.method_60655("norsario", "start_created_quest_upload");
    public static final class_2960 SAVE_CHUNK = class_2960.method_60655("norsario", "created_quest_upload_chunk");
    public static final class_2960 RESULT = class_2960.method_60655("norsario", "quest_creator_result");
    /**
     * Both directions use the same QuestPacketPayload type, which carries a raw buffer, keyed by
     * one of the four identifiers.
     */
    public static final class_8710.class_9154<QuestPacketPayload> OPEN_PAYLOAD = new class_8710.class_9154<>(OPEN);
    public static final class_8710.class_9154<QuestPacketPayload> SAVE_START_PAYLOAD = new class_8710.class_9154<>(SAVE_START);
    public static final class_8710.class_9154<QuestPacketPayload> SAVE_CHUNK_PAYLOAD = new class_8710.class_9154<>(SAVE_CHUNK);
    public static final class_8710.class_9154<QuestPacketPayload> RESULT_PAYLOAD = new class_8710.class_9154<>(RESULT);

    /**
     * These limits are shared by client and server. 1,000,000 bytes in 30,000-byte chunks means at
     * most 34 chunks per upload.
     */
    public static final int MAX_JSON_LENGTH = 1_000_000;
    public static final int CHUNK_SIZE = 30_000;
    public static final int MAX_STRUCTURE_IDS = 16_384;

    /**
     * A concurrent map keyed by player UUID. It is read and written only from the tasks queued
     * with server.execute.
     */
    private static final Map<UUID, Upload> UPLOADS = new ConcurrentHashMap<>();

    private QuestCreatorNetworking() {
    }

    /**
     * Open and result travel server-to-client, while save start and chunk travel client-to-server.
     * This must run before any of these payloads is sent or received.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playS2C().register(OPEN_PAYLOAD, QuestPacketPayload.codec(OPEN_PAYLOAD));
        PayloadTypeRegistry.playS2C().register(RESULT_PAYLOAD, QuestPacketPayload.codec(RESULT_PAYLOAD));
        PayloadTypeRegistry.playC2S().register(SAVE_START_PAYLOAD, QuestPacketPayload.codec(SAVE_START_PAYLOAD));
        PayloadTypeRegistry.playC2S().register(SAVE_CHUNK_PAYLOAD, QuestPacketPayload.codec(SAVE_CHUNK_PAYLOAD));
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(SAVE_START_PAYLOAD, (payload, context) -> {
            class_3222 player = context.player();
            class_2540 buf = payload.buf();
            if (!player.method_5687(2)) return;
            class_2960 questId = buf.method_10810();
            boolean overwrite = buf.readBoolean();
            int totalBytes = buf.method_10816();
            int chunkCount = buf.method_10816();
            // Fields are decoded in the receiver callback, but the map is updated on the server
            // thread so uploads and chunks are handled in arrival order.
            context.server().execute(() -> beginUpload(player, questId, overwrite, totalBytes, chunkCount));
        });

        ServerPlayNetworking.registerGlobalReceiver(SAVE_CHUNK_PAYLOAD, (payload, context) -> {
            class_3222 player = context.player();
            class_2540 buf = payload.buf();
            if (!player.method_5687(2)) return;
            int index = buf.method_10816();
            // The byte array read is bounded by CHUNK_SIZE, so one chunk cannot exceed 30,000
            // bytes.
            byte[] bytes = buf.method_10803(CHUNK_SIZE);
            context.server().execute(() -> appendChunk(context.server(), player, index, bytes));
        });
    }

    private static void beginUpload(class_3222 player, class_2960 questId, boolean overwrite,
                                    int totalBytes, int chunkCount) {
        // The server recomputes the chunk count itself. For example, totalBytes 65,000 gives 3, so
        // a start packet claiming 2 or 4 chunks is refused. The range check on totalBytes rejects
        // any size whose computation could have overflowed.
        int expectedChunks = (totalBytes + CHUNK_SIZE - 1) / CHUNK_SIZE;
        if (totalBytes <= 0 || totalBytes > MAX_JSON_LENGTH || chunkCount <= 0 || chunkCount != expectedChunks) {
            sendResult(player, QuestCreationService.Result.error("Taille de transfert JSON invalide."));
            return;
        }
        // Replaces any unfinished upload from the same player, so the transfer starts again at
        // chunk 0.
        UPLOADS.put(player.method_5667(), new Upload(questId, overwrite, totalBytes, chunkCount));
    }

    private static void appendChunk(MinecraftServer server, class_3222 player, int index, byte[] bytes) {
        Upload upload = UPLOADS.get(player.method_5667());
        // Rejects a chunk with no open upload, a wrong index, an empty payload, or a size that
        // would pass the announced total. Any of these drops the whole upload, so the client has
        // to send a new start packet.
        if (upload == null || index != upload.nextChunk || bytes.length == 0
                || upload.buffer.size() + bytes.length > upload.totalBytes) {
            UPLOADS.remove(player.method_5667());
            sendResult(player, QuestCreationService.Result.error("Transfert JSON incomplet ou dans le désordre."));
            return;
        }
        upload.buffer.writeBytes(bytes);
        upload.nextChunk++;
        // Chunks are still outstanding; wait for the next one.
        if (upload.nextChunk < upload.chunkCount) return;

        // The upload is removed before the final checks, so a finished transfer cannot accept any
        // more chunks.
        UPLOADS.remove(player.method_5667());
        // Chunks can pass every per-chunk check and still fall short. For example, 30,000 + 30,000
        // + 1,000 bytes against an announced 65,000 gives 61,000 and is refused here.
        if (upload.buffer.size() != upload.totalBytes) {
            sendResult(player, QuestCreationService.Result.error("La taille du JSON reçu ne correspond pas au transfert annoncé."));
            return;
        }
        String json = upload.buffer.toString(StandardCharsets.UTF_8);
        // On success the quest is looked up again by id and re-synced to every online player,
        // including the sender, before the sender's result is sent.
        QuestCreationService.create(server, player, upload.questId, json, upload.overwrite, result -> {
            if (result.success()) {
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(upload.questId);
                if (quest != null) for (class_3222 onlinePlayer : server.method_3760().method_14571()) {
                    QuestNetworking.syncQuestDefinitionToClient(onlinePlayer, quest, true);
                }
            }
            sendResult(player, result);
        });
    }

    public static void open(class_3222 player) {
        if (player == null || !player.method_5687(2)) return;
        // Takes every id in the structure registry, sorted by string form so the client's order is
        // stable. The list is capped at MAX_STRUCTURE_IDS, which the client also checks.
        List<class_2960> structureIds = player.method_51469().method_30349()
                .method_30530(class_7924.field_41246).method_10235().stream()
                .sorted(Comparator.comparing(class_2960::toString))
                .limit(MAX_STRUCTURE_IDS).toList();
        class_2540 payload = PacketByteBufs.create();
        payload.method_10804(structureIds.size());
        for (class_2960 structureId : structureIds) payload.method_10812(structureId);
        ServerPlayNetworking.send(player, new QuestPacketPayload(OPEN_PAYLOAD, payload));
    }

    private static void sendResult(class_3222 player, QuestCreationService.Result result) {
        // Nothing is sent for a null player or when method_14239 returns true.
        if (player == null || player.method_14239()) return;
        class_2540 response = PacketByteBufs.create();
        response.writeBoolean(result.success());
        response.method_10788(result.message(), 32767);
        // A null path is written as "", so the client always reads two strings.
        response.method_10788(result.path() == null ? "" : result.path().toString(), 32767);
        ServerPlayNetworking.send(player, new QuestPacketPayload(RESULT_PAYLOAD, response));
    }

    /**
     * Mutable state of one transfer. nextChunk is the only chunk index accepted next.
     */
    private static final class Upload {
        private final class_2960 questId;
        private final boolean overwrite;
        private final int totalBytes;
        private final int chunkCount;
        private final ByteArrayOutputStream buffer;
        private int nextChunk;

        private Upload(class_2960 questId, boolean overwrite, int totalBytes, int chunkCount) {
            this.questId = questId;
            this.overwrite = overwrite;
            this.totalBytes = totalBytes;
            this.chunkCount = chunkCount;
            // The initial capacity is capped at one chunk, so a large announced size is not
            // reserved up front; the buffer grows as chunks arrive.
            this.buffer = new ByteArrayOutputStream(Math.min(totalBytes, CHUNK_SIZE));
        }
    }
}
