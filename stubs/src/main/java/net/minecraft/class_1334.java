// Stand-in for Minecraft's net.minecraft.entity.ai.control.JumpControl (intermediary class_1334): records a
// jump request; with no physics here the jump gives an upward velocity and nothing more.
package net.minecraft;

public class class_1334 {
    private final class_1308 entity;
    private boolean active;

    public class_1334(class_1308 entity) {
        this.entity = entity;
    }

    public void method_6233() {
        this.active = true;
    }

    public void method_6234() {
        if (active) {
            class_243 velocity = entity.method_18798();
            entity.method_18800(velocity.field_1352, 0.42, velocity.field_1350);
            active = false;
        }
    }
}
