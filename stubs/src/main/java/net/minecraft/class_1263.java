// Stand-in for Minecraft's net.minecraft.inventory.Inventory (intermediary class_1263): numbered slots of
// item stacks.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void method_5447(int slot, class_1799 stack);

    /** removeStack: up to amount items taken out of the slot. */
    default class_1799 method_5434(int slot, int amount) {
        class_1799 taken = method_5438(slot).method_7971(amount);
        method_5431();
        return taken;
    }

    /** removeStack: the slot's whole stack, taken out of it. */
    default class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    void method_5431();
}
