// Stand-in for Minecraft's net.minecraft.world.poi.PointOfInterestTypes (intermediary class_7477): the keys of
// the point of interest types the mod names.
package net.minecraft;

public final class class_7477 {
    public static final class_5321<class_4158> field_39292 = class_5321.method_29179(
            class_5321.method_29180(class_2960.method_60656("point_of_interest_type")), class_2960.method_60656("meeting"));

    private class_7477() {
    }
}
