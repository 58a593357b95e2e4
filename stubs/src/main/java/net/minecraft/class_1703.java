// Stand-in for Minecraft's net.minecraft.screen.ScreenHandler (intermediary class_1703): the slots of an open
// container screen, on the server side, and the stack held on the cursor.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public final int field_7763;
    private final class_3917<?> type;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    /** getType: the handler's type (the client opens its screen by it). */
    public class_3917<?> getType() {
        return type;
    }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    /**
     * onSlotClick: of the clicks, a left PICKUP click only: with an empty cursor it takes up the slot's stack,
     * holding a stack it puts it into an empty slot.
     */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType != class_1713.field_7790 || button != 0 || slotIndex < 0 || slotIndex >= field_7761.size()) {
            return;
        }
        class_1735 slot = field_7761.get(slotIndex);
        if (cursorStack.method_7960()) {
            cursorStack = slot.method_7671(slot.method_7677().method_7947());
        } else if (slot.method_7677().method_7960()) {
            slot.method_7673(cursorStack);
            cursorStack = class_1799.field_8037;
        }
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public abstract boolean method_7597(class_1657 player);
}
