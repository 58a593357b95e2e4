package net.norsario;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod started as a single-player game starts it: the loader's entrypoints, the integrated server, one player. */
public final class TestGame implements AutoCloseable {
    public final class_310 client;
    public final MinecraftServer server;
    public final class_3222 player;

    private TestGame(class_310 client) {
        this.client = client;
        this.server = client.method_1576();
        this.player = client.method_1562().serverPlayer();
    }

    public static TestGame start(Path runDirectory) {
        return new TestGame(KnotClient.startClient(runDirectory, "Player"));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            KnotClient.tick(client);
        }
    }

    @Override
    public void close() {
        KnotClient.stopClient(client);
    }
}
