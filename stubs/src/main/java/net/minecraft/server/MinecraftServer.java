// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a server over a run folder (its world save in
// <run>/world), with an overworld and a nether, players, data packs (the classpath's data/ and the
// world's datapacks/), advancements and commands. No thread of its own: the host (Knot, or a test)
// calls start(), tick() and stop(), and the thread that called start() is the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3324;
import net.minecraft.class_4013;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6861;
import net.minecraft.class_7157;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Path runDirectory;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_3283 dataPackManager;
    private final class_2989 advancementLoader = new class_2989();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_2170 commandManager;
    private Thread serverThread;
    private volatile boolean stopping;
    private int ticks;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory.toAbsolutePath().normalize();
        this.dataPackManager = new class_3283(method_27050(class_5218.field_24186));
    }

    /** Starts the game as a dedicated server does: commands, worlds, the data-pack load, then the lifecycle events. */
    public void start() {
        serverThread = Thread.currentThread();
        commandManager = new class_2170(class_2170.class_5364.field_25421, new class_7157() {
        });
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179));
        worlds.put(class_1937.field_25180, new class_3218(this, class_1937.field_25180));
        dataPackManager.method_14445();
        dataPackManager.method_14447(dataPackManager.method_29206());
        loadResources(false).join();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (class_3218 world : worlds.values()) {
            ServerWorldEvents.LOAD.invoker().onWorldLoad(this, world);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        LOGGER.info("Done: server started over {}", runDirectory);
    }

    /** One server tick: queued tasks, then the tick events around each world's tick. */
    public void tick() {
        runTasks();
        ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 world : worlds.values()) {
            ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(world);
            world.method_18765(() -> true);
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        runTasks();
        stopping = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3222 player : new ArrayList<>(playerManager.method_14571())) {
            disconnectPlayer(player);
        }
        for (class_3218 world : worlds.values()) {
            world.method_17983().method_125();
            ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, world);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** A player named name joins in the overworld: added to the player list and the world, then JOIN is fired. */
    public class_3222 joinPlayer(String name) {
        class_3218 world = method_30002();
        class_3222 player = new class_3222(this, world, name);
        playerManager.method_14571().add(player);
        world.method_8649(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, payload -> ServerPlayNetworking.send(player, payload), this);
        return player;
    }

    /** The player leaves: DISCONNECT is fired, then the player is taken off the player list and out of its world. */
    public void disconnectPlayer(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        playerManager.method_14611(player);
    }

    /** Runs the task now on the server thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (serverThread == null || Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Enables the given packs and reloads them, as /reload does. Done at once; the future is already complete. */
    public CompletableFuture<Void> method_29439(Collection<String> dataPacks) {
        dataPackManager.method_14447(dataPacks);
        return loadResources(true);
    }

    /**
     * Loads the enabled packs: the advancements, then every SERVER_DATA listener registered through
     * ResourceManagerHelper; a reload (not the first load) fires START_ and END_DATA_PACK_RELOAD around it.
     */
    private CompletableFuture<Void> loadResources(boolean reload) {
        class_6861 resourceManager = new class_6861(class_3264.field_14190, dataPackManager.enabledRoots());
        if (reload) {
            ServerLifecycleEvents.START_DATA_PACK_RELOAD.invoker().startDataPackReload(this, resourceManager);
        }
        try {
            advancementLoader.method_14491(resourceManager);
            for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14190).listeners()) {
                if (listener instanceof class_4013 reloader) {
                    reloader.method_14491(resourceManager);
                }
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to load data packs", exception);
            if (reload) {
                ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, resourceManager, false);
            }
            return CompletableFuture.failedFuture(exception);
        }
        if (reload) {
            ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, resourceManager, true);
        }
        return CompletableFuture.completedFuture(null);
    }

    public boolean method_16043() {
        return stopping;
    }

    public Path method_27050(class_5218 savePath) {
        return runDirectory.resolve("world").resolve(savePath.method_27423()).normalize();
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public Iterable<class_3218> method_3738() {
        // A snapshot in this stub, unlike Minecraft, which returns the live values view of its
        // world map.
        return List.copyOf(worlds.values());
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3283 method_3836() {
        return dataPackManager;
    }

    public class_2989 method_3851() {
        return advancementLoader;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** The console's command source: permission level 4, in the overworld. */
    public class_2168 method_3739() {
        return new class_2168(this, method_30002(), null, 4);
    }

    public class_5455 method_30611() {
        return class_5455.INSTANCE;
    }

    public int method_3780() {
        return ticks;
    }
}
