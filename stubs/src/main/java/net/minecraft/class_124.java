// Stand-in for Minecraft's net.minecraft.util.Formatting (intermediary class_124): the colours src/ uses.
package net.minecraft;

public enum class_124 {
    field_1075,
    field_1067,
    field_1061
}
