// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (intermediary class_310): the one client, with
// its player and world, the open screen, options, text renderer, HUD and sound manager. No window: the
// scaled window is 427x240 (854x480 at GUI scale 2). No thread of its own: the host calls method_1574 (tick)
// and render() (one frame: the HUD then the screen, drawn into one class_332 whose text a test can read),
// and the thread that created the client is the client thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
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

    /** Stand-in for one frame: clears the draw context, renders the HUD (when in a world) and then the open screen. */
    public void render() {
        drawContext.clearDrawnText();
        if (field_1687 != null) {
            field_1705.method_1753(drawContext, renderTickCounter);
        }
        if (field_1755 != null) {
            field_1755.method_25394(drawContext, -1, -1, renderTickCounter.method_60637(false));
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
