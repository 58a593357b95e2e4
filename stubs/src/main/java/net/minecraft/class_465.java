// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.HandledScreen (intermediary class_465): the
// screen of a screen handler, its background box centred on the screen by init. A left click on a slot is a
// PICKUP click, sent through the client's interaction manager.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected final T field_2797;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    @Override
    protected void method_25426() {
        this.field_2776 = (this.field_22789 - this.field_2792) / 2;
        this.field_2800 = (this.field_22790 - this.field_2779) / 2;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        method_2389(context, delta, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        for (int i = 0; i < field_2797.field_7761.size(); i++) {
            class_1735 slot = field_2797.field_7761.get(i);
            double x = mouseX - field_2776;
            double y = mouseY - field_2800;
            // Only a left click on a slot acts, always as PICKUP. Minecraft's screen also handles
            // right, shift and drag clicks.
            if (button == 0 && x >= slot.field_7873 - 1 && x < slot.field_7873 + 17 && y >= slot.field_7872 - 1 && y < slot.field_7872 + 17) {
                method_2383(slot, i, button, class_1713.field_7790);
                return true;
            }
        }
        return false;
    }

    /** onMouseClick: the click goes to the server's handler through the interaction manager. */
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);
}
