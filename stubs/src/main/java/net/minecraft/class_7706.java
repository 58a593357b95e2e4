// Stand-in for Minecraft's net.minecraft.item.ItemGroups (intermediary class_7706): the keys of the vanilla
// creative tabs that the mod adds to.
package net.minecraft;

public final class class_7706 {
    public static final class_5321<class_1761> field_40197 = class_5321.method_29179(
            class_5321.method_29180(class_2960.method_60656("item_group")), class_2960.method_60656("functional_blocks"));

    private class_7706() {
    }
}
