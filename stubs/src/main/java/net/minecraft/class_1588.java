// Stand-in for Minecraft's net.minecraft.entity.mob.HostileEntity (intermediary class_1588): a mob with an
// attack damage attribute; also the plain type of the hostile vanilla mobs registered in EntityType.
package net.minecraft;

public class class_1588 extends class_1314 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
        method_26824(class_5134.field_23721);
    }
}
