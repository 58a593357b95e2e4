// Stand-in for Minecraft's net.minecraft.server.world.ServerWorld (intermediary class_3218): a world of the
// server holding its entities by UUID, its chunk manager with tickets, its persistent states, structure
// starts (a plain list that a test can fill; the structure look-ups answer from it), raids and points of
// interest. tick() advances the time and ticks the entities and block entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
    private final MinecraftServer server;
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final List<class_3449> structureStarts = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 persistentStateManager = new class_26();
    private final class_5138 structureAccessor = new class_5138(this);
    private final class_3767 raidManager = new class_3767();
    private final class_4153 pointOfInterestStorage = new class_4153();
    /**
     * Always 0 here; the game's seed comes from the world's saved options.
     */
    private final long seed = 0L;

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey) {
        super(registryKey, false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    public long method_8412() {
        return seed;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public class_5138 method_27056() {
        return structureAccessor;
    }

    public class_3767 method_19495() {
        return raidManager;
    }

    public class_4153 method_19494() {
        return pointOfInterestStorage;
    }

    /** The structure starts of this world, in the order they were added; a test adds its own here. */
    public List<class_3449> structureStarts() {
        return structureStarts;
    }

    public void method_8554(class_2338 pos, float angle) {
        // The angle is ignored here; the game stores it with the spawn.
        this.spawnPos = pos.method_10062();
    }

    public void method_29199(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public class_1266 method_8404(class_2338 pos) {
        return new class_1266(timeOfDay);
    }

    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 leastStatus, boolean create) {
        return chunkManager.method_12121(chunkX, chunkZ, leastStatus, create);
    }

    /**
     * Takes the entity in unless it is removed or its UUID is already here; fires ENTITY_LOAD as Fabric does.
     * An entity leaves the world when it is removed or its world is set to another one.
     */
    @Override
    public boolean method_8649(class_1297 entity) {
        removeRemovedEntities();
        if (entity.method_31481() || entities.containsKey(entity.method_5667())) {
            return false;
        }
        entity.method_51502(this);
        entities.put(entity.method_5667(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public class_1297 method_14190(UUID uuid) {
        class_1297 entity = entities.get(uuid);
        return entity == null || gone(entity) ? null : entity;
    }

    public Iterable<class_1297> method_27909() {
        return liveEntities();
    }

    private List<class_1297> liveEntities() {
        List<class_1297> live = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (!gone(entity)) {
                live.add(entity);
            }
        }
        return live;
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : liveEntities()) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : liveEntities()) {
            if (entityClass.isInstance(entity) && entity.method_5829().method_994(box)) {
                T cast = entityClass.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : liveEntities()) {
            T cast = filter.method_31796(entity);
            if (cast != null && entity.method_5829().method_994(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** One tick: the time, each entity, then the block entities and the chunk tickets. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        // Advances always; the game does so only while doDaylightCycle is on.
        timeOfDay++;
        for (class_1297 entity : liveEntities()) {
            if (!gone(entity)) {
                entity.method_5773();
            }
        }
        removeRemovedEntities();
        method_18471();
        // The game ticks the chunk manager before the entities; here it comes after.
        chunkManager.method_12127(shouldKeepTicking, true);
        removeRemovedEntities();
    }

    /** Removed (discarded, killed) or moved to another world. */
    private boolean gone(class_1297 entity) {
        return entity.method_31481() || entity.method_37908() != this;
    }

    /** Drops the entities that are gone, firing ENTITY_UNLOAD for each. */
    private void removeRemovedEntities() {
        List<class_1297> removed = new ArrayList<>();
        entities.values().removeIf(entity -> gone(entity) && removed.add(entity));
        for (class_1297 entity : removed) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    @Override
    public String toString() {
        // The game shows the level name here, not the dimension id.
        return "ServerLevel[" + method_27983().method_29177() + "]";
    }
}
