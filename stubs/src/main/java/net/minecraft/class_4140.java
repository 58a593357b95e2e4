// Stand-in for Minecraft's net.minecraft.entity.ai.brain.MemoryModuleType (intermediary class_4140): the
// villager memories the mod makes an escorted villager forget (HOME, JOB_SITE, MEETING_POINT,
// POTENTIAL_JOB_SITE; their values are GlobalPos in the game).
package net.minecraft;

public class class_4140<U> {
    public static final class_4140<?> field_18438 = new class_4140<>("home");
    public static final class_4140<?> field_18439 = new class_4140<>("job_site");
    public static final class_4140<?> field_18440 = new class_4140<>("meeting_point");
    public static final class_4140<?> field_25160 = new class_4140<>("potential_job_site");

    private final String id;

    private class_4140(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
