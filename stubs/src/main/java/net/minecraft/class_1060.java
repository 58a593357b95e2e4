// Stand-in for Minecraft's net.minecraft.client.texture.TextureManager (intermediary class_1060): one texture
// object per id, created when first asked for (no image is loaded).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> new class_1044());
    }
}
