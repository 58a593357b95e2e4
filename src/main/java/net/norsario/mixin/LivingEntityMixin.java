/*
 * Mixin on class_1309 that hooks the head of method_18395 and may override its boolean result, but
 * only for instances that are also class_1308. Three checks run in order. An active QuestCompanion
 * that is a QuestEscortCompanion not under escort combat control is refused. An escort under
 * combat control is refused unless norsario$canEscortTarget accepts the target's method_5667
 * value. An ambush-spawned QuestThreatTarget is allowed when the target's method_5864 equals
 * class_1299.field_6077. In every other case the original method decides.
 */
package net.norsario.mixin;

import net.norsario.quest.QuestCompanion;
import net.norsario.quest.QuestEscortCompanion;
import net.norsario.quest.QuestThreatTarget;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts targeting for quest companions, escorted mobs and ambush mobs, letting ambush mobs target villagers.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityMixin extends class_1297 {
    /**
     * Java requires this constructor because the mixin extends class_1297; Mixin does not merge it
     * into the target class.
     */
    protected LivingEntityMixin(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Inject(method = "method_18395(Lnet/minecraft/class_1309;)Z", at = @At("HEAD"), cancellable = true)
    private void norsario$canTargetVillagerWhenAmbushSpawned(class_1309 target,
                                                                     CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof class_1308 mob)) {
            return;
        }

        // This check must come before the next one, since both test QuestEscortCompanion. A
        // companion outside escort control is refused whatever the target is.
        if (mob instanceof QuestEscortCompanion escortCompanion
                && mob instanceof QuestCompanion companion
                && companion.norsario$isCompanion()
                && !escortCompanion.norsario$isEscortCombatControlled()) {
            cir.setReturnValue(false);
            return;
        }

        if (mob instanceof QuestEscortCompanion escortCompanion
                && escortCompanion.norsario$isEscortCombatControlled()
                && !escortCompanion.norsario$canEscortTarget(target == null ? null : target.method_5667())) {
            cir.setReturnValue(false);
            return;
        }

        if (!(mob instanceof QuestThreatTarget threatTarget)) {
            return;
        }

        // setReturnValue cancels the original method. When this condition fails, nothing is set
        // and the original logic runs.
        if (threatTarget.norsario$isAmbushSpawned()
                && target != null
                && target.method_5864() == class_1299.field_6077) {
            cir.setReturnValue(true);
        }
    }
}
