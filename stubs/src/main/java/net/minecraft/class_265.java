// Stand-in for Minecraft's net.minecraft.util.shape.VoxelShape (intermediary class_265): a union of boxes in
// block coordinates.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    List<class_238> boxes() {
        return boxes;
    }

    /**
     * A shape holding a box of zero size is not empty in this stub, unlike the game, where a shape
     * with no volume counts as empty.
     */
    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public class_265 method_1096(double x, double y, double z) {
        List<class_238> moved = new ArrayList<>();
        for (class_238 box : boxes) {
            moved.add(box.method_989(x, y, z));
        }
        return new class_265(moved);
    }

    boolean isFullCube() {
        for (class_238 box : boxes) {
            if (box.field_1323 <= 0 && box.field_1322 <= 0 && box.field_1321 <= 0 && box.field_1320 >= 1 && box.field_1325 >= 1 && box.field_1324 >= 1) {
                return true;
            }
        }
        return false;
    }

    /** Whether one box covers the whole unit face on that side of the block. */
    boolean coversFace(class_2350 side) {
        for (class_238 box : boxes) {
            boolean spansX = box.field_1323 <= 0 && box.field_1320 >= 1;
            boolean spansY = box.field_1322 <= 0 && box.field_1325 >= 1;
            boolean spansZ = box.field_1321 <= 0 && box.field_1324 >= 1;
            boolean covers = switch (side) {
                case field_11033 -> spansX && spansZ && box.field_1322 <= 0;
                case field_11036 -> spansX && spansZ && box.field_1325 >= 1;
                case field_11043 -> spansX && spansY && box.field_1321 <= 0;
                case field_11035 -> spansX && spansY && box.field_1324 >= 1;
                case field_11039 -> spansY && spansZ && box.field_1323 <= 0;
                case field_11034 -> spansY && spansZ && box.field_1320 >= 1;
            };
            if (covers) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
