// Stand-in for Minecraft's net.minecraft.world.biome.Biome (intermediary class_1959): only its identity
// (the registry key of the entry a world answers) matters here.
package net.minecraft;

public final class class_1959 {
}
