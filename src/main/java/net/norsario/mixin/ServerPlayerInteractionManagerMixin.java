/*
 * Wraps method_14266 on class_3225 with a head injection and a return injection that share three
 * unique fields. The head injection records the position, plus the block state and block entity
 * found there before the call. The return injection sends that snapshot to
 * QuestEvents.handleBlockBroken only when the method returned true for the same position, then
 * clears the fields.
 */
package net.norsario.mixin;

import net.norsario.quest.QuestEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the block before a player breaks it and reports successful breaks to quest handling.
 */
@Mixin(class_3225.class)
public abstract class ServerPlayerInteractionManagerMixin {
    @Shadow protected class_3222 field_14008;
    @Unique
    private class_2338 norsario$breakingPos;
    @Unique
    private class_2680 norsario$breakingState;
    @Unique
    private class_2586 norsario$breakingBlockEntity;

    @Inject(method = "method_14266", at = @At("HEAD"))
    private void norsario$captureBlockBeforeBreak(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // These values are captured at HEAD because the return hook runs only after method_14266
        // has done its work, when these reads could give different results.
        this.norsario$breakingPos = pos.method_10062();
        this.norsario$breakingState = this.field_14008.method_51469().method_8320(pos);
        this.norsario$breakingBlockEntity = this.field_14008.method_51469().method_8321(pos);
    }

    @Inject(method = "method_14266", at = @At("RETURN"))
    private void norsario$handleSuccessfulBlockBreak(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the primitive boolean result. The position check skips a snapshot
        // that does not match this call's pos.
        if (cir.getReturnValueZ()
                && this.norsario$breakingPos != null
                && this.norsario$breakingPos.equals(pos)) {
            QuestEvents.handleBlockBroken(
                    this.field_14008,
                    this.norsario$breakingPos,
                    this.norsario$breakingState,
                    this.norsario$breakingBlockEntity
            );
        }

        // The fields are cleared on every return, successful or not, so a stale snapshot is never
        // reported by a later call.
        this.norsario$breakingPos = null;
        this.norsario$breakingState = null;
        this.norsario$breakingBlockEntity = null;
    }
}
