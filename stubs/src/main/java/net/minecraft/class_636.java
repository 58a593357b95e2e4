// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerInteractionManager (intermediary class_636):
// the client's side of block and entity interactions (none is sent from here).
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private final class_634 networkHandler;

    public class_636(class_310 client, class_634 networkHandler) {
        this.client = client;
        this.networkHandler = networkHandler;
    }
}
