// Stand-in for Minecraft's net.minecraft.registry.Registries (intermediary class_7923): the static registries.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 = class_5455.INSTANCE.add(new class_2370<>(class_7924.field_41197, "air"));
    public static final class_7922<class_1299<?>> field_41177 = class_5455.INSTANCE.add(new class_2370<>(class_7924.field_41266, "pig"));

    private class_7923() {
    }
}
