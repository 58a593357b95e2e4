// Stand-in for Minecraft's net.minecraft.world.chunk.Chunk (intermediary class_2791): a 16x16 column of its
// world, whose structure starts are those of the world's list that start in it.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2791 implements class_2810 {
    private final class_3218 world;
    private final class_1923 pos;

    public class_2791(class_3218 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    class_3218 world() {
        return world;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public Map<class_3195, class_3449> method_12016() {
        // A new map each call; the game returns a view of the chunk's own starts.
        Map<class_3195, class_3449> starts = new LinkedHashMap<>();
        for (class_3449 start : world.structureStarts()) {
            if (pos.equals(start.method_34000())) {
                starts.putIfAbsent(start.method_16656(), start);
            }
        }
        return starts;
    }

    @Override
    public class_3449 method_12181(class_3195 structure) {
        return method_12016().get(structure);
    }
}
