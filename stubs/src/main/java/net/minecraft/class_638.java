// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (intermediary class_638): the client's copy of
// a world. It holds the entities added to it (the local player, and whatever a test adds with
// method_8649), the blocks and block entities of the updates the server sent, no chunks and no server;
// tickEntities ticks the entities once per client tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    private final class_634 networkHandler;
    private final List<class_1297> entities = new ArrayList<>();

    public class_638(class_634 networkHandler, class_5321<class_1937> registryKey) {
        super(registryKey, true);
        this.networkHandler = networkHandler;
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 leastStatus, boolean create) {
        // Always null here, even with create set; the game's client chunk manager gives an empty
        // chunk then.
        return null;
    }

    /** Adds the entity to this world (as the client does when the server sends it), unless removed or already here. */
    @Override
    public boolean method_8649(class_1297 entity) {
        removeRemovedEntities();
        if (entity.method_31481() || entities.stream().anyMatch(present -> present.method_5667().equals(entity.method_5667()))) {
            return false;
        }
        entity.method_51502(this);
        entities.add(entity);
        return true;
    }

    public Iterable<class_1297> method_18112() {
        removeRemovedEntities();
        return List.copyOf(entities);
    }

    /** Stand-in for the client world's entity tick: ticks each entity once. */
    public void tickEntities() {
        removeRemovedEntities();
        for (class_1297 entity : List.copyOf(entities)) {
            if (!entity.method_31481()) {
                entity.method_5773();
            }
        }
        removeRemovedEntities();
    }

    private void removeRemovedEntities() {
        entities.removeIf(class_1297::method_31481);
    }

    @Override
    public List<class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : method_18112()) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : method_18112()) {
            if (entityClass.isInstance(entity) && entity.method_5829().method_994(box) && predicate.test(entityClass.cast(entity))) {
                found.add(entityClass.cast(entity));
            }
        }
        return found;
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : method_18112()) {
            T cast = filter.method_31796(entity);
            if (cast != null && entity.method_5829().method_994(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }
}
