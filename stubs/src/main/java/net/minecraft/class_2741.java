// Stand-in for Minecraft's net.minecraft.state.property.Properties (intermediary class_2741).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2741 {
    public static final class_2753 field_12481 = new class_2753("facing", horizontal());
    public static final class_2754<class_2756> field_12533 = new class_2754<>("half", class_2756.class, List.of(class_2756.values()));

    private class_2741() {
    }

    private static List<class_2350> horizontal() {
        List<class_2350> directions = new ArrayList<>();
        class_2350.class_2353.field_11062.forEach(directions::add);
        return directions;
    }
}
