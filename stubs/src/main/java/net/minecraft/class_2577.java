// Stand-in for Minecraft's net.minecraft.block.CarpetBlock (intermediary class_2577).
package net.minecraft;

public class class_2577 extends class_2248 {
    public class_2577(class_4970.class_2251 settings) {
        super(settings);
    }
}
