// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: payload
// receivers on the client and sending to the server. No network: send(...) hands the payload to the
// connection of the client's network handler (class_634), which gives it to ServerPlayNetworking.receive
// for the local player (encoded and decoded there with the C2S codec). Payloads from the server come in
// through receive(...), already decoded with the S2C codec, and run on the client's executor.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for S2C");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        class_634 handler = client == null ? null : client.method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        if (PayloadTypeRegistry.playC2S().get(payload.method_56479().id()) == null) {
            throw new IllegalArgumentException("Payload " + payload.method_56479().id() + " is not registered for C2S");
        }
        handler.sendPayload(payload);
    }

    /**
     * Stand-in entry: a payload from the server for the local client, handed to its receiver on the client's
     * executor. Returns false when no receiver is registered for its id (the payload is dropped, as Fabric does).
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().id());
        class_310 client = class_310.method_1551();
        if (handler == null || client == null) {
            return false;
        }
        class_746 player = client.field_1724;
        Context context = new Context() {
            @Override
            public class_310 client() {
                return client;
            }

            @Override
            public class_746 player() {
                return player;
            }

            @Override
            public PacketSender responseSender() {
                return ClientPlayNetworking::send;
            }
        };
        client.execute(() -> handler.receive(payload, context));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}
