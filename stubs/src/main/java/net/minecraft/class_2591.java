// Stand-in for Minecraft's net.minecraft.block.entity.BlockEntityType (intermediary class_2591): makes the
// block entity of the blocks it supports.
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
    public static final class_2591<class_2595> field_11914 = register("chest", class_2595::new, class_2246.field_10034);
    public static final class_2591<class_2636> field_11889 = register("mob_spawner", class_2636::new, class_2246.field_10260);

    private final class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = Set.copyOf(blocks);
    }

    private static <T extends class_2586> class_2591<T> register(String id, class_5559<? extends T> factory, class_2248... blocks) {
        return class_2378.method_10230(class_7923.field_41181, class_2960.method_60656(id), new class_2591<T>(factory, Set.of(blocks)));
    }

    public T method_11032(class_2338 pos, class_2680 state) {
        return factory.create(pos, state);
    }

    public boolean method_20526(class_2680 state) {
        return blocks.contains(state.method_26204());
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
