// Stand-in for Minecraft's net.minecraft.entity.ai.control.LookControl (intermediary class_1333): turns the
// mob's head (and yaw/pitch) to face an entity at once.
package net.minecraft;

public class class_1333 {
    private final class_1308 entity;

    public class_1333(class_1308 entity) {
        this.entity = entity;
    }

    /**
     * Both turn limits are ignored; the game caps each tick's turn by them.
     */
    public void method_6226(class_1297 target, float maxYawChange, float maxPitchChange) {
        double dx = target.method_23317() - entity.method_23317();
        double dy = target.method_23320() - entity.method_23320();
        double dz = target.method_23321() - entity.method_23321();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        entity.method_5847(yaw);
        entity.method_36456(yaw);
        entity.method_36457(pitch);
    }
}
