// Stand-in for Minecraft's net.minecraft.world.poi.PointOfInterestStorage (intermediary class_4153): the points
// of interest of a world in a plain list (a test or the host adds them).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class class_4153 {
    private final List<Point> points = new ArrayList<>();

    private record Point(class_2338 pos, class_6880<class_4158> type) {
    }

    public void method_19115(class_2338 pos, class_6880<class_4158> type) {
        points.add(new Point(pos.method_10062(), type));
    }

    /** The nearest point of a matching type within radius blocks of pos. */
    public Optional<class_2338> method_20006(Predicate<class_6880<class_4158>> typePredicate, class_2338 pos, int radius,
            class_4155 occupationStatus) {
        // occupationStatus is ignored here; the game filters points by it.
        class_2338 nearest = null;
        double nearestDistance = (double) radius * radius;
        for (Point point : points) {
            double distance = point.pos().method_10262(pos);
            if (distance <= nearestDistance && typePredicate.test(point.type())) {
                nearest = point.pos();
                nearestDistance = distance;
            }
        }
        return Optional.ofNullable(nearest);
    }

    public enum class_4155 {
        field_18489
    }
}
