// Stand-in for Fabric Loader's Knot launcher: calls the mods' entrypoints (main, then client on the
// client side), then hands over to the stand-in game: on the server side a dedicated server over the
// run folder that ticks every 50 ms, runs each line of standard input as a console command, and stops
// when standard input ends; on the client side KnotClient's game (integrated server, client, one player).
package net.fabricmc.loader.impl.launch.knot;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_2168;
import net.minecraft.server.MinecraftServer;

public final class Knot {
    private static final long TICK_MILLIS = 50;
    private static boolean initialized;

    private Knot() {
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Runs the entrypoints once per JVM, as the game's start does. */
    public static synchronized void initializeMods() {
        if (initialized) {
            return;
        }
        initialized = true;
        StandInLoader loader = StandInLoader.INSTANCE;
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        if (loader.getEnvironmentType() == EnvType.CLIENT) {
            loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        }
    }

    /**
     * Starts a dedicated server over runDirectory and returns it, started (for tests and main). If the mods
     * are not initialized yet, they are, on the server side with runDirectory as the game folder.
     */
    public static MinecraftServer startServer(Path runDirectory) {
        synchronized (Knot.class) {
            if (!initialized) {
                StandInLoader.INSTANCE.setEnvironmentType(EnvType.SERVER);
                StandInLoader.INSTANCE.setGameDir(runDirectory);
            }
            initializeMods();
        }
        MinecraftServer server = new MinecraftServer(runDirectory);
        server.start();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        initializeMods();
        if (StandInLoader.INSTANCE.getEnvironmentType() == EnvType.SERVER) {
            runDedicatedServer(startServer(StandInLoader.INSTANCE.getGameDir()));
        } else {
            KnotClient.runClient(KnotClient.startClient(StandInLoader.INSTANCE.getGameDir(), "Player"));
        }
    }

    private static void runDedicatedServer(MinecraftServer server) throws InterruptedException {
        runUntilInputEnds(command -> server.execute(() -> runConsoleCommand(server, command)), server::tick);
        server.stop();
    }

    /** Ticks every 50 ms until standard input ends; each non-empty input line (a leading / dropped) goes to onCommand. */
    static void runUntilInputEnds(Consumer<String> onCommand, Runnable tick) throws InterruptedException {
        AtomicBoolean inputOpen = new AtomicBoolean(true);
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String command = line.strip();
                    if (!command.isEmpty()) {
                        onCommand.accept(command.startsWith("/") ? command.substring(1) : command);
                    }
                }
            } catch (IOException exception) {
                System.err.println("Console input failed: " + exception);
            }
            inputOpen.set(false);
        }, "Console handler");
        console.setDaemon(true);
        console.start();
        long nextTick = System.currentTimeMillis();
        // The loop ends when standard input closes, and the server is stopped after it; the game's
        // dedicated server keeps running then.
        while (inputOpen.get()) {
            tick.run();
            // nextTick is never reset, so late ticks run back to back until the schedule is met;
            // the game's server skips ticks once it is over 2 s behind.
            nextTick += TICK_MILLIS;
            long wait = nextTick - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    private static void runConsoleCommand(MinecraftServer server, String command) {
        class_2168 source = server.method_3739();
        try {
            server.method_3734().method_9235().execute(command, source);
        } catch (CommandSyntaxException exception) {
            System.out.println(exception.getMessage());
        }
    }
}
