// Stand-in for Minecraft's net.minecraft.util.math.Direction (intermediary class_2350): the six directions
// with their axis and unit offset.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033(class_2350.class_2351.field_11052, 0, -1, 0),
    field_11036(class_2350.class_2351.field_11052, 0, 1, 0),
    field_11043(class_2350.class_2351.field_11051, 0, 0, -1),
    field_11035(class_2350.class_2351.field_11051, 0, 0, 1),
    field_11039(class_2350.class_2351.field_11048, -1, 0, 0),
    field_11034(class_2350.class_2351.field_11048, 1, 0, 0);

    private final class_2351 axis;
    final int offsetX;
    final int offsetY;
    final int offsetZ;

    class_2350(class_2351 axis, int offsetX, int offsetY, int offsetZ) {
        this.axis = axis;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public class_2351 method_10166() {
        return axis;
    }

    /** The direction closest to the vector (x, y, z). */
    public static class_2350 method_10147(float x, float y, float z) {
        class_2350 best = field_11043;
        float bestDot = Float.MIN_VALUE;
        for (class_2350 direction : values()) {
            float dot = x * direction.offsetX + y * direction.offsetY + z * direction.offsetZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051;

        public boolean method_10179() {
            return this != field_11052;
        }
    }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039),
        field_11064(field_11036, field_11033);

        private final List<class_2350> directions;

        class_2353(class_2350... directions) {
            this.directions = List.of(directions);
        }

        @Override
        public Iterator<class_2350> iterator() {
            return directions.iterator();
        }
    }
}
