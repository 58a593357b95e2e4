// Stand-in for Minecraft's net.minecraft.state.property.EnumProperty (intermediary class_2754).
package net.minecraft;

import java.util.Collection;
import java.util.List;

/**
 * The game also requires StringIdentifiable values and rejects duplicate names.
 */
public class class_2754<T extends Enum<T>> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    @Override
    public Collection<T> method_11898() {
        return values;
    }
}
