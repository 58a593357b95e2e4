/*
 * Before a living entity renders, overrides the rotation of the villager that the open
 * QuestDialogueScreen belongs to, so it faces the player and bobs as if talking. Until the
 * dialogue is fully visible the talking motion plays in full; after that, the screen's settle
 * progress blends the pose toward a still gaze at the player. Every other entity, or any frame
 * without a player or dialogue screen, renders unchanged. The final angles go through four setters
 * and are also written straight into four fields.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.gui.QuestDialogueScreen;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererDialogueMixin<T extends class_1309, M extends class_583<T>> {
	@Inject(method = "method_4054", at = @At("HEAD"))
	private void norsario$animateQuestDialogueVillagerHead(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) {
			return;
		}

		if (!(client.field_1755 instanceof QuestDialogueScreen dialogueScreen)) {
			return;
		}

		if (!dialogueScreen.norsario$isDialogueVillager(entity.method_5667())) {
			return;
		}

		// Offsets point from the entity toward the player, with the vertical one taken at eye
		// height.
		double dx = client.field_1724.method_23317() - entity.method_23317();
		double dz = client.field_1724.method_23321() - entity.method_23321();
		double eyeDeltaY = client.field_1724.method_23320() - entity.method_23320();
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

		// atan2(dz, dx) is the heading toward the player from the +x axis; subtracting 90 shifts
		// it to entity yaw, e.g. a player due +z (dx 0, dz 1) gives 90-90=0.
		float baseYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
		// Negated so a player whose eyes are higher than the entity's yields a negative pitch.
		float basePitch = (float) -Math.toDegrees(Math.atan2(eyeDeltaY, horizontalDistance));

		// Layered sine waves give an idle "talking" head motion, offset per entity
		float time = entity.field_6012 + tickDelta;
		float phase = entity.method_5628() * 0.37F;
		// Amplitudes keep talk pitch within ±12 degrees (9+3) and talk yaw within ±4 (2.8+1.2);
		// the micro terms add at most ±1.2 and ±0.8.
		float talkPitch = (float) Math.sin(time * 0.28F + phase) * 9.0F
			+ (float) Math.sin(time * 0.52F + phase * 1.7F) * 3.0F;
		float talkYaw = (float) Math.sin(time * 0.18F + phase * 0.8F) * 2.8F
			+ (float) Math.sin(time * 0.39F + phase * 1.4F) * 1.2F;
		float microPitch = (float) Math.sin(time * 0.73F + phase * 2.1F) * 1.2F;
		float microYaw = (float) Math.cos(time * 0.61F + phase * 1.3F) * 0.8F;

		float speakingHeadYaw = class_3532.method_15393(baseYaw + talkYaw + microYaw);
		// The body follows only 8% of the talk yaw, so it barely sways while the head moves.
		float speakingBodyYaw = class_3532.method_15393(baseYaw + talkYaw * 0.08F);
		// Talking pitch is clamped to [-42, 34], wider than the [-35, 25] used for the settled
		// gaze.
		float speakingPitch = class_3532.method_15363(basePitch + talkPitch + microPitch, -42.0F, 34.0F);

		float lookingHeadYaw = class_3532.method_15393(baseYaw);
		float lookingBodyYaw = class_3532.method_15393(baseYaw);
		float lookingPitch = class_3532.method_15363(basePitch, -35.0F, 25.0F);

		float finalHeadYaw;
		float finalBodyYaw;
		float finalPitch;

		if (!dialogueScreen.isDialogueFullyVisible()) {
			finalHeadYaw = speakingHeadYaw;
			finalBodyYaw = speakingBodyYaw;
			finalPitch = speakingPitch;
		} else {
			float settleProgress = dialogueScreen.norsario$getDialogueSettleProgress(tickDelta);
			// Smoothstep easing
			settleProgress = settleProgress * settleProgress * (3.0F - 2.0F * settleProgress);
			finalHeadYaw = lerpAngleDegrees(settleProgress, speakingHeadYaw, lookingHeadYaw);
			finalBodyYaw = lerpAngleDegrees(settleProgress, speakingBodyYaw, lookingBodyYaw);
			finalPitch = class_3532.method_16439(settleProgress, speakingPitch, lookingPitch);
		}

		// The same angles go through the setters and into the four fields, so nothing that reads
		// either source sees the old pose.
		entity.method_36456(finalBodyYaw);
		entity.method_5636(finalBodyYaw);
		entity.method_5847(finalHeadYaw);
		entity.method_36457(finalPitch);
		entity.field_5982 = finalBodyYaw;
		entity.field_6220 = finalBodyYaw;
		entity.field_6259 = finalHeadYaw;
		entity.field_6004 = finalPitch;
	}

	/**
	 * Blends along the shorter arc: from 170 to -170 the wrapped difference is 20, not -340, so
	 * delta 1 yields 190; the result is not wrapped again.
	 */
	private static float lerpAngleDegrees(float delta, float start, float end) {
		float difference = class_3532.method_15393(end - start);
		return start + delta * difference;
	}
}
