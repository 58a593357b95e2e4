// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.ResourceManagerHelper: the reload listeners of
// each resource type, run in registration order by the stand-in server's data-pack reload.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener registered : listeners) {
            if (registered.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reloader " + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    /** The registered listeners, in registration order (Fabric's implementation sorts them the same way). */
    public synchronized List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
