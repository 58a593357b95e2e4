// Stand-in for Minecraft's net.minecraft.network.packet.Packet (intermediary class_2596). T is the listener
// the packet is for; no listener exists here.
package net.minecraft;

public interface class_2596<T> {
}
