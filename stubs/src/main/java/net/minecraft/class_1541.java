// Stand-in for Minecraft's net.minecraft.entity.TntEntity (intermediary class_1541): primed TNT, whose fuse
// burns down as it ticks; at its end the TNT is gone and explodes with power 4, as the game's does.
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1299<? extends class_1541> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (--fuse <= 0) {
            method_31472();
            if (!method_37908().method_8608()) {
                new class_1927(method_37908(), this, method_23317(), method_23318() + 0.0625, method_23321(), 4.0F).method_8350(true);
            }
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /**
     * Saves nothing, not even the fuse the game keeps.
     */
    @Override
    protected void method_5652(class_2487 nbt) {
    }

    @Override
    protected void method_5749(class_2487 nbt) {
    }
}
