/*
 * A 20-by-20 button labelled "J" that opens QuestJournalScreen when pressed, passing it the
 * client's field_1755.
 */
package net.norsario.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;

/** The journal button beside the survival and creative inventories. */
@Environment(EnvType.CLIENT)
public class QuestInventoryButtonWidget extends class_4185 {
    private static final int SIZE = 20;

    public QuestInventoryButtonWidget(int x, int y) {
        super(x, y, SIZE, SIZE, class_2561.method_43470("J"), button -> {
            // The client and its field_1755 are read at press time, not when the button is built,
            // so the journal gets whatever is current at the click.
            class_310 client = class_310.method_1551();
            client.method_1507(new QuestJournalScreen(client.field_1755));
        }, class_4185.field_40754);
    }
}
