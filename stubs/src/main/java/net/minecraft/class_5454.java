// Stand-in for Minecraft's net.minecraft.world.TeleportTarget (intermediary class_5454): where an entity
// teleports to, and what runs after it changed dimension.
package net.minecraft;

public record class_5454(class_3218 world, class_243 pos, class_243 velocity, float yaw, float pitch,
        boolean missingRespawnBlock, class_9823 postDimensionTransition) {
    public static final class_9823 field_52245 = entity -> {
    };

    public class_5454(class_3218 world, class_243 pos, class_243 velocity, float yaw, float pitch, class_9823 postDimensionTransition) {
        this(world, pos, velocity, yaw, pitch, false, postDimensionTransition);
    }

    @FunctionalInterface
    public interface class_9823 {
        void onTransition(class_1297 entity);
    }
}
