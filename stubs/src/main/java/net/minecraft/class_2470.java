// Stand-in for Minecraft's net.minecraft.util.BlockRotation (intermediary class_2470).
package net.minecraft;

import java.util.List;

public enum class_2470 {
    field_11467,
    field_11463,
    field_11464,
    field_11465;

    private static final List<class_2350> CLOCKWISE = List.of(class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);

    public class_2350 method_10503(class_2350 direction) {
        if (direction.method_10166() == class_2350.class_2351.field_11052) {
            return direction;
        }
        int steps = switch (this) {
            case field_11463 -> 1;
            case field_11464 -> 2;
            case field_11465 -> 3;
            default -> 0;
        };
        return CLOCKWISE.get((CLOCKWISE.indexOf(direction) + steps) % 4);
    }
}
