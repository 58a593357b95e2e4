// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerEntity (intermediary class_746): the local
// player on the client, with its connection (field_3944) and the profile that the connection gives. The
// client does not know its game mode here: it is neither creative nor spectator.
package net.minecraft;

public class class_746 extends class_1657 {
    public final class_634 field_3944;
    private final class_310 client;

    public class_746(class_310 client, class_638 world, class_634 networkHandler) {
        super(world, world.method_43126(), 0.0F, networkHandler.method_2879());
        this.client = client;
        this.field_3944 = networkHandler;
    }

    /**
     * Always false here; in the game both follow the player's game mode.
     */
    @Override
    public boolean method_7337() {
        return false;
    }

    @Override
    public boolean method_7325() {
        return false;
    }
}
