// Stand-in for Minecraft's net.minecraft.block.entity.ChestBlockEntity (intermediary class_2595): the chest's
// 27 slots.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_2595 extends class_2586 implements class_1263 {
    private final List<class_1799> inventory = new ArrayList<>(Collections.nCopies(27, class_1799.field_8037));

    public class_2595(class_2338 pos, class_2680 state) {
        super(class_2591.field_11914, pos, state);
    }

    @Override
    public int method_5439() {
        return inventory.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        // An out-of-range slot gives the empty stack in this stub, unlike the game's chest, whose
        // list throws IndexOutOfBoundsException.
        return slot >= 0 && slot < inventory.size() ? inventory.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        inventory.set(slot, stack);
        method_5431();
    }
}
