/*
 * Registers two client receivers for quest dialogue. One decodes the villager, quest, mode, texts,
 * choice labels and a counted list of steps, then opens a QuestDialogueScreen. The other closes
 * that screen only when the server names the villager it belongs to. Both read the buffer on
 * arrival and leave screen changes to the client thread through execute.
 */
package net.norsario.client.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.norsario.client.gui.QuestDialogueScreen;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.QuestDialogueStep;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ClientQuestDialogueNetworking {
	private ClientQuestDialogueNetworking() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(QuestDialogueNetworking.OPEN_QUEST_DIALOGUE_PAYLOAD, (packet, context) -> {
			class_2540 buf = ((QuestPacketPayload) packet).buf();
			// The field order here is the wire format; every read must match the server's writer.
			UUID villagerUuid = buf.method_10790();
			class_2960 questId = buf.method_10810();
			int dialogueMode = buf.readInt();
			boolean guardVillager = buf.readBoolean();
			String title = buf.method_19772();
			String dialogueLine = buf.method_19772();
			String objective = buf.method_19772();
			String rewards = buf.method_19772();
			String attackChoiceLabel = buf.method_19772();
			String spareChoiceLabel = buf.method_19772();
			int dialogueStepCount = buf.readInt();
			List<QuestDialogueStep> dialogueSteps = new ArrayList<>();
			for (int i = 0; i < dialogueStepCount; i++) {
				// Java evaluates arguments left to right, so the first string read becomes the
				// first constructor argument of each step.
				dialogueSteps.add(new QuestDialogueStep(buf.method_19772(), buf.method_19772()));
			}
			context.client().execute(() -> {
				class_310 minecraftClient = class_310.method_1551();
				// The screen showing before the dialogue is handed to the new one as its parent.
				class_437 parent = minecraftClient.field_1755;
				// Never stack a dialogue screen on top of another one
				if (parent instanceof QuestDialogueScreen) {
					parent = null;
				}

				// The player call is skipped when field_1724 is null, while the option call below
				// runs either way.
				if (minecraftClient.field_1724 != null) {
					minecraftClient.field_1724.method_6075();
				}
				minecraftClient.field_1690.field_1904.method_23481(false);
				minecraftClient.method_1507(new QuestDialogueScreen(parent, villagerUuid, questId, dialogueMode, guardVillager, title, dialogueLine, objective, rewards, attackChoiceLabel, spareChoiceLabel, dialogueSteps));
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(QuestDialogueNetworking.CLOSE_QUEST_DIALOGUE_PAYLOAD, (packet, context) -> {
			// The UUID is read on arrival, so the deferred lambda holds no buffer.
			UUID entityUuid = ((QuestPacketPayload) packet).buf().method_10790();
			context.client().execute(() -> {
				class_310 minecraftClient = class_310.method_1551();
				class_437 currentScreen = minecraftClient.field_1755;
				// A close naming another villager, or arriving after the screen has changed, does
				// nothing.
				if (currentScreen instanceof QuestDialogueScreen dialogueScreen
					&& dialogueScreen.norsario$isDialogueVillager(entityUuid)) {
					dialogueScreen.norsario$closeFromServer();
				}
			});
		});
	}
}
