// Stand-in for Fabric Loader's KnotClient: the client side of the stand-in game. startClient starts the
// integrated server, creates the client and joins one local player: a ServerPlayerEntity on the server and a
// ClientPlayerEntity (same profile, so same UUID) in a ClientWorld on the client. Payloads travel both ways
// through their registered codecs: the client's network handler hands C2S payloads to ServerPlayNetworking,
// and the server's payloads for the local player come to ClientPlayNetworking (those sent while the player
// joins wait until the client has its world and player, as the game's join packet comes first; a respawned
// player takes the local player's connection over, and the client follows it); of the
// packets sent to the local player, the client's network handler takes those it handles at the start of the
// next client tick (a packet comes in on the network thread). tick runs
// one game tick: the server's, the client's (START/END_CLIENT_TICK) and one frame (HUD callback, screen).
package net.fabricmc.loader.impl.launch.knot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class KnotClient {

    private static class_3244 localConnection;
    private static List<class_8710> joinPayloads;

    private KnotClient() {
    }

    /**
     * Starts the integrated server over runDirectory, the client, and joins the local player named playerName;
     * returns the client (its server: method_1576). If the mods are not initialized yet, they are, on the
     * client side with runDirectory as the game folder.
     */
    public static class_310 startClient(Path runDirectory, String playerName) {
        synchronized (Knot.class) {
            if (!Knot.isInitialized()) {
                StandInLoader.INSTANCE.setEnvironmentType(EnvType.CLIENT);
                StandInLoader.INSTANCE.setGameDir(runDirectory);
            }
            Knot.initializeMods();
        }
        MinecraftServer server = new MinecraftServer(runDirectory);
        server.start();
        class_310 client = new class_310();
        client.setServer(server);
        ServerPlayNetworking.setClientReceiver(KnotClient::toClient);
        joinPayloads = new ArrayList<>();
        class_3222 serverPlayer = server.joinPlayer(playerName);
        // a single-player world with cheats on: the host is an operator
        server.method_3760().setPermissionLevel(serverPlayer.method_5667(), 4);
        class_634 networkHandler = new class_634(client, serverPlayer);
        class_638 world = new class_638(networkHandler, serverPlayer.method_37908().method_27983());
        class_746 player = new class_746(client, world, networkHandler);
        player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
                serverPlayer.method_36454(), serverPlayer.method_36455());
        world.method_8649(player);
        client.field_1687 = world;
        client.field_1724 = player;
        client.field_1761 = new class_636(client, networkHandler);
        class_3244.setClientReceiver((receiver, packet) -> {
            if (receiver.field_13987 == localConnection) {
                client.queue(() -> networkHandler.onPacket(packet));
            }
        });
        localConnection = serverPlayer.field_13987;
        List<class_8710> waiting = joinPayloads;
        joinPayloads = null;
        for (class_8710 payload : waiting) {
            ClientPlayNetworking.receive(payload);
        }
        return client;
    }

    /** A payload the server sent: to the local client if it is for the local player, else kept by its handler. */
    private static void toClient(class_3222 player, class_8710 payload) {
        if (localConnection != null && player.field_13987 == localConnection) {
            ClientPlayNetworking.receive(payload);
        } else if (localConnection == null && joinPayloads != null) {
            joinPayloads.add(payload);
        } else {
            player.field_13987.sentPayloads.add(payload);
        }
    }

    /**
     * One game tick: the integrated server's tick, then the client's (the local player is where the server has
     * it), then one frame.
     */
    public static void tick(class_310 client) {
        client.method_1576().tick();
        class_746 player = client.field_1724;
        if (player != null && localConnection != null) {
            class_3222 localPlayer = localConnection.field_14140;
            // The client player only follows the server player's position; in the game the client
            // moves its own player and sends the moves to the server.
            player.method_5814(localPlayer.method_23317(), localPlayer.method_23318(), localPlayer.method_23321());
        }
        client.method_1574();
        client.render();
    }

    /** Leaves the game: the screen is closed and the integrated server stops. */
    public static void stopClient(class_310 client) {
        client.method_1507(null);
        client.method_1576().stop();
        ServerPlayNetworking.setClientReceiver(null);
        class_3244.setClientReceiver(null);
        localConnection = null;
        client.field_1724 = null;
        client.field_1687 = null;
    }

    /** Runs the game every 50 ms until standard input ends; each input line is a chat command of the player. */
    static void runClient(class_310 client) throws InterruptedException {
        Knot.runUntilInputEnds(command -> client.execute(() -> client.method_1562().method_45730(command)), () -> tick(client));
        stopClient(client);
    }
}
