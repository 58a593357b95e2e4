/*
 * Draws a quest indicator string above class_1309 entities whose renderer is not a class_922,
 * after method_3936 of class_897 runs. It returns early when there is no client, no QuestPlayer,
 * the entity is the client's own player, the entity is beyond 64 blocks, or the indicator is null
 * or empty. Otherwise it gets text and colour from QuestIndicatorRenderer and draws with the
 * shadowed method_3932 and field_4676.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.gui.QuestIndicatorRenderer;
import net.norsario.quest.QuestPlayer;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class EntityRendererQuestIndicatorMixin<T extends class_1297> {

    @Shadow protected class_898 field_4676;

    @Shadow public abstract class_327 method_3932();

    @Inject(method = "method_3936", at = @At("TAIL"))
    private void norsario$renderQuestIndicator(T entity, float yaw, float tickDelta, class_4587 matrices,
                                                        class_4597 vertexConsumers, int light, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        // instanceof is false for a null player too, so this also covers no player being present.
        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return;
        }
        // The cast to Object lets the compiler accept an instanceof test against class_922, which
        // this mixin class is not declared to extend; the test runs on the target renderer at
        // runtime.
        if (!(entity instanceof class_1309 living) || (Object) this instanceof class_922) {
            // Living entity renderers draw the indicator themselves (LivingEntityRendererMixin).
            return;
        }
        if (entity == client.field_1724) {
            return;
        }
        // The value is compared with 4096, the square of 64, so the bound is on squared distance.
        if (this.field_4676 == null || this.field_4676.method_23168(entity) > 64.0 * 64.0) {
            // Skip entities farther than 64 blocks away.
            return;
        }

        String indicator = QuestIndicatorRenderer.getIndicatorForClientPlayer(questPlayer, living);
        if (indicator == null || indicator.isEmpty()) {
            return;
        }
        int color = QuestIndicatorRenderer.getIndicatorColorForClientPlayer(questPlayer, living);

        class_327 textRenderer = this.method_3932();
        matrices.method_22903();
        matrices.method_22904(0.0D, living.method_17682() + 0.75D, 0.0D);
        matrices.method_22907(this.field_4676.method_24197());
        matrices.method_22905(0.04F, -0.04F, 0.04F);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // Shifting left by half of method_1727's result centres the string on the entity; a result
        // of 20 gives x = -10.
        float x = -textRenderer.method_1727(indicator) / 2.0F;
        textRenderer.method_27521(indicator, x, 0.0F, color, false, matrix,
                vertexConsumers, class_327.class_6415.field_33994, 0, 15728880);
        matrices.method_22909();
    }
}
