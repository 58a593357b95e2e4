// Stand-in for Minecraft's net.minecraft.entity.data.TrackedData (intermediary class_2940).
package net.minecraft;

public record class_2940<T>(int id, class_2941<T> handler) {
    public int method_12713() {
        return id;
    }
}
