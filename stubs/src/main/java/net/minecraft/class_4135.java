// Stand-in for Minecraft's net.minecraft.entity.ai.goal.PrioritizedGoal (intermediary class_4135): a goal
// in a selector with its priority and whether it runs.
package net.minecraft;

public class class_4135 {
    private final int priority;
    private final class_1352 goal;
    private boolean running;

    public class_4135(int priority, class_1352 goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public boolean method_19056() {
        return running;
    }

    public int method_19057() {
        return priority;
    }

    public class_1352 method_19058() {
        return goal;
    }

    /**
     * Unlike the game, this restarts even a running goal.
     */
    void start() {
        running = true;
        goal.method_6269();
    }

    void stop() {
        running = false;
        goal.method_6270();
    }
}
