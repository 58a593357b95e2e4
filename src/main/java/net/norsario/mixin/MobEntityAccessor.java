/*
 * Invoker interface that lets outside code call method_5992 on class_1308 with a class_1657 and a
 * class_1268, returning its class_1269 result. Callers cast the mob to this interface.
 */
package net.norsario.mixin;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1308;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the mob's player interaction method.
 */
@Mixin(class_1308.class)
public interface MobEntityAccessor {
    @Invoker("method_5992")
    class_1269 norsario$invokeInteractMob(class_1657 player, class_1268 hand);
}
