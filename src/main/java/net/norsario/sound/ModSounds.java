/*
 * Builds three quest sound events under the "norsario" namespace and registers each one when the
 * class is first initialized.
 */
package net.norsario.sound;

import net.norsario.Norsario;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public class ModSounds {
    /**
     * Static initializers run in order on first use of the class, so each registration happens
     * exactly once.
     */
    public static class_3414 QUEST_START = registerSoundEvent("quest_started");
    public static class_3414 QUEST_END = registerSoundEvent("quest_completed");
    public static class_3414 NEW_OBJECTIVE = registerSoundEvent("new_objective");

    private static class_3414 registerSoundEvent(String name) {
        // For example, "quest_started" becomes the id norsario:quest_started.
        class_2960 id = class_2960.method_60655("norsario", name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    /**
     * Calling this forces class initialization, which runs the registrations above; the body
     * itself only logs.
     */
    public static void registerSounds() {
        Norsario.LOGGER.info("[Example RPG - Villager Quests] Registering sounds.");
    }
}
