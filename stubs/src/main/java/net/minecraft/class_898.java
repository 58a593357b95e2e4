// Stand-in for Minecraft's net.minecraft.client.render.entity.EntityRenderDispatcher (intermediary class_898):
// the camera's view of entities. The camera is the client player's eyes; its rotation follows the player's.
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    private final class_310 client;

    public class_898(class_310 client) {
        this.client = client;
    }

    class_327 textRenderer() {
        return client.field_1772;
    }

    public double method_23168(class_1297 entity) {
        class_746 player = client.field_1724;
        if (player == null) {
            return 0.0;
        }
        double dx = entity.method_23317() - player.method_23317();
        double dy = entity.method_23318() - player.method_23320();
        double dz = entity.method_23321() - player.method_23321();
        return dx * dx + dy * dy + dz * dz;
    }

    public Quaternionf method_24197() {
        class_746 player = client.field_1724;
        if (player == null) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-player.method_36454()), (float) Math.toRadians(player.method_36455()), 0.0F);
    }
}
