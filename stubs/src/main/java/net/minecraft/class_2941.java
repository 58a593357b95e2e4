// Stand-in for Minecraft's net.minecraft.entity.data.TrackedDataHandler (intermediary class_2941).
package net.minecraft;

public interface class_2941<T> {
    default T method_12714(T value) {
        return value;
    }
}
