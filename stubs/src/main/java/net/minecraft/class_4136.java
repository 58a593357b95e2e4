// Stand-in for Minecraft's net.minecraft.village.VillagerGossips (intermediary class_4136): gossip values
// per player and kind, summed as they are started.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_4136 {
    private final Map<UUID, Map<class_4139, Integer>> entries = new LinkedHashMap<>();

    public void method_19072(UUID target, class_4139 type, int value) {
        // Values add up with no limit, whereas the game caps each gossip kind at its own maximum.
        entries.computeIfAbsent(target, ignored -> new EnumMap<>(class_4139.class)).merge(type, value, Integer::sum);
    }

    class_2499 serialize() {
        class_2499 list = new class_2499();
        entries.forEach((target, values) -> values.forEach((type, value) -> {
            class_2487 gossip = new class_2487();
            gossip.method_25927("Target", target);
            gossip.method_10582("Type", type.name());
            gossip.method_10569("Value", value);
            list.add(gossip);
        }));
        return list;
    }

    void deserialize(class_2499 list) {
        entries.clear();
        for (int i = 0; i < list.size(); i++) {
            class_2487 gossip = list.method_10602(i);
            for (class_4139 type : class_4139.values()) {
                if (type.name().equals(gossip.method_10558("Type")) && gossip.method_25928("Target")) {
                    method_19072(gossip.method_25926("Target"), type, gossip.method_10550("Value"));
                }
            }
        }
    }
}
