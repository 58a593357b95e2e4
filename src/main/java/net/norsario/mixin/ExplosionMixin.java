/*
 * Mixin on class_1927 that calls QuestEvents.handleTntExplosion at the head of method_8350. It
 * passes the world, the instance itself, the shadowed class_1297 field and three shadowed double
 * fields.
 */
package net.norsario.mixin;

import net.norsario.quest.QuestEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1927;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes explosions to the quest TNT explosion handling.
 */
@Mixin(class_1927.class)
public abstract class ExplosionMixin {
    @Shadow @Final private class_1937 field_9187;
    @Shadow @Final private class_1297 field_9185;
    @Shadow @Final private double field_9195;
    @Shadow @Final private double field_9192;
    @Shadow @Final private double field_9189;

    /**
     * The HEAD injection gives the handler the shadowed values before any code in method_8350
     * runs. It does not cancel, so the original body still runs afterwards.
     */
    @Inject(method = "method_8350", at = @At("HEAD"))
    private void norsario$countQuestTntExplosion(boolean particles, CallbackInfo ci) {
        QuestEvents.handleTntExplosion(field_9187, (class_1927) (Object) this, field_9185, field_9195, field_9192,
                field_9189);
    }
}
