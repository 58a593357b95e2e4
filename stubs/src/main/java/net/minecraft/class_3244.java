// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayNetworkHandler (intermediary class_3244):
// a player's connection. No network: what the server sends to the player is kept in sentPackets and,
// when no local client takes them, sentPayloads (each payload as the client decodes it).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public final class_3222 field_14140;
    public final List<class_2596<?>> sentPackets = new ArrayList<>();
    public final List<class_8710> sentPayloads = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.field_14140 = player;
    }

    public void method_14364(class_2596<?> packet) {
        sentPackets.add(packet);
    }
}
