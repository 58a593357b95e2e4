// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: sends payloads to the other
// side of one connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(class_8710 payload);
}
