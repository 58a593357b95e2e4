// Stand-in for Minecraft's net.minecraft.item.ItemConvertible (intermediary class_1935): what stands for an
// item.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
