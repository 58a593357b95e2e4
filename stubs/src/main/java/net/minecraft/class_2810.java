// Stand-in for Minecraft's net.minecraft.world.StructureHolder (intermediary class_2810): what holds the
// structure starts of a chunk.
package net.minecraft;

public interface class_2810 {
    class_3449 method_12181(class_3195 structure);
}
