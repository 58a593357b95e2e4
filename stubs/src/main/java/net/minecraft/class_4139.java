// Stand-in for Minecraft's net.minecraft.village.VillageGossipType (intermediary class_4139): the gossip
// kinds the mod starts (MINOR_POSITIVE, TRADING).
package net.minecraft;

public enum class_4139 {
    field_18426,
    field_18428
}
