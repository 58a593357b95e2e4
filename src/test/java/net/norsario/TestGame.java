package net.norsario;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/** The mod started as a single-player game starts it: the loader's entrypoints, the integrated server, one player. */
public final class TestGame implements AutoCloseable {
    /**
     * Floors go at this y; the tests stand players and mobs at y 64, one block higher.
     */
    public static final int GROUND_Y = 63;

    public final class_310 client;
    public final MinecraftServer server;
    public final class_3222 player;

    private TestGame(class_310 client) {
        this.client = client;
        this.server = client.method_1576();
        this.player = client.method_1562().serverPlayer();
    }

    /**
     * Starts the client in runDirectory with the player named "Player"; close() stops it, so tests
     * hold the game in try-with-resources.
     */
    public static TestGame start(Path runDirectory) {
        return new TestGame(KnotClient.startClient(runDirectory, "Player"));
    }

    /**
     * Zero or a negative count runs no tick.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            KnotClient.tick(client);
        }
    }

    /**
     * Runs body with the JSON merged into config/norsario/file (a JSON array replaces it), loaded as a data-pack
     * reload loads the mod's config; then the file is put back and loaded again, for the tests that follow.
     */
    public void withConfig(String file, String json, Runnable body) {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("norsario").resolve(file);
        try {
            // Read before anything is written, so the finally block can put back the exact text; a
            // missing file throws here, before any change.
            String original = Files.readString(path);
            JsonElement changed = JsonParser.parseString(json);
            // Only a JSON object is merged, member by member, with json winning: {"a":1,"b":2}
            // merged with {"b":3} gives {"a":1,"b":3}. The original must then be an object too, or
            // getAsJsonObject throws. An array or primitive replaces the whole file.
            if (changed.isJsonObject()) {
                JsonObject merged = JsonParser.parseString(original).getAsJsonObject();
                changed.getAsJsonObject().entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
                changed = merged;
            }
            Files.writeString(path, changed.toString());
            // join() waits for the reload, so body runs against the changed config.
            server.method_29439(server.method_3836().method_29210()).join();
            try {
                body.run();
            } finally {
                Files.writeString(path, original);
                server.method_29439(server.method_3836().method_29210()).join();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A floor of the block at GROUND_Y over x0..x1, z0..z1. */
    public static void ground(class_3218 world, class_2248 block, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                world.method_8501(new class_2338(x, GROUND_Y, z), block.method_9564());
            }
        }
    }

    /** A start of the vanilla structure in the given chunk, one piece over the box, where structure look-ups find it. */
    public static class_3449 structure(class_3218 world, String id, class_1923 chunk, class_3341 box) {
        class_3449 start = new class_3449(world.method_30349().method_30530(class_7924.field_41246).method_10223(class_2960.method_60654(id)),
                chunk, List.of(new class_3443(box)));
        world.structureStarts().add(start);
        return start;
    }

    /** A start of the vanilla structure filling the chunk from GROUND_Y - 4 to GROUND_Y + 12. */
    public static class_3449 structure(class_3218 world, String id, int chunkX, int chunkZ) {
        // Chunk coordinate to its first block: chunk 12 starts at x 192, and the box ends at 192 +
        // 15 = 207.
        int x = chunkX << 4;
        int z = chunkZ << 4;
        return structure(world, id, new class_1923(chunkX, chunkZ), new class_3341(x, GROUND_Y - 4, z, x + 15, GROUND_Y + 12, z + 15));
    }

    /** The player right-clicks the entity with the main hand, as the game fires UseEntityCallback. */
    public static class_1269 rightClick(class_3222 player, class_1297 entity) {
        return UseEntityCallback.EVENT.invoker().interact(player, player.method_51469(), class_1268.field_5808, entity, null);
    }

    @Override
    public void close() {
        KnotClient.stopClient(client);
    }
}
