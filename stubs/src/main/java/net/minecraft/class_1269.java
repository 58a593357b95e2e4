// Stand-in for Minecraft's net.minecraft.util.ActionResult (intermediary class_1269): SUCCESS, CONSUME, PASS
// and FAIL.
package net.minecraft;

public enum class_1269 {
    field_5812,
    field_21466,
    field_5811,
    field_5814;

    public boolean method_23665() {
        return this == field_5812 || this == field_21466;
    }
}
