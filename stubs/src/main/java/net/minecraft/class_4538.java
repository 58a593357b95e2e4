// Stand-in for Minecraft's net.minecraft.world.WorldView (intermediary class_4538).
package net.minecraft;

public interface class_4538 extends class_1922 {
    class_5455 method_30349();
}
