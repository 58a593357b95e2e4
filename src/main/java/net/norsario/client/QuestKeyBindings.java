/*
 * Registers a key binding that opens the quest journal, defaulting to J under the mod's category,
 * and polls it at the end of every client tick. register() has to run before the tick handler
 * fires, because the handler reads the binding that register() stores.
 */
package net.norsario.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.norsario.client.gui.QuestJournalScreen;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class QuestKeyBindings {
    private static class_304 openJournal;

    private QuestKeyBindings() {
    }

    public static void register() {
        openJournal = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.norsario.open_journal",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J,
                "category.norsario"
        ));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until method_1436 returns false, so several presses queued within one tick
            // each reach openJournal.
            while (openJournal.method_1436()) {
                openJournal(client);
            }
        });
    }

    /**
     * Does nothing without a client or while field_1724 is null, and never stacks a second journal
     * over an open one; the screen shown at that moment is handed to the new journal.
     */
    private static void openJournal(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (client.field_1755 instanceof QuestJournalScreen) {
            return;
        }
        client.method_1507(new QuestJournalScreen(client.field_1755));
    }
}
