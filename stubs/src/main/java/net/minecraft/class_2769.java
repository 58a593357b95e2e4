// Stand-in for Minecraft's net.minecraft.state.property.Property (intermediary class_2769): a named property
// with its finite set of values.
package net.minecraft;

import java.util.Collection;

/**
 * No equals by name and type here, unlike the game's property.
 */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    public abstract Collection<T> method_11898();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + type + ", values=" + method_11898() + "}";
    }
}
