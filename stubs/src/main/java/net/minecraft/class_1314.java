// Stand-in for Minecraft's net.minecraft.entity.mob.PathAwareEntity (intermediary class_1314); also the
// plain type of the passive vanilla mobs registered in EntityType.
package net.minecraft;

public class class_1314 extends class_1308 {
    protected class_1314(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
    }
}
