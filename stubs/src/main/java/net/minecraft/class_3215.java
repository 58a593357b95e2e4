// Stand-in for Minecraft's net.minecraft.server.world.ServerChunkManager (intermediary class_3215): the
// server world's chunks and chunk tickets. Every chunk of the stand-in is loaded (nothing is generated);
// the first time a chunk is handed out, CHUNK_LOAD is fired as Fabric does. Tickets are kept in a list and
// dropped when their type's expiry has passed.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;

public class class_3215 {
    private final class_3218 world;
    private final Map<Long, class_2791> chunks = new HashMap<>();
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private final class_2794 chunkGenerator;
    private final class_7869 structurePlacementCalculator;

    /** A chunk ticket: its type, chunk, radius, argument and the world time it was added at. */
    public record Ticket<T>(class_3230<T> type, class_1923 pos, int radius, T argument, long addedAt) {
    }

    public class_3215(class_3218 world) {
        this.world = world;
        this.chunkGenerator = new class_2794();
        this.structurePlacementCalculator = new class_7869(world);
    }

    public class_2794 method_12129() {
        return chunkGenerator;
    }

    public class_7869 method_46642() {
        return structurePlacementCalculator;
    }

    public boolean method_12123(int chunkX, int chunkZ) {
        return true;
    }

    public class_2791 method_12121(int chunkX, int chunkZ, class_2806 leastStatus, boolean create) {
        long key = new class_1923(chunkX, chunkZ).method_8324();
        // leastStatus and create are ignored; the game returns null for an unloaded chunk when
        // create is false.
        class_2791 chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new class_2791(world, new class_1923(chunkX, chunkZ));
            chunks.put(key, chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, chunk);
        }
        return chunk;
    }

    private CompletableFuture<class_9259<class_2791>> method_14134(int chunkX, int chunkZ, class_2806 leastStatus, boolean create) {
        return CompletableFuture.completedFuture(new class_9259.class_9261<>(method_12121(chunkX, chunkZ, leastStatus, create)));
    }

    public void method_14128(class_2338 pos) {
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        // Loads at once; the game's ticket only schedules loading.
        method_12121(pos.field_9181, pos.field_9180, class_2806.field_12803, true);
        tickets.add(new Ticket<>(type, pos, radius, argument, world.method_8510()));
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.removeIf(ticket -> ticket.type() == type && ticket.pos().equals(pos) && ticket.radius() == radius
                && sameArgument(type, ticket.argument(), argument));
    }

    private static <T> boolean sameArgument(class_3230<T> type, Object held, T argument) {
        @SuppressWarnings("unchecked")
        T heldArgument = (T) held;
        return type.method_14292().compare(heldArgument, argument) == 0;
    }

    /** The tickets held now, oldest first. */
    public List<Ticket<?>> tickets() {
        return Collections.unmodifiableList(tickets);
    }

    /** Drops the tickets whose type's expiry has passed. */
    public void method_12127(BooleanSupplier shouldKeepTicking, boolean tickChunks) {
        long now = world.method_8510();
        tickets.removeIf(ticket -> ticket.type().method_20629() > 0 && now - ticket.addedAt() >= ticket.type().method_20629());
    }
}
