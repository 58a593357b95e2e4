/*
 * Client screen for the companion equipment handler. It sets the panel height to 132 and paints
 * the background as one flat grey rectangle, then a darker 18-pixel square behind each equipment
 * slot, in a row that matches the handler's slot positions.
 */
package net.norsario.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.screen.QuestCompanionEquipmentScreenHandler;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

/** The companion's equipment slots above the player's inventory. */
@Environment(EnvType.CLIENT)
public class QuestCompanionEquipmentScreen extends class_465<QuestCompanionEquipmentScreenHandler> {
    private static final int PANEL_COLOR = 0xFFC6C6C6;
    private static final int SLOT_COLOR = 0xFF8B8B8B;

    public QuestCompanionEquipmentScreen(QuestCompanionEquipmentScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        // 132 leaves room for the lowest slot row, the hotbar at handler y 108, plus its 18 pixels
        // and a small margin.
        this.field_2779 = 132;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        // field_2776 and field_2800 act as the panel's left and top, and field_2792 and field_2779
        // as its width and height, so this covers the whole panel.
        context.method_25294(this.field_2776, this.field_2800, this.field_2776 + this.field_2792, this.field_2800 + this.field_2779, PANEL_COLOR);
        for (int i = 0; i < QuestCompanionEquipmentScreenHandler.EQUIPMENT_SLOTS.length; i++) {
            // Squares start 7 pixels in and step 18, one pixel outside each handler slot at 8 + i
            // * 18, 18. For example, slot 2 spans x 43 to 61 around the item at 44, and y 17 to 35
            // around the item at 18.
            int slotX = this.field_2776 + 7 + i * 18;
            int slotY = this.field_2800 + 17;
            context.method_25294(slotX, slotY, slotX + 18, slotY + 18, SLOT_COLOR);
        }
    }
}
