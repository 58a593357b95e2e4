// Stand-in for Minecraft's net.minecraft.network.packet.CustomPayload (intermediary class_8710): a payload of
// a mod's channel, known by its id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    record class_9154<T extends class_8710>(class_2960 id) {
    }

    record class_9155<B, T extends class_8710>(class_9154<T> id, class_9139<B, T> codec) {
    }
}
