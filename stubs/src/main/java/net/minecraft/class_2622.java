// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.BlockEntityUpdateS2CPacket (intermediary
// class_2622): the block entity whose data a client is sent.
package net.minecraft;

public final class class_2622 implements class_2596<Object> {
    private final class_2586 blockEntity;

    private class_2622(class_2586 blockEntity) {
        this.blockEntity = blockEntity;
    }

    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity);
    }

    public class_2586 blockEntity() {
        return blockEntity;
    }
}
