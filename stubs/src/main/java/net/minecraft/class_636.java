// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636):
// the client's side of block and entity interactions: of them only slot clicks are sent, to the server's
// screen handler, as the game's click slot packet does (the client's copy of the handler is not predicted).
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private final class_634 networkHandler;

    public class_636(class_310 client, class_634 networkHandler) {
        this.client = client;
        this.networkHandler = networkHandler;
    }

    /** clickSlot: the server's open handler of that sync id takes the click, if the player can still use it. */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        // The player argument is ignored here; the game clicks that player's own handler first,
        // then sends the packet.
        class_3222 serverPlayer = networkHandler.serverPlayer();
        serverPlayer.method_5682().execute(() -> {
            class_1703 handler = serverPlayer.field_7512;
            if (handler != null && handler.field_7763 == syncId && handler.method_7597(serverPlayer)) {
                handler.method_7593(slotId, button, actionType, serverPlayer);
            }
        });
    }
}
