// Stand-in for Minecraft's net.minecraft.entity.SpawnReason (intermediary class_3730): the reason the mod
// gives when it spawns its quest mobs (EVENT).
package net.minecraft;

public enum class_3730 {
    field_16467
}
