// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry: keeps the
// renderer factory of each block entity type (nothing is rendered here).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

public final class BlockEntityRendererRegistry {
    private static final Map<class_2591<?>, class_5614<?>> FACTORIES = new LinkedHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <E extends class_2586> void register(class_2591<E> blockEntityType, class_5614<? super E> blockEntityRendererFactory) {
        FACTORIES.put(blockEntityType, blockEntityRendererFactory);
    }

    /** Stand-in look-up: the factory registered for the type, or null. */
    public static class_5614<?> get(class_2591<?> blockEntityType) {
        return FACTORIES.get(blockEntityType);
    }
}
