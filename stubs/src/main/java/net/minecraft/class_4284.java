// Stand-in for Minecraft's net.minecraft.datafixer.DataFixTypes (intermediary class_4284): which data fixer a
// saved file goes through. The stand-in fixes no data; the mod passes null.
package net.minecraft;

public enum class_4284 {
}
