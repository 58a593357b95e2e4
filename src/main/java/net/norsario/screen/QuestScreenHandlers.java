/*
 * Registers the companion equipment menu type under the mod's companion_equipment id when the
 * class is first loaded. register() only logs a message, and calling it is what forces that load.
 * The factory is the two-argument constructor, which has no mob.
 */
package net.norsario.screen;

import net.norsario.Norsario;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

public final class QuestScreenHandlers {
    public static final class_3917<QuestCompanionEquipmentScreenHandler> COMPANION_EQUIPMENT = class_2378.method_10230(
            class_7923.field_41187,
            class_2960.method_60655(Norsario.MOD_ID, "companion_equipment"),
            new class_3917<>(QuestCompanionEquipmentScreenHandler::new, class_7701.field_40182)
    );

    private QuestScreenHandlers() {
    }

    public static void register() {
        Norsario.LOGGER.debug("Registered quest screen handlers.");
    }
}
