// Stand-in for Minecraft's net.minecraft.world.gen.structure.Structure (intermediary class_3195): a structure
// type, registered by id in the worldgen/structure registry. Nothing is generated from it here.
package net.minecraft;

/**
 * Concrete and empty, unlike the game's abstract class.
 */
public class class_3195 {
}
