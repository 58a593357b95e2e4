/*
 * Sets up the mod at startup. It registers blocks, loads two config singletons, and attaches four
 * manager singletons as reload listeners on ResourceManagerHelper.get(class_3264.field_14190). It
 * then hooks server lifecycle and world-load events, and registers sounds, screen handlers,
 * networking, quest events, the village spawner, dialogue focus and commands. After a data-pack
 * reload the structure locate caches are always cleared, but quest structures are revalidated and
 * ignored quests reconciled only when the reload succeeded. The networking payload types are all
 * registered before any of their server receivers.
 */
package net.norsario;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardContractState;
import net.norsario.block.QuestBoardVillageSpawner;
import net.norsario.command.QuestCommands;
import net.norsario.config.QuestBoardContractConfig;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestCreatorNetworking;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestNetworking;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.norsario.quest.QuestBoardValueRegistry;
import net.norsario.quest.QuestEvents;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.norsario.quest.RumorManager;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.norsario.screen.QuestScreenHandlers;
import net.norsario.sound.ModSounds;
import net.minecraft.class_3264;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Norsario implements ModInitializer {
    public static final String MOD_ID = "norsario";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // The first use of ModBlocks runs its static initializers, which register the board block,
        // its item and its block entity type; register() then adds the note items.
        ModBlocks.register();
        // Both configs are loaded here, before any reload listener or event handler that runs
        // later is registered.
        QuestBoardContractConfig.INSTANCE.load();
        QuestConfig.INSTANCE.load();
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(QuestManager.INSTANCE);
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(QuestBoardValueRegistry.INSTANCE);
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(QuestBoardKillQuestManager.INSTANCE);
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(RumorManager.INSTANCE);
        // The cache is cleared even when the reload failed; the structure check and ignored-quest
        // reconciliation run only on success.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            QuestThreatTargetSpawner.clearStructureLocateCaches();
            if (success) {
                QuestThreatTargetSpawner.validateQuestStructures(server);
                QuestEvents.reconcileIgnoredQuests(server);
            }
        });
        // Clearing on stop as well as after reloads means locate results cached during one server
        // run are not carried into the next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> QuestThreatTargetSpawner.clearStructureLocateCaches());
        // Structures are checked once at server start, and again after each successful data-pack
        // reload.
        ServerLifecycleEvents.SERVER_STARTED.register(QuestThreatTargetSpawner::validateQuestStructures);
        ServerWorldEvents.LOAD.register((server, world) -> {
            // LOAD fires for every world the server loads, so the identity check limits
            // registerAll to the world returned by server.method_30002().
            if (world == server.method_30002()) {
                QuestBoardContractState.get(world).registerAll();
            }
        });
        ModSounds.registerSounds();
        QuestScreenHandlers.register();
        // Payload types for all four networking classes are registered here, before QuestEvents
        // and before any server receiver.
        QuestDialogueNetworking.registerPayloadTypes();
        QuestNetworking.registerPayloadTypes();
        QuestBoardNetworking.registerPayloadTypes();
        QuestCreatorNetworking.registerPayloadTypes();
        QuestEvents.register();
        QuestDialogueNetworking.registerServerReceivers();
        QuestNetworking.registerServerReceivers();
        QuestBoardNetworking.registerServerReceivers();
        QuestCreatorNetworking.registerServerReceivers();
        QuestBoardVillageSpawner.register();
        QuestDialogueFocusManager.register();
        QuestCommands.register();

        LOGGER.info("Mebahel RPG Quest initialized.");
    }

}
