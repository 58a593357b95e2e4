// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents: fired when a
// server world loads a chunk. The real callback names the loaded chunk as a WorldChunk; here its
// supertype Chunk (class_2791), whose members are all that the mod uses.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2791;
import net.minecraft.class_3218;

public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class, callbacks -> (world, chunk) -> {
        for (Load callback : callbacks) {
            callback.onChunkLoad(world, chunk);
        }
    });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(class_3218 world, class_2791 chunk);
    }
}
