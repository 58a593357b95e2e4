// Stand-in for Minecraft's net.minecraft.entity.attribute.EntityAttributes (intermediary class_5134): the
// attributes the mod reads, as registry entries.
package net.minecraft;

public final class class_5134 {
    private static final class_5321<class_2378<class_1320>> ATTRIBUTE_KEY = class_5321.method_29180(class_2960.method_60656("attribute"));

    public static final class_6880<class_1320> field_23716 = register("generic.max_health", 20.0);
    public static final class_6880<class_1320> field_23721 = register("generic.attack_damage", 2.0);

    private class_5134() {
    }

    private static class_6880<class_1320> register(String id, double fallback) {
        return new class_6880.class_6883<>(class_5321.method_29179(ATTRIBUTE_KEY, class_2960.method_60656(id)),
                new class_1320("attribute.name." + id, fallback));
    }
}
