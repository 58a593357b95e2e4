// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.OpenScreenS2CPacket (intermediary class_3944):
// the server opened a screen handler for the player; the client opens its screen over its own copy.
package net.minecraft;

public final class class_3944 implements class_2596<Object> {
    private final int syncId;
    private final class_3917<?> screenHandlerType;
    private final class_2561 name;

    public class_3944(int syncId, class_3917<?> screenHandlerType, class_2561 name) {
        this.syncId = syncId;
        this.screenHandlerType = screenHandlerType;
        this.name = name;
    }

    public int syncId() {
        return syncId;
    }

    public class_3917<?> screenHandlerType() {
        return screenHandlerType;
    }

    public class_2561 name() {
        return name;
    }
}
