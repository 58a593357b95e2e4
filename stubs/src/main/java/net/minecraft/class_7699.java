// Stand-in for Minecraft's net.minecraft.resource.featuretoggle.FeatureSet (intermediary class_7699): no
// feature toggles here.
package net.minecraft;

public final class class_7699 {
    class_7699() {
    }
}
