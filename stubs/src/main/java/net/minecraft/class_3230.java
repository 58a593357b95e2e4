// Stand-in for Minecraft's net.minecraft.server.world.ChunkTicketType (intermediary class_3230): the kind of
// a chunk ticket, with how its arguments compare and after how many ticks it expires (0: never).
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;
    private final Comparator<T> argumentComparator;
    private final long expiryTicks;

    protected class_3230(String name, Comparator<T> argumentComparator, long expiryTicks) {
        this.name = name;
        this.argumentComparator = argumentComparator;
        this.expiryTicks = expiryTicks;
    }

    public static <T> class_3230<T> method_20628(String name, Comparator<T> argumentComparator, int expiryTicks) {
        return new class_3230<>(name, argumentComparator, expiryTicks);
    }

    public Comparator<T> method_14292() {
        return argumentComparator;
    }

    public long method_20629() {
        return expiryTicks;
    }

    @Override
    public String toString() {
        return name;
    }
}
