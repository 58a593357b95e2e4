// Stand-in for Minecraft's net.minecraft.entity.effect.StatusEffects (intermediary class_1294): the
// vanilla effects that the mod's quest board contracts give, registered in the status effect registry.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5904 = register("speed");
    public static final class_6880<class_1291> field_5910 = register("strength");
    public static final class_6880<class_1291> field_5907 = register("resistance");
    public static final class_6880<class_1291> field_5918 = register("fire_resistance");

    private class_1294() {
    }

    private static class_6880<class_1291> register(String id) {
        class_2960 key = class_2960.method_60656(id);
        class_2378.method_10230(class_7923.field_41174, key, new class_1291());
        return class_7923.field_41174.method_55841(key).orElseThrow();
    }
}
