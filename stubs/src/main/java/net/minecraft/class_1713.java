// Stand-in for Minecraft's net.minecraft.screen.slot.SlotActionType (intermediary class_1713): the kind of a
// click on a slot; only PICKUP (a plain click) here.
package net.minecraft;

public enum class_1713 {
    field_7790
}
