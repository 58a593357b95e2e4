// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: payload receivers on
// the server and sending to a player. No network: a payload is encoded with its registered codec and
// decoded again, as the other side would, then handed to the local client's receiver (set by the
// client side with setClientReceiver) or, with no client, kept in the player's network handler
// (class_3244.sentPayloads). receive(...) is where a payload from a client (or a test) comes in.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile BiConsumer<class_3222, class_8710> clientReceiver;

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playC2S().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for C2S");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 received = transfer(PayloadTypeRegistry.playS2C(), payload, player);
        BiConsumer<class_3222, class_8710> client = clientReceiver;
        if (client != null) {
            client.accept(player, received);
        } else {
            player.field_13987.sentPayloads.add(received);
        }
    }

    /** Stand-in hook: the local client side takes each payload sent to a player. Null for none. */
    public static void setClientReceiver(BiConsumer<class_3222, class_8710> receiver) {
        clientReceiver = receiver;
    }

    /** Stand-in entry: a payload that the given player's client sent, decoded and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        class_8710 received = transfer(PayloadTypeRegistry.playC2S(), payload, player);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(received.method_56479().id());
        if (handler == null) {
            return;
        }
        MinecraftServer server = player.method_5682();
        // The handler runs on whatever thread called receive, while Fabric API runs play payload
        // handlers on the server thread.
        handler.receive(received, new Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public class_3222 player() {
                return player;
            }

            @Override
            public PacketSender responseSender() {
                return response -> send(player, response);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static class_8710 transfer(PayloadTypeRegistry<class_9129> registry, class_8710 payload, class_3222 player) {
        class_2960 id = payload.method_56479().id();
        class_8710.class_9155<class_9129, ? extends class_8710> type = registry.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for this direction");
        }
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) type.codec();
        class_9129 buf = new class_9129(Unpooled.buffer(), player.method_5682() == null ? null : player.method_5682().method_30611());
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }
}
