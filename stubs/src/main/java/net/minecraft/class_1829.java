// Stand-in for Minecraft's net.minecraft.item.SwordItem (intermediary class_1829): a sword (no tool
// material here).
package net.minecraft;

public class class_1829 extends class_1792 {
    public class_1829(class_1792.class_1793 settings) {
        super(settings);
    }
}
