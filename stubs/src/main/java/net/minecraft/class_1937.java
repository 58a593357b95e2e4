// Stand-in for Minecraft's net.minecraft.world.World (intermediary class_1937).
package net.minecraft;

public abstract class class_1937 implements class_4538 {
    public final class_5819 field_9229 = class_5819.method_43049(System.nanoTime());
    @Override
    public class_5455 method_30349() {
        return class_5455.INSTANCE;
    }

    public class_5819 method_8409() {
        return field_9229;
    }
}
