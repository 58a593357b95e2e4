/*
 * Registers a client receiver that decodes the quest board open payload into a board position,
 * reputation figures, a refresh countdown and a counted list of offers, then shows a
 * QuestBoardScreen. The order of reads is the wire format and must match the server's writer field
 * for field.
 */
package net.norsario.client.network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.norsario.client.gui.QuestBoardScreen;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestPacketPayload;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ClientQuestBoardNetworking {
	private ClientQuestBoardNetworking() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(QuestBoardNetworking.OPEN_PAYLOAD, (packet, context) -> {
			class_310 client = context.client();
			class_2540 buf = ((QuestPacketPayload) packet).buf();
			// Reads are strictly sequential; adding, dropping or reordering one shifts every later
			// field and breaks decoding.
			class_2338 pos = buf.method_10811();
			int level = buf.readInt();
			int reputation = buf.readInt();
			int currentLevelReputation = buf.readInt();
			int nextLevelReputation = buf.readInt();
			int secondsUntilRefresh = buf.readInt();
			// The offer count comes before the offers; 0 gives an empty list and a negative value
			// skips the loop the same way.
			int count = buf.readInt();
			List<QuestBoardScreen.Offer> offers = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				int slot = buf.readInt();
				int skin = buf.readInt();
				class_2960 questId = buf.method_10810();
				String title = buf.method_19772();
				String summary = buf.method_19772();
				String objective = buf.method_19772();
				String rewards = buf.method_19772();
				double objectiveValue = buf.readDouble();
				double dangerScore = buf.readDouble();
				double rewardValue = buf.readDouble();
				double profitability = buf.readDouble();
				int dangerStars = buf.readInt();
				String profitabilityId = buf.method_19772();
				offers.add(new QuestBoardScreen.Offer(slot, skin, questId, title, summary, objective, rewards, objectiveValue, dangerScore, rewardValue, profitability, dangerStars, profitabilityId));
			}
			// The buffer is fully decoded before execute, so the deferred lambda captures only
			// plain values and the screen is switched on the client thread.
			client.execute(() -> client.method_1507(new QuestBoardScreen(pos, offers, level, reputation, currentLevelReputation, nextLevelReputation, secondsUntilRefresh)));
		});
	}
}
