// Stand-in for Minecraft's net.minecraft.inventory.SimpleInventory (intermediary class_1277): a fixed number of
// item stack slots.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1277 implements class_1263 {
    private final List<class_1799> stacks;

    public class_1277(int size) {
        this.stacks = new ArrayList<>(Collections.nCopies(size, class_1799.field_8037));
    }

    @Override
    public int method_5439() {
        return stacks.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks.set(slot, stack);
        method_5431();
    }

    /** removeStack, from this inventory's own list, as the game's Inventories.splitStack does. */
    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 taken = slot >= 0 && slot < stacks.size() && amount > 0 ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
        if (!taken.method_7960()) {
            method_5431();
        }
        return taken;
    }

    /**
     * Does nothing here; the game's SimpleInventory tells its listeners at this point.
     */
    @Override
    public void method_5431() {
    }
}
