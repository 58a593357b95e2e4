// Stand-in for Minecraft's net.minecraft.entity.ai.brain.Brain (intermediary class_4095): a living
// entity's memories by module type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    public void method_18875(class_4140<?> type) {
        memories.remove(type);
    }
}
