// Stand-in for Minecraft's net.minecraft.client.render.entity.LivingEntityRenderer (intermediary class_922):
// renders a living entity with its model. Nothing is drawn; its render (method_4054, which the entity
// renderer's render leads to for a living entity) ends with the entity renderer's render, as the game's does.
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
    protected M field_4737;

    protected class_922(class_898 dispatcher, M model, float shadowRadius) {
        super(dispatcher);
        this.field_4737 = model;
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    public void method_4054(T livingEntity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Only the base render runs here; the game draws the model and its features before it.
        super.method_3936(livingEntity, yaw, tickDelta, matrices, vertexConsumers, light);
    }
}
