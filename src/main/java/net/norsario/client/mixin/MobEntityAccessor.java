/*
 * Exposes the mob class's method_5994, which returns a class_3414, as a public invoker other
 * client code can call.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_1308.class)
public interface MobEntityAccessor {
	@Invoker("method_5994")
	class_3414 norsario$invokeGetAmbientSound();
}
