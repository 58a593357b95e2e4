// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634): the
// client's connection. No network: the connection is the local player's on the integrated server in this
// process, whose ServerPlayerEntity it follows (a respawned player takes the connection over). Payloads go
// to ServerPlayNetworking.receive (which encodes and decodes them with the C2S codec) and chat commands to
// the server's command dispatcher, both on the server's executor, with the player as the command source.
// Of the packets the server sends, it handles the opening of a screen handler (class_3944), as the game's
// onOpenScreen does, block entity updates (class_2622): the client world gets the block, and its block
// entity reads the data, as onBlockEntityUpdate does, and chat messages (class_7439, not overlay ones), which
// go to the chat HUD.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_634 {
    private final class_310 client;
    private final class_3244 connection;

    public class_634(class_310 client, class_3222 serverPlayer) {
        this.client = client;
        this.connection = serverPlayer.field_13987;
    }

    public GameProfile method_2879() {
        return serverPlayer().method_7334();
    }

    /** Stand-in: the player on the other end of the connection. */
    public class_3222 serverPlayer() {
        return connection.field_14140;
    }

    /** Stand-in for sending a custom payload packet: the server's receiver gets it for the player. */
    public void sendPayload(class_8710 payload) {
        class_3222 serverPlayer = serverPlayer();
        serverPlayer.method_5682().execute(() -> ServerPlayNetworking.receive(serverPlayer, payload));
    }

    /** Stand-in for the packet handling this client has: a screen handler the server opened gets its screen. */
    public void onPacket(class_2596<?> packet) {
        if (packet instanceof class_3944 openScreen) {
            class_3929.open(openScreen.screenHandlerType(), client, openScreen.syncId(), openScreen.name());
        } else if (packet instanceof class_2622 update && client.field_1687 != null) {
            client.field_1687.method_8652(update.method_11293(), update.state(), 3);
            class_2586 blockEntity = client.field_1687.method_8321(update.method_11293());
            if (blockEntity != null && blockEntity.method_11017() == update.method_11291()) {
                blockEntity.method_58690(update.method_11290(), client.field_1687.method_30349());
            }
        } else if (packet instanceof class_7439 message && !message.overlay()) {
            client.field_1705.method_1743().method_1812(message.content());
        }
    }

    /** Runs the command (without its slash) on the server as the player; errors go back to the player. */
    public void method_45730(String command) {
        class_3222 serverPlayer = serverPlayer();
        MinecraftServer server = serverPlayer.method_5682();
        server.execute(() -> {
            class_2168 source = new class_2168(server, serverPlayer.method_51469(), serverPlayer, serverPlayer.method_5211());
            try {
                server.method_3734().method_9235().execute(command, source);
            } catch (CommandSyntaxException exception) {
                // Sent as plain text. Minecraft's command manager shows the error in red, with the
                // context of the failing input.
                source.method_9213(class_2561.method_43470(exception.getMessage()));
            }
        });
    }
}
