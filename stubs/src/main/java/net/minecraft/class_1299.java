// Stand-in for Minecraft's net.minecraft.entity.EntityType (intermediary class_1299): creates entities.
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1646> field_6077 = register("villager", class_1646::new);

    private final class_4049<T> factory;

    public class_1299(class_4049<T> factory) {
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory) {
        return new class_1299<>(factory);
    }

    public T method_5883(class_1937 world) {
        return factory.create(this, world);
    }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
