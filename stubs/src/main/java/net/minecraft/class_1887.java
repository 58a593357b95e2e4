// Stand-in for Minecraft's net.minecraft.enchantment.Enchantment (intermediary class_1887): data-driven,
// known only by its registry entry here.
package net.minecraft;

public record class_1887(class_2561 description) {
}
