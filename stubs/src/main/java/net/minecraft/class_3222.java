// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerEntity (intermediary class_3222): a
// player on the server, with an offline-mode UUID from its name, its connection (class_3244), its
// interaction manager (game mode, block breaking), its advancements, the screen it has open, the chat
// messages it was sent (kept in order, and sent on its connection as the game's message packet), its moves
// between worlds and the copy made of it on respawn (copyFrom, which fires Fabric's COPY_FROM).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    public final class_3225 field_13974;
    private final MinecraftServer server;
    private final class_2985 advancementTracker;
    private final List<class_2561> receivedMessages = new ArrayList<>();
    private int screenHandlerSyncId;
    private boolean disconnected;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, world.method_43126(), 0.0F, new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
        this.field_13974 = new class_3225(this);
        this.advancementTracker = new class_2985(this);
        // Each player makes its own connection here, unlike the game, where the player manager
        // gives a player its connection as it joins.
        this.field_13987 = new class_3244(server, this);
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    public class_2985 method_14236() {
        return advancementTracker;
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void method_14031() {
        disconnected = true;
    }

    @Override
    public boolean method_7337() {
        return field_13974.method_14257() == class_1934.field_9220;
    }

    @Override
    public boolean method_7325() {
        return field_13974.method_14257() == class_1934.field_9219;
    }

    /** Operator level from the server's ops list. */
    @Override
    protected int method_5211() {
        return server.method_3760().getPermissionLevel(method_5667());
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        receivedMessages.add(message);
        field_13987.method_14364(new class_7439(message, overlay));
    }

    /** The chat and overlay messages sent to this player, oldest first. */
    public List<class_2561> receivedMessages() {
        return receivedMessages;
    }

    /**
     * The respawned player takes over the old one, as the game's copyFrom does (called by respawnPlayer); of it
     * only Fabric's COPY_FROM is kept here: the stand-in copies none of the vanilla data.
     */
    public void method_14203(class_3222 oldPlayer, boolean alive) {
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(oldPlayer, this, alive);
    }

    /** Into another world the player goes itself (no copy), and Fabric's AFTER_PLAYER_CHANGE_WORLD is fired. */
    @Override
    public class_1297 method_5731(class_5454 target) {
        class_3218 origin = method_51469();
        class_3218 destination = target.world();
        if (method_31481() || destination == null || destination == origin) {
            return super.method_5731(target);
        }
        method_5808(target.pos().field_1352, target.pos().field_1351, target.pos().field_1350, target.yaw(), target.pitch());
        method_18799(target.velocity());
        destination.method_8649(this);
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, origin, destination);
        target.postDimensionTransition().onTransition(this);
        return this;
    }

    @Override
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) {
            return OptionalInt.empty();
        }
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) {
            return OptionalInt.empty();
        }
        // The handler open until now is simply replaced, unlike the game, which closes the
        // player's open screen before opening another.
        field_7512 = handler;
        field_13987.method_14364(new class_3944(screenHandlerSyncId, handler.getType(), factory.method_5476()));
        return OptionalInt.of(screenHandlerSyncId);
    }
}
