// Stand-in for Minecraft's net.minecraft.world.explosion.Explosion (intermediary class_1927): an explosion of
// a power at a point, caused by an entity (or none). affectWorld() turns the blocks within the power's radius
// to air, except explosion-proof ones (resistance 1200 and more); it damages no entity.
package net.minecraft;

public class class_1927 {
    private final class_1937 field_9187;
    private final class_1297 field_9185;
    private final double field_9195;
    private final double field_9192;
    private final double field_9189;
    private final float power;

    public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power) {
        this.field_9187 = world;
        this.field_9185 = entity;
        this.field_9195 = x;
        this.field_9192 = y;
        this.field_9189 = z;
        this.power = power;
    }

    /**
     * The particles flag is ignored here; in the game, when it is set, the client adds the
     * explosion particles.
     */
    public void method_8350(boolean particles) {
        if (field_9187.method_8608()) {
            return;
        }
        class_2338 center = class_2338.method_49637(field_9195, field_9192, field_9189);
        int radius = class_3532.method_15384(power);
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -radius, -radius), center.method_10069(radius, radius, radius))) {
            if (pos.method_40081(field_9195 - 0.5, field_9192 - 0.5, field_9189 - 0.5) <= (double) power * power
                    && !field_9187.method_8320(pos).method_26215()
                    && field_9187.method_8320(pos).method_26204().field_23155.resistance < 1200.0F) {
                field_9187.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
    }
}
