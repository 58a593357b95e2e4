// Stand-in for Minecraft's net.minecraft.world.StructurePresence (intermediary class_6833).
package net.minecraft;

public enum class_6833 {
    field_36239,
    field_36240
}
