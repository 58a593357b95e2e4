/*
 * Client startup hook that wires up the mod's client side in one pass. It sets up the journal key
 * binding, four client networking handlers, the screen factory for the companion equipment handler
 * type, three quest display classes and the quest board block entity renderer. Each register call
 * runs exactly once, in the order listed.
 */
package net.norsario.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.norsario.block.ModBlocks;
import net.norsario.client.gui.QuestCompanionEquipmentScreen;
import net.norsario.client.gui.QuestIndicatorRenderer;
import net.norsario.client.gui.QuestNotificationHud;
import net.norsario.client.gui.QuestTrackerHud;
import net.norsario.client.network.ClientQuestBoardNetworking;
import net.norsario.client.network.ClientQuestCreatorNetworking;
import net.norsario.client.network.ClientQuestDialogueNetworking;
import net.norsario.client.network.ClientQuestNetworking;
import net.norsario.client.renderer.QuestBoardBlockEntityRenderer;
import net.norsario.screen.QuestScreenHandlers;
import net.minecraft.class_3929;

@Environment(EnvType.CLIENT)
public class NorsarioClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        QuestKeyBindings.register();
        ClientQuestNetworking.register();
        ClientQuestBoardNetworking.register();
        ClientQuestDialogueNetworking.register();
        ClientQuestCreatorNetworking.register();
        // Pairs the COMPANION_EQUIPMENT handler type with QuestCompanionEquipmentScreen::new as
        // the factory that builds its screen.
        class_3929.method_17542(QuestScreenHandlers.COMPANION_EQUIPMENT, QuestCompanionEquipmentScreen::new);
        QuestIndicatorRenderer.register();
        QuestTrackerHud.register();
        QuestNotificationHud.register();
        // Attaches QuestBoardBlockEntityRenderer, built through its constructor reference, to the
        // quest board block entity type.
        BlockEntityRendererRegistry.register(ModBlocks.QUEST_BOARD_BLOCK_ENTITY, QuestBoardBlockEntityRenderer::new);
    }
}
