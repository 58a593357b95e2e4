// Stand-in for Minecraft's net.minecraft.registry.Registries (intermediary class_7923): the static registries.
// As the game's bootstrap does, the vanilla blocks, block entity types, sounds, items, entity types and
// status effects that the stand-in knows are registered before any registry is first read.
package net.minecraft;

import java.lang.invoke.MethodHandles;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = class_5455.INSTANCE.add(new class_2370<>(key("sound_event"), null));
    public static final class_2378<class_1291> field_41174 = class_5455.INSTANCE.add(new class_2370<>(class_7924.field_41208, null));
    public static final class_7922<class_2248> field_41175 = class_5455.INSTANCE.add(new class_2370<>(key("block"), "air"));
    public static final class_7922<class_1792> field_41178 = class_5455.INSTANCE.add(new class_2370<>(class_7924.field_41197, "air"));
    public static final class_7922<class_1299<?>> field_41177 = class_5455.INSTANCE.add(new class_2370<>(class_7924.field_41266, "pig"));
    public static final class_2378<class_3917<?>> field_41187 = class_5455.INSTANCE.add(new class_2370<>(key("menu"), null));
    public static final class_2378<class_2591<?>> field_41181 = class_5455.INSTANCE.add(new class_2370<>(key("block_entity_type"), null));

    private static boolean bootstrapped;

    private class_7923() {
    }

    /** Loads the classes that register the vanilla entries; run before any registry is first read. */
    static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        for (Class<?> registering : new Class<?>[] {class_2246.class, class_2591.class, class_3417.class, class_1802.class, class_1299.class, class_1294.class}) {
            try {
                MethodHandles.lookup().ensureInitialized(registering);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60656(path));
    }
}
