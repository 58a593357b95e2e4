/*
 * Describes an item to hand out as an item id, a count and enchantment levels, and builds a stack
 * from it against a server world's registries. createStack resolves the item and gives goat horns
 * a random instrument. It then stores the enchantments on enchanted books or applies them to other
 * items, skipping ids the world does not know.
 */
package net.norsario.quest;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

public class QuestItemStackData {
    /**
     * Instrument ids, one picked at random for each goat horn created; an id missing from the
     * world's instrument registry leaves the horn without an instrument.
     */
    private static final List<class_2960> GOAT_HORN_INSTRUMENTS = List.of(
            class_2960.method_60656("ponder_goat_horn"),
            class_2960.method_60656("sing_goat_horn"),
            class_2960.method_60656("seek_goat_horn"),
            class_2960.method_60656("feel_goat_horn"),
            class_2960.method_60656("admire_goat_horn"),
            class_2960.method_60656("call_goat_horn"),
            class_2960.method_60656("yearn_goat_horn"),
            class_2960.method_60656("dream_goat_horn")
    );

    private final class_2960 itemId;
    private final int count;
    private final Map<class_2960, Integer> enchantments;

    public QuestItemStackData(class_2960 itemId, int count, Map<class_2960, Integer> enchantments) {
        this.itemId = itemId;
        // A count of zero or less becomes 1.
        this.count = Math.max(1, count);
        // Map.copyOf keeps later changes to the caller's map out of this object and rejects null
        // keys or values.
        this.enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments);
    }

    public class_2960 getItemId() {
        return itemId;
    }

    public int getCount() {
        return count;
    }

    public Map<class_2960, Integer> getEnchantments() {
        return enchantments;
    }

    public boolean hasEnchantments() {
        return !enchantments.isEmpty();
    }

    /**
     * Returns the empty stack when world or itemId is null or when the id resolves to no item.
     */
    public class_1799 createStack(class_3218 world) {
        if (world == null || itemId == null) {
            return class_1799.field_8037;
        }

        class_1792 item = world.method_30349()
                .method_30530(class_7924.field_41197)
                .method_10223(itemId);
        if (item == null) {
            return class_1799.field_8037;
        }

        class_1799 stack = new class_1799(item, count);
        // Goat horns get a random vanilla instrument
        if (stack.method_31574(class_1802.field_39057)) {
            // The index is uniform over the eight ids, from 0 to 7.
            class_2960 instrumentId = GOAT_HORN_INSTRUMENTS.get(world.method_8409().method_43048(GOAT_HORN_INSTRUMENTS.size()));
            world.method_30349()
                    .method_30530(class_7924.field_41275)
                    .method_40264(class_5321.method_29179(class_7924.field_41275, instrumentId))
                    .ifPresent(instrument -> stack.method_57379(class_9334.field_49612, instrument));
        }
        // Horns are handled before this check, so they get an instrument even without
        // enchantments.
        if (enchantments.isEmpty()) {
            return stack;
        }

        // Enchanted books store their enchantments instead of applying them
        if (stack.method_31574(class_1802.field_8598)) {
            class_9304.class_9305 builder = new class_9304.class_9305(
                    class_9304.field_49385
            );
            for (Map.Entry<class_2960, Integer> entry : enchantments.entrySet()) {
                class_6880.class_6883<class_1887> enchantment = getEnchantmentEntry(world, entry.getKey());
                // Unknown enchantment ids are dropped instead of failing the whole stack.
                if (enchantment != null) {
                    builder.method_57550(enchantment, entry.getValue());
                }
            }
            stack.method_57379(class_9334.field_49643, builder.method_57549());
            return stack;
        }

        for (Map.Entry<class_2960, Integer> entry : enchantments.entrySet()) {
            class_6880.class_6883<class_1887> enchantment = getEnchantmentEntry(world, entry.getKey());
            if (enchantment != null) {
                stack.method_7978(enchantment, entry.getValue());
            }
        }
        return stack;
    }

    /**
     * Looks the id up in the world's enchantment registry. A null input or an unregistered id
     * gives null, which both callers skip.
     */
    private static class_6880.class_6883<class_1887> getEnchantmentEntry(class_3218 world, class_2960 enchantmentId) {
        if (world == null || enchantmentId == null) {
            return null;
        }
        return world.method_30349()
                .method_30530(class_7924.field_41265)
                .method_40264(class_5321.method_29179(class_7924.field_41265, enchantmentId))
                .orElse(null);
    }
}
