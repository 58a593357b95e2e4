// Stand-in for Minecraft's net.minecraft.entity.damage.DamageSources (intermediary class_8109): makes
// damage sources.
package net.minecraft;

public class class_8109 {
    public class_1282 method_48802(class_1657 attacker) {
        return new class_1282(attacker, attacker);
    }
}
