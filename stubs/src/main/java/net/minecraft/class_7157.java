// Stand-in for Minecraft's net.minecraft.command.CommandRegistryAccess (intermediary class_7157): what command
// arguments look registries up through; no argument here needs it.
package net.minecraft;

public interface class_7157 {
}
