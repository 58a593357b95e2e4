// Stand-in for Minecraft's net.minecraft.client.render.entity.EntityRenderer (intermediary class_897): renders
// one kind of entity. Nothing is drawn; render (method_3936) is where mods hook in.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected class_898 field_4676;
    private final class_327 textRenderer;

    protected class_897(class_898 dispatcher) {
        this.field_4676 = dispatcher;
        this.textRenderer = dispatcher.textRenderer();
    }

    /**
     * Empty here; the game's base render also draws the name label when one shows.
     */
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    public class_327 method_3932() {
        return textRenderer;
    }
}
