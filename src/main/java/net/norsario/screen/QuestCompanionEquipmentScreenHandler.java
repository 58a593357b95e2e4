/*
 * Container menu for editing a mob's equipment. It holds six slots mapped to EQUIPMENT_SLOTS, then
 * the player's 27 main inventory slots and 9 hotbar slots. With a mob, the equipment inventory is
 * a wrapper whose reads and writes go to the mob's equipment, so slot changes apply to the mob
 * directly. The two-argument constructor instead uses a plain six-slot inventory with no mob.
 * Shift-click transfer moves nothing, and with a mob the menu stays usable only while the mob is
 * alive and within 8 blocks.
 */
package net.norsario.screen;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;

/** A companion's equipment slots (armor, main hand, off hand) above the player's inventory. */
public class QuestCompanionEquipmentScreenHandler extends class_1703 {
    /**
     * This order fixes equipment slot indices 0 to 5 and the order of the screen's squares.
     */
    public static final class_1304[] EQUIPMENT_SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166,
            class_1304.field_6173, class_1304.field_6171
    };
    private static final double MAX_USE_DISTANCE_SQUARED = 8.0 * 8.0;

    private final class_1308 mob;

    public QuestCompanionEquipmentScreenHandler(int syncId, class_1661 playerInventory) {
        // Registered as the menu type's factory; with a null mob, the canUse check always passes.
        this(syncId, playerInventory, new class_1277(EQUIPMENT_SLOTS.length), null);
    }

    public QuestCompanionEquipmentScreenHandler(int syncId, class_1661 playerInventory, class_1308 mob) {
        this(syncId, playerInventory, new class_1277(EQUIPMENT_SLOTS.length) {
            @Override
            public class_1799 method_5438(int slot) {
                // Reads and writes go straight to the mob, so the size-6 backing storage of the
                // wrapper is not used for these four operations.
                return mob.method_6118(EQUIPMENT_SLOTS[slot]);
            }

            @Override
            public void method_5447(int slot, class_1799 stack) {
                mob.method_5673(EQUIPMENT_SLOTS[slot], stack);
            }

            @Override
            public class_1799 method_5434(int slot, int amount) {
                return mob.method_6118(EQUIPMENT_SLOTS[slot]).method_7971(amount);
            }

            @Override
            public class_1799 method_5441(int slot) {
                // Takes the current stack, then clears the mob's slot with the empty stack,
                // returning what was there.
                class_1799 stack = mob.method_6118(EQUIPMENT_SLOTS[slot]);
                mob.method_5673(EQUIPMENT_SLOTS[slot], class_1799.field_8037);
                return stack;
            }
        }, mob);
    }

    private QuestCompanionEquipmentScreenHandler(int syncId, class_1661 playerInventory, class_1263 equipment, class_1308 mob) {
        super(QuestScreenHandlers.COMPANION_EQUIPMENT, syncId);
        this.mob = mob;
        for (int i = 0; i < EQUIPMENT_SLOTS.length; i++) {
            // Menu slot indices are equipment 0 to 5, main inventory 6 to 32, and hotbar 33 to 41.
            this.method_7621(new class_1735(equipment, i, 8 + i * 18, 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 form the three main rows, from y 50 in 18-pixel
                // steps.
                this.method_7621(new class_1735(playerInventory, column + row * 9 + 9, 8 + column * 18, 50 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Player inventory indices 0 to 8 are the hotbar row at y 108.
            this.method_7621(new class_1735(playerInventory, column, 8 + column * 18, 108));
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        // Returning the empty stack makes shift-click move nothing in either direction.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // && binds before ||, so a null mob is always usable; otherwise the mob must be alive and
        // within 64 squared blocks, which is 8 blocks.
        return mob == null || mob.method_5805() && player.method_5858(mob) <= MAX_USE_DISTANCE_SQUARED;
    }
}
