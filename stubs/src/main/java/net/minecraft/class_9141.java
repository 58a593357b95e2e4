// Stand-in for Minecraft's net.minecraft.network.codec.PacketDecoder (intermediary class_9141). The decode
// method's intermediary name is not in the fact sheet; it keeps its Yarn name here.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
