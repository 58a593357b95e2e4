// Stand-in for Minecraft's net.minecraft.block.entity.BlockEntityTicker (intermediary class_5558): run by the
// world's tick for each block entity whose block gives one.
package net.minecraft;

@FunctionalInterface
public interface class_5558<T extends class_2586> {
    void method_31703(class_1937 world, class_2338 pos, class_2680 state, T blockEntity);
}
