// Stand-in for Minecraft's net.minecraft.entity.Entity (intermediary class_1297): an entity in a world,
// with its id, UUID, position, tracked data and NBT.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    protected final class_2945 field_6011;
    private final class_1299<?> type;
    private final int id = CURRENT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        this.method_5693(builder);
        this.field_6011 = builder.method_56911();
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    protected abstract void method_5749(class_2487 nbt);

    protected abstract void method_5652(class_2487 nbt);

    /** Writes the entity's own NBT and that of its subclasses, as the game does when it saves an entity. */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_25927("UUID", uuid);
        method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        if (nbt.method_25928("UUID")) {
            uuid = nbt.method_25926("UUID");
        }
        method_5749(nbt);
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }
}
