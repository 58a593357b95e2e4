/*
 * Invoker interface that lets outside code call the no-argument method_21724 on class_1646 by
 * casting the villager to this interface.
 */
package net.norsario.mixin;

import net.minecraft.class_1646;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the villager's demand bonus update.
 */
@Mixin(class_1646.class)
public interface VillagerEntityAccessor {
    @Invoker("method_21724")
    void norsario$updateDemandBonus();
}
