// Stand-in for Minecraft's net.minecraft.world.poi.PointOfInterestType (intermediary class_4158): a kind of
// point of interest, known by its registry key.
package net.minecraft;

public final class class_4158 {
}
