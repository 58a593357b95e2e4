// Stand-in for Minecraft's net.minecraft.entity.ai.pathing.EntityNavigation (intermediary class_1408): no
// path finding; the mob walks straight towards its destination (or the entity it follows) each tick, at a
// quarter block per tick times the speed, through whatever lies in the way.
package net.minecraft;

public class class_1408 {
    private static final double BLOCKS_PER_TICK = 0.25;
    private final class_1308 entity;
    private class_1297 targetEntity;
    private class_243 target;
    private double speed;

    /**
     * The world argument is ignored.
     */
    public class_1408(class_1308 entity, class_1937 world) {
        this.entity = entity;
    }

    /**
     * Always answers true, unlike the game, which answers false when no path is found.
     */
    public boolean method_6337(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.target = new class_243(x, y, z);
        this.speed = speed;
        return true;
    }

    /**
     * Answers true for any entity given, where the game answers false when it finds no path.
     */
    public boolean method_6335(class_1297 entity, double speed) {
        if (entity == null) {
            return false;
        }
        this.targetEntity = entity;
        this.target = entity.method_19538();
        this.speed = speed;
        return true;
    }

    public void method_6340() {
        this.targetEntity = null;
        this.target = null;
    }

    public boolean method_6357() {
        return target == null;
    }

    public void method_6360() {
        if (target == null) {
            return;
        }
        if (targetEntity != null) {
            if (targetEntity.method_31481()) {
                method_6340();
                return;
            }
            target = targetEntity.method_19538();
        }
        double dx = target.field_1352 - entity.method_23317();
        double dy = target.field_1351 - entity.method_23318();
        double dz = target.field_1350 - entity.method_23321();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = BLOCKS_PER_TICK * speed;
        if (distance <= Math.max(step, targetEntity != null ? 1.0 : 0.0)) {
            if (targetEntity == null) {
                entity.method_5814(target.field_1352, target.field_1351, target.field_1350);
            }
            method_6340();
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        entity.method_36456(yaw);
        entity.method_5636(yaw);
        entity.method_5814(entity.method_23317() + dx / distance * step, entity.method_23318() + dy / distance * step,
                entity.method_23321() + dz / distance * step);
    }
}
