/*
 * Draws a quest indicator string above each rendered living entity when the local player
 * implements QuestPlayer. The hook returns early when any needed client object is missing, the
 * entity is too far, or there is no text; otherwise it gets the text and colour from
 * QuestIndicatorRenderer and draws it centred above the entity.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.gui.QuestIndicatorRenderer;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin<T extends class_1309, M extends class_583<T>> {

    /**
     * Runs at the end of the target method, so the indicator is drawn after the entity, using the
     * same matrices and buffers.
     */
    @Inject(
            method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL")
    )
    private void norsario$renderQuestIndicator(
            T entity,
            float entityYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null) {
            return;
        }

        class_898 dispatcher = client.method_1561();

        if (dispatcher == null) {
            return;
        }

        double distanceSquared = dispatcher.method_23168(entity);

        // 4096 is 64 squared, so entities more than 64 units away get no indicator, and no square
        // root is needed.
        if (distanceSquared > 4096.0D) {
            return;
        }

        class_327 textRenderer = client.field_1772;

        if (textRenderer == null) {
            return;
        }

        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return;
        }

        String indicator = QuestIndicatorRenderer.getIndicatorForClientPlayer(questPlayer, entity);

        // A null or empty string means this entity has no indicator, so the matrices are never
        // touched.
        if (indicator == null || indicator.isEmpty()) {
            return;
        }

        int indicatorColor = QuestIndicatorRenderer.getIndicatorColorForClientPlayer(questPlayer, entity);

        matrices.method_22903();
        matrices.method_22904(0.0D, entity.method_17682() + 0.75D, 0.0D);
        matrices.method_22907(dispatcher.method_24197());
        // The negative x and y scale keeps the text from being drawn mirrored and upside down, at
        // a small world size.
        matrices.method_22905(-0.04F, -0.04F, 0.04F);

        Matrix4f matrix = matrices.method_23760().method_23761();
        // Half the width, negated, centres the text: a width of 20 gives x = -10.
        float x = -textRenderer.method_1727(indicator) / 2.0F;

        textRenderer.method_27521(
                indicator,
                x,
                0.0F,
                indicatorColor,
                false,
                matrix,
                vertexConsumers,
                class_327.class_6415.field_33993,
                0,
                15728880
        );

        // Restores the state saved before the translate, so later rendering is not shifted.
        matrices.method_22909();
    }
}
