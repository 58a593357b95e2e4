// Stand-in for Minecraft's net.minecraft.item.ItemStack (intermediary class_1799): an item, a count and
// its data components. Saved to NBT as the game does ({id, count, components}); of the components,
// custom data, custom name and (stored) enchantments are saved, the others are left out.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        if (this != field_8037) {
            this.count = count;
        }
    }

    public void method_7934(int amount) {
        method_7939(this.count - amount);
    }

    /** split: a copy of up to amount of this stack, taken from it. */
    public class_1799 method_7971(int amount) {
        class_1799 taken = method_7972();
        taken.method_7939(Math.min(amount, method_7947()));
        method_7934(taken.method_7947());
        return taken;
    }

    /** useOnBlock: the item's use on a block (a right-click on a block holding this stack). */
    public class_1269 method_7981(class_1838 context) {
        return method_7960() ? class_1269.field_5811 : method_7909().method_7981(context);
    }

    public int method_7914() {
        return method_7909().method_7882();
    }

    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Same item and same components, whatever the counts (the game's areItemsAndComponentsEqual). */
    public static boolean method_31577(class_1799 left, class_1799 right) {
        return left.method_7909() == right.method_7909() && left.components.equals(right.components);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T method_57825(class_9331<? extends T> type, T fallback) {
        T value = method_57824(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public void method_7978(class_6880<class_1887> enchantment, int level) {
        class_9304.class_9305 builder = new class_9304.class_9305(method_57825(class_9334.field_49633, class_9304.field_49385));
        builder.method_57550(enchantment, level);
        method_57379(class_9334.field_49633, builder.method_57549());
    }

    /**
     * The registries are not used in this stub, while Minecraft encodes the stack through
     * registry-aware ops. Here each enchantment is named by its entry's own key instead.
     */
    public class_2520 method_57358(class_7225.class_7874 registries) {
        if (method_7960()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return toNbt();
    }

    class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(item)));
        nbt.method_10569("count", count);
        class_2487 saved = new class_2487();
        class_9279 customData = method_57824(class_9334.field_49628);
        if (customData != null) {
            saved.method_10566("minecraft:custom_data", customData.method_57461());
        }
        class_2561 customName = method_57824(class_9334.field_49631);
        if (customName != null) {
            // Only the name's plain string is saved here, so its style and formatting are lost and
            // it comes back as literal text. Minecraft saves the whole text component.
            saved.method_10582("minecraft:custom_name", customName.getString());
        }
        writeEnchantments(saved, "minecraft:enchantments", method_57824(class_9334.field_49633));
        writeEnchantments(saved, "minecraft:stored_enchantments", method_57824(class_9334.field_49643));
        if (!saved.method_10541().isEmpty()) {
            nbt.method_10566("components", saved);
        }
        return nbt;
    }

    private static void writeEnchantments(class_2487 saved, String key, class_9304 enchantments) {
        if (enchantments == null) {
            return;
        }
        class_2487 levels = new class_2487();
        enchantments.levels().forEach((entry, level) -> entry.method_40230()
                .ifPresent(id -> levels.method_10569(id.method_29177().toString(), level)));
        class_2487 component = new class_2487();
        component.method_10566("levels", levels);
        saved.method_10566(key, component);
    }

    /** The stack saved by toNbt; empty for an empty compound or an unknown item. */
    static class_1799 fromNbt(class_2487 nbt) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            return field_8037;
        }
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), nbt.method_10545("count") ? nbt.method_10550("count") : 1);
        class_2487 saved = nbt.method_10562("components");
        if (saved.method_10545("minecraft:custom_data")) {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(saved.method_10562("minecraft:custom_data")));
        }
        if (saved.method_10545("minecraft:custom_name")) {
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(saved.method_10558("minecraft:custom_name")));
        }
        readEnchantments(stack, saved, "minecraft:enchantments", class_9334.field_49633);
        readEnchantments(stack, saved, "minecraft:stored_enchantments", class_9334.field_49643);
        return stack;
    }

    private static void readEnchantments(class_1799 stack, class_2487 saved, String key, class_9331<class_9304> type) {
        if (!saved.method_10545(key)) {
            return;
        }
        class_2487 levels = saved.method_10562(key).method_10562("levels");
        class_9304.class_9305 builder = new class_9304.class_9305(class_9304.field_49385);
        class_2378<class_1887> registry = class_5455.INSTANCE.method_30530(class_7924.field_41265);
        for (String enchantmentId : levels.method_10541()) {
            class_2960 id = class_2960.method_12829(enchantmentId);
            if (id != null) {
                registry.method_55841(id).ifPresent(entry -> builder.method_57550(entry, levels.method_10550(enchantmentId)));
            }
        }
        stack.method_57379(type, builder.method_57549());
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
