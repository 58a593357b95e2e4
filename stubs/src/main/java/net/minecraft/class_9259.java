// Stand-in for Minecraft's net.minecraft.server.world.OptionalChunk (intermediary class_9259): a loaded chunk
// or the reason none is.
package net.minecraft;

public interface class_9259<T> {
    T method_57130(T other);

    record class_9261<T>(T value) implements class_9259<T> {
        @Override
        public T method_57130(T other) {
            return value;
        }
    }
}
