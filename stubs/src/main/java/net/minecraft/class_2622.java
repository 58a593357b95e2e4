// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.BlockEntityUpdateS2CPacket (intermediary
// class_2622): the position, type and data (toInitialChunkDataNbt) of a block entity, as the client is sent
// them; with the block's state, which the game's chunk and block update packets would have given the client.
package net.minecraft;

public final class class_2622 implements class_2596<Object> {
    private final class_2338 pos;
    private final class_2591<?> type;
    private final class_2680 state;
    private final class_2487 nbt;

    private class_2622(class_2586 blockEntity) {
        this.pos = blockEntity.method_11016();
        this.type = blockEntity.method_11017();
        this.state = blockEntity.method_11010();
        this.nbt = blockEntity.method_16887(blockEntity.method_10997().method_30349());
    }

    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity);
    }

    public class_2338 method_11293() {
        return pos;
    }

    public class_2591<?> method_11291() {
        return type;
    }

    public class_2680 state() {
        return state;
    }

    public class_2487 method_11290() {
        return nbt;
    }
}
