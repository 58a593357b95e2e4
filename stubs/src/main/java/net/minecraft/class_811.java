// Stand-in for Minecraft's net.minecraft.client.render.model.json.ModelTransformationMode (intermediary
// class_811): how an item model is placed (the one the mod uses: FIXED, as in an item frame).
package net.minecraft;

public enum class_811 {
    field_4319
}
