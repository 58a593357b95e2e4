// Stand-in for Minecraft's net.minecraft.item.ItemStack (intermediary class_1799): an item, a count and
// its data components.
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


    public void method_7934(int amount) {
        this.count -= amount;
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


    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
