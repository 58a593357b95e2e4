/*
 * Client side of the quest creator protocol. register installs the handlers for the open and
 * result packets. Each handler decodes its buffer in the receiver callback and defers the screen
 * or chat work to client.execute. save splits a JSON string into one start packet and numbered
 * chunk packets, which the server reassembles in QuestCreatorNetworking.
 */
package net.norsario.client.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.client.gui.QuestCreatorScreen;
import net.norsario.network.QuestCreatorNetworking;
import net.norsario.network.QuestPacketPayload;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientQuestCreatorNetworking {
    private ClientQuestCreatorNetworking() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(QuestCreatorNetworking.OPEN_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_310 client = context.client();
            class_2540 buf = payload.buf();
            // The count is checked against MAX_STRUCTURE_IDS before any list is allocated. A
            // negative or too-large value throws, which ends handling of this packet.
            int structureCount = buf.method_10816();
            if (structureCount < 0 || structureCount > QuestCreatorNetworking.MAX_STRUCTURE_IDS) {
                throw new IllegalArgumentException("Nombre de structures invalide : " + structureCount);
            }
            List<class_2960> structureIds = new ArrayList<>(structureCount);
            for (int index = 0; index < structureCount; index++) structureIds.add(buf.method_10810());
            // Takes an immutable copy before handing the list to the client thread.
            List<class_2960> immutableStructureIds = List.copyOf(structureIds);
            // The screen that is open when the task runs becomes the creator's parent.
            client.execute(() -> client.method_1507(new QuestCreatorScreen(client.field_1755, immutableStructureIds)));
        });

        ClientPlayNetworking.registerGlobalReceiver(QuestCreatorNetworking.RESULT_PAYLOAD, (QuestPacketPayload payload, ClientPlayNetworking.Context context) -> {
            class_310 client = context.client();
            class_2540 buf = payload.buf();
            boolean success = buf.readBoolean();
            // Both strings use the same 32767 limit the server writes with. The path arrives as ""
            // when the server had no path.
            String message = buf.method_10800(32767);
            String path = buf.method_10800(32767);
            client.execute(() -> showResult(client, success, message, path));
        });
    }

    /**
     * Precondition: the JSON must encode to between 1 and 1,000,000 UTF-8 bytes, otherwise save
     * throws before sending anything. Accented characters take more than one byte each.
     */
    public static void save(class_2960 questId, String json, boolean overwrite) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > QuestCreatorNetworking.MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("Le JSON encodé doit faire entre 1 octet et 1 Mo.");
        }
        // Ceiling division. For example, 65,000 bytes with 30,000-byte chunks gives (65,000 +
        // 29,999) / 30,000 = 3 chunks, of 30,000, 30,000 and 5,000 bytes.
        int chunkCount = (bytes.length + QuestCreatorNetworking.CHUNK_SIZE - 1) / QuestCreatorNetworking.CHUNK_SIZE;
        class_2540 start = PacketByteBufs.create();
        start.method_10812(questId);
        start.writeBoolean(overwrite);
        start.method_10804(bytes.length);
        start.method_10804(chunkCount);
        // The start packet must go out first. The server drops chunks when no upload is open for
        // the player, and it refuses a chunk count that differs from its own ceiling computation.
        ClientPlayNetworking.send(new QuestPacketPayload(QuestCreatorNetworking.SAVE_START_PAYLOAD, start));

        for (int index = 0; index < chunkCount; index++) {
            int from = index * QuestCreatorNetworking.CHUNK_SIZE;
            int to = Math.min(bytes.length, from + QuestCreatorNetworking.CHUNK_SIZE);
            class_2540 chunk = PacketByteBufs.create();
            // Each chunk carries its index, because the server accepts chunks only in strict order
            // starting from 0.
            chunk.method_10804(index);
            chunk.method_10813(Arrays.copyOfRange(bytes, from, to));
            ClientPlayNetworking.send(new QuestPacketPayload(QuestCreatorNetworking.SAVE_CHUNK_PAYLOAD, chunk));
        }
    }

    private static void showResult(class_310 client, boolean success, String message, String path) {
        // The result is forwarded only if the creator screen is still open. The chat line is added
        // whenever a HUD exists.
        if (client.field_1755 instanceof QuestCreatorScreen creator) {
            creator.handleServerResult(success, message, path);
        }
        if (client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(class_2561.method_43470((success ? "[Quêtes] " : "[Quêtes - erreur] ") + message));
        }
    }
}
