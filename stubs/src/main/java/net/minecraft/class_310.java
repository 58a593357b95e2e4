// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (intermediary class_310): the one client, with
// its player and world, the open screen, options, text renderer, HUD and sound manager. No window: the
// scaled window is 427x240 (854x480 at GUI scale 2). No thread of its own: the host calls method_1574 (tick)
// and render() (one frame: the world's entities and block entities, the HUD then the screen, drawn into one
// class_332 whose text a test can read), and the thread that created the client is the client thread.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    public static final int SCALED_WIDTH = 427;
    public static final int SCALED_HEIGHT = 240;

    private static class_310 instance;

    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    private final class_898 entityRenderDispatcher = new class_898(this);
    private final class_918 itemRenderer = new class_918();
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final class_9779 renderTickCounter = new class_9779.class_9780(1.0F);
    private final class_332 drawContext = new class_332(this);
    private final Map<class_2591<?>, class_827<?>> blockEntityRenderers = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private MinecraftServer server;

    public class_310() {
        this.field_1705 = new class_329(this);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Opens the screen (null closes the open one): the old screen is told it is removed, the new one is initialized. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        // Null stays null here; the game swaps in the title screen without a world, and may show
        // the death screen when the player is dead.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }

    /** One client tick: queued tasks, the open screen's tick and the world's entities, between the tick events. */
    public void method_1574() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1687 != null) {
            field_1687.tickEntities();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Stand-in for one frame: clears what the last frame drew, renders the world's entities (but the camera's
     * player) through the entity render dispatcher, its block entities through their registered renderers and
     * the HUD (when in a world), and then the open screen.
     */
    public void render() {
        drawContext.clearDrawnText();
        field_1772.clearDrawnInWorld();
        itemRenderer.clearRendered();
        if (field_1687 != null) {
            renderEntities();
            renderBlockEntities();
            field_1705.method_1753(drawContext, renderTickCounter);
        }
        if (field_1755 != null) {
            field_1755.method_25394(drawContext, -1, -1, renderTickCounter.method_60637(false));
        }
    }

    private void renderEntities() {
        float tickDelta = renderTickCounter.method_60637(false);
        for (class_1297 entity : field_1687.method_18112()) {
            if (entity == field_1724) {
                continue;
            }
            double x = entity.method_23317() - (field_1724 == null ? 0.0 : field_1724.method_23317());
            double y = entity.method_23318() - (field_1724 == null ? 0.0 : field_1724.method_23320());
            double z = entity.method_23321() - (field_1724 == null ? 0.0 : field_1724.method_23321());
            entityRenderDispatcher.method_3954(entity, x, y, z, entity.method_36454(), tickDelta, new class_4587(), null, 15728880);
        }
    }

    @SuppressWarnings("unchecked")
    private void renderBlockEntities() {
        for (class_2586 blockEntity : field_1687.blockEntities()) {
            class_827<class_2586> renderer = (class_827<class_2586>) blockEntityRenderers.computeIfAbsent(blockEntity.method_11017(), type -> {
                class_5614<?> factory = BlockEntityRendererRegistry.get(type);
                return factory == null ? null : factory.create(new class_5614.class_5615());
            });
            if (renderer != null) {
                renderer.method_3569(blockEntity, renderTickCounter.method_60637(false), new class_4587(), null, 15728880, 655360);
            }
        }
    }

    /** Stand-in: the draw context of the frames, with the text the last frame drew. */
    public class_332 drawContext() {
        return drawContext;
    }

    /** Runs the task now on the client thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in for a packet handed over by the network thread: the task runs at the start of the next tick. */
    public void queue(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** The integrated server in this process, or null. */
    public MinecraftServer method_1576() {
        return server;
    }

    /** isIntegratedServerRunning: whether this client runs the server it plays on. */
    public boolean method_1496() {
        return server != null;
    }

    /** Stand-in: the host sets the integrated server it started. */
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }
}
