// Stand-in for Minecraft's net.minecraft.registry.RegistryKeys (intermediary class_7924).
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(class_2960.method_60656("item"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29180(class_2960.method_60656("enchantment"));
    /**
     * This key's value type is Object in this stub, unlike Minecraft, where it is the instrument
     * type.
     */
    public static final class_5321<class_2378<Object>> field_41275 = class_5321.method_29180(class_2960.method_60656("instrument"));
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.method_29180(class_2960.method_60656("entity_type"));
    public static final class_5321<class_2378<class_1291>> field_41208 = class_5321.method_29180(class_2960.method_60656("mob_effect"));
    public static final class_5321<class_2378<class_3195>> field_41246 = class_5321.method_29180(class_2960.method_60656("worldgen/structure"));

    private class_7924() {
    }
}
