// Stand-in for Minecraft's net.minecraft.entity.damage.DamageSource (intermediary class_1282): what dealt
// the damage (source) and who is to blame (attacker); no damage type registry here.
package net.minecraft;

public class class_1282 {
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_1297 source, class_1297 attacker) {
        this.source = source;
        this.attacker = attacker;
    }

    public class_1297 method_5526() {
        return source;
    }

    public class_1297 method_5529() {
        return attacker;
    }

    @Override
    public String toString() {
        return "DamageSource (" + source + ", " + attacker + ")";
    }
}
