// Stand-in for Minecraft's net.minecraft.world.GameMode (intermediary class_1934): a player's game mode.
package net.minecraft;

public enum class_1934 {
    field_9215,
    field_9220,
    field_9216,
    field_9219
}
