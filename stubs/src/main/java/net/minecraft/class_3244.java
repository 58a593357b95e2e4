// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayNetworkHandler (intermediary class_3244):
// a player's connection. No network: what the server sends to the player is kept in sentPackets (and handed
// to the local client, which set itself with setClientReceiver) and, when no local client takes them,
// sentPayloads (each payload as the client decodes it).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public class_3222 field_14140;
    public final List<class_2596<?>> sentPackets = new ArrayList<>();
    public final List<class_8710> sentPayloads = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        // The server argument is ignored; the game's handler keeps it.
        this.field_14140 = player;
    }

    private static volatile BiConsumer<class_3222, class_2596<?>> clientReceiver;

    public void method_14364(class_2596<?> packet) {
        sentPackets.add(packet);
        BiConsumer<class_3222, class_2596<?>> client = clientReceiver;
        if (client != null) {
            client.accept(field_14140, packet);
        }
    }

    /** Stand-in hook: the local client side sees each packet sent to a player. Null for none. */
    public static void setClientReceiver(BiConsumer<class_3222, class_2596<?>> receiver) {
        clientReceiver = receiver;
    }
}
