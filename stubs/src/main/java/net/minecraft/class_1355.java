// Stand-in for Minecraft's net.minecraft.entity.ai.goal.GoalSelector (intermediary class_1355): a mob's
// goals by priority; each tick it stops goals that cannot go on, starts those that can when their controls
// are free (or held by a less important goal) and ticks the running ones.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_1355 {
    private final Set<class_4135> goals = new LinkedHashSet<>();
    private final Map<class_1352.class_4134, class_4135> goalsByControl = new EnumMap<>(class_1352.class_4134.class);

    public void method_6277(int priority, class_1352 goal) {
        goals.add(new class_4135(priority, goal));
    }

    public Set<class_4135> method_35115() {
        return goals;
    }

    public void method_6275() {
        for (class_4135 goal : goals) {
            if (goal.method_19056() && !goal.method_19058().method_6266()) {
                goal.stop();
            }
        }
        goalsByControl.values().removeIf(goal -> !goal.method_19056());
        for (class_4135 goal : goals) {
            if (goal.method_19056() || !canTakeControls(goal) || !goal.method_19058().method_6264()) {
                continue;
            }
            for (class_1352.class_4134 control : goal.method_19058().method_6271()) {
                class_4135 previous = goalsByControl.put(control, goal);
                if (previous != null && previous.method_19056()) {
                    previous.stop();
                }
            }
            goal.start();
        }
        for (class_4135 goal : goals) {
            if (goal.method_19056()) {
                goal.method_19058().method_6268();
            }
        }
    }

    private boolean canTakeControls(class_4135 goal) {
        for (class_1352.class_4134 control : goal.method_19058().method_6271()) {
            class_4135 holder = goalsByControl.get(control);
            // The holder yields to any goal with a smaller priority number; the game also asks
            // whether the holder can stop.
            if (holder != null && holder.method_19056() && holder.method_19057() <= goal.method_19057()) {
                return false;
            }
        }
        return true;
    }
}
