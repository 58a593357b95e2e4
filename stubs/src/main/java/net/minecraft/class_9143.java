// Stand-in for Minecraft's net.minecraft.network.codec.ValueFirstEncoder (intermediary class_9143). The encode
// method's intermediary name is not in the fact sheet; it keeps its Yarn name here.
package net.minecraft;

@FunctionalInterface
public interface class_9143<O, T> {
    void encode(T value, O buf);
}
