/*
 * Scales the field of view returned by the hooked renderer method so the camera zooms in while a
 * QuestDialogueScreen is open and eases back out after it closes. The zoom factor is a static
 * field kept between calls, so each call moves it one step toward the current target instead of
 * jumping.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.gui.QuestDialogueScreen;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {
	/**
	 * FOV multiplier held during dialogue; 0.5 halves the returned field of view.
	 */
	@Unique private static final double MEBAHEL_DIALOGUE_TARGET_ZOOM = 0.5;
	@Unique private static final double MEBAHEL_DIALOGUE_ZOOM_IN_SPEED = 0.20;
	/**
	 * A larger fraction than the zoom-in speed, so the view widens back faster than it narrowed.
	 */
	@Unique private static final double MEBAHEL_DIALOGUE_ZOOM_OUT_SPEED = 0.35;
	@Unique private static double norsario$currentDialogueZoom = 1.0;

	@Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
	private void norsario$zoomQuestDialogue(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Double> cir) {
		class_310 client = class_310.method_1551();
		boolean inDialogue = client != null && client.field_1755 instanceof QuestDialogueScreen;
		double targetZoom = inDialogue ? MEBAHEL_DIALOGUE_TARGET_ZOOM : 1.0;
		double speed = inDialogue ? MEBAHEL_DIALOGUE_ZOOM_IN_SPEED : MEBAHEL_DIALOGUE_ZOOM_OUT_SPEED;
		// Ease the FOV multiplier towards the target and snap once close enough
		norsario$currentDialogueZoom = class_3532.method_16436(speed, norsario$currentDialogueZoom, targetZoom);
		// Easing only approaches the target: starting at 1.0 with speed 0.2 toward 0.5 the factor
		// goes 0.9, 0.82, 0.756 and so on, so the snap lets it land exactly on 1.0 again after the
		// dialogue.
		if (Math.abs(norsario$currentDialogueZoom - targetZoom) < 0.001) {
			norsario$currentDialogueZoom = targetZoom;
		}

		// Once the factor is back at exactly 1.0 the original return value is left untouched.
		if (norsario$currentDialogueZoom != 1.0) {
			cir.setReturnValue(cir.getReturnValueD() * norsario$currentDialogueZoom);
		}
	}
}
