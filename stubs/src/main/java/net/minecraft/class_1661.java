// Stand-in for Minecraft's net.minecraft.entity.player.PlayerInventory (intermediary class_1661): a player's
// 36 main slots (0-8 the hotbar), 4 armor slots (36-39: feet, legs, chest, head) and the off hand (40).
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    private static final int MAIN_SIZE = 36;
    private static final int OFF_HAND_SLOT = 40;
    public final class_1657 field_7546;
    public int field_7545;
    private final class_1799[] stacks = new class_1799[41];

    public class_1661(class_1657 player) {
        this.field_7546 = player;
        Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return stacks.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < stacks.length) {
            stacks[slot] = stack == null ? class_1799.field_8037 : stack;
        }
    }

    /**
     * Does nothing; the game counts a change here.
     */
    @Override
    public void method_5431() {
    }

    public class_1799 method_7391() {
        return method_5438(field_7545);
    }

    /**
     * Puts as much of the stack as fits into the inventory, taking it from the stack: first onto stacks of the
     * same item (selected slot, off hand, then the main slots), then into empty main slots. As in the game the
     * answer is whether the last attempt took anything, so a stack that only partly fits answers false.
     */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        int before;
        do {
            before = stack.method_7947();
            stack.method_7939(addStack(stack));
        } while (!stack.method_7960() && stack.method_7947() < before);
        return stack.method_7947() < before;
    }

    private int addStack(class_1799 stack) {
        int slot = occupiedSlotWithRoomFor(stack);
        if (slot == -1) {
            slot = emptySlot();
        }
        if (slot == -1) {
            return stack.method_7947();
        }
        class_1799 existing = stacks[slot];
        if (existing.method_7960()) {
            existing = stack.method_7972();
            existing.method_7939(0);
            stacks[slot] = existing;
        }
        int moved = Math.min(stack.method_7947(), existing.method_7914() - existing.method_7947());
        existing.method_7939(existing.method_7947() + moved);
        return stack.method_7947() - moved;
    }

    private int occupiedSlotWithRoomFor(class_1799 stack) {
        if (hasRoomFor(stacks[field_7545], stack)) {
            return field_7545;
        }
        if (hasRoomFor(stacks[OFF_HAND_SLOT], stack)) {
            return OFF_HAND_SLOT;
        }
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (hasRoomFor(stacks[i], stack)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasRoomFor(class_1799 existing, class_1799 stack) {
        return !existing.method_7960() && class_1799.method_31577(existing, stack) && existing.method_7947() < existing.method_7914();
    }

    private int emptySlot() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (stacks[i].method_7960()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slot holds the plain index as an int here; the game writes a byte, with armor at 100-103 and
     * the off hand at 150.
     */
    public class_2499 method_7384(class_2499 list) {
        for (int i = 0; i < stacks.length; i++) {
            if (!stacks[i].method_7960()) {
                class_2487 stackNbt = stacks[i].toNbt();
                stackNbt.method_10569("Slot", i);
                list.add(stackNbt);
            }
        }
        return list;
    }

    public void method_7397(class_2499 list) {
        Arrays.fill(stacks, class_1799.field_8037);
        for (int i = 0; i < list.size(); i++) {
            class_2487 stackNbt = list.method_10602(i);
            method_5447(stackNbt.method_10550("Slot"), class_1799.fromNbt(stackNbt));
        }
    }
}
