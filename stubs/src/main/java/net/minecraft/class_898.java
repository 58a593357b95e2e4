// Stand-in for Minecraft's net.minecraft.client.render.entity.EntityRenderDispatcher (intermediary class_898):
// the camera's view of entities. The camera is the client player's eyes; its rotation follows the player's.
// No models: every living entity has one plain living entity renderer, every other entity a plain entity
// renderer; render hands the entity to its renderer, as the game's does.
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    private final class_310 client;
    private final class_922<class_1309, class_583<class_1309>> livingRenderer;
    private final class_897<class_1297> entityRenderer;

    public class_898(class_310 client) {
        this.client = client;
        this.livingRenderer = new class_922<>(this, null, 0.5F) {
        };
        this.entityRenderer = new class_897<>(this) {
        };
    }

    /** getRenderer: the renderer of the entity. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        return entity instanceof class_1309
                ? (class_897<? super T>) (class_897<?>) livingRenderer
                : (class_897<? super T>) entityRenderer;
    }

    /** render: the entity's renderer renders it at its offset from the camera. */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                  class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        // Only the renderer runs here; the game also draws the shadow, fire and hitbox around it.
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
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
