// Stand-in for Minecraft's net.minecraft.entity.effect.StatusEffect (intermediary class_1291): an effect
// type, known by its registry entry.
package net.minecraft;

public class class_1291 {
    protected class_1291() {
    }
}
