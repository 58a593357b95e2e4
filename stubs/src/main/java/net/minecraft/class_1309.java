// Stand-in for Minecraft's net.minecraft.entity.LivingEntity (intermediary class_1309): health and death,
// attributes with base values, equipment per slot, status effects and a brain's memories. Damage goes
// through Fabric's ServerLivingEntityEvents.ALLOW_DAMAGE and death fires AFTER_DEATH, as Fabric's own
// mixins on this class do; a dead entity is removed (KILLED) 20 ticks later.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
    public float field_6220;
    public float field_6259;
    private final Map<class_6880<class_1320>, class_1324> attributes = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> statusEffects = new LinkedHashMap<>();
    private final class_4095<?> brain = new class_4095<>();
    private float bodyYaw;
    private float headYaw;
    private float health;
    private boolean dead;
    private int deathTime;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        method_26824(class_5134.field_23716);
        this.health = method_6063();
    }

    /** Gives the entity an attribute at its default value (the game's DefaultAttributeRegistry). */
    protected void method_26824(class_6880<class_1320> attribute) {
        attributes.putIfAbsent(attribute, new class_1324(attribute));
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = bodyYaw;
        field_6259 = headYaw;
        statusEffects.values().removeIf(effect -> !effect.method_5585(this, () -> {
        }));
        if (method_29504()) {
            method_6108();
        }
    }

    protected void method_6108() {
        deathTime++;
        if (deathTime >= 20 && !method_31481() && method_37908() != null && !method_37908().method_8608()) {
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    public class_4095<?> method_18868() {
        return brain;
    }

    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attributes.get(attribute);
    }

    public float method_6032() {
        return health;
    }

    public float method_6063() {
        class_1324 maxHealth = method_5996(class_5134.field_23716);
        return maxHealth == null ? 20.0F : (float) maxHealth.method_6194();
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && !method_29504();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_37908() == null || method_37908().method_8608() || method_31481() || method_29504()) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        // Takes off the raw amount, unlike the game, which first applies armor, resistance and the
        // hurt-time cooldown.
        method_6033(health - amount);
        if (method_29504()) {
            method_6078(source);
        }
        return true;
    }

    @Override
    public void method_5768() {
        method_5643(new class_1282(null, null), Float.MAX_VALUE);
    }

    /** Death: the entity is dead from here on and Fabric's AFTER_DEATH listeners hear of it. */
    public void method_6078(class_1282 source) {
        if (method_31481() || dead) {
            return;
        }
        // No loot or experience is dropped here, unlike the game, where death also drops them.
        dead = true;
        if (method_37908() != null && !method_37908().method_8608()) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    public boolean method_18395(class_1309 target) {
        return target != null && target.method_5805() && !target.method_7325();
    }

    public boolean method_5973(class_1299<?> type) {
        return true;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public boolean method_6092(class_1293 effect) {
        // Replaces any effect of the same type outright, unlike the game, which first checks that
        // the effect may apply and then merges it with a stronger or longer one already present.
        statusEffects.put(effect.method_5579(), effect);
        return true;
    }

    public boolean method_6059(class_6880<class_1291> effect) {
        return statusEffects.containsKey(effect);
    }

    public class_1293 method_6112(class_6880<class_1291> effect) {
        return statusEffects.get(effect);
    }

    public void method_6075() {
    }

    public boolean method_6109() {
        return false;
    }

    public float method_6017() {
        return (method_59922().method_43057() - method_59922().method_43057()) * 0.2F + (method_6109() ? 1.5F : 1.0F);
    }

    @Override
    public void method_5636(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    @Override
    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        nbt.method_10549("Health", health);
        nbt.method_10569("DeathTime", deathTime);
        class_2499 attributeList = new class_2499();
        for (class_1324 instance : attributes.values()) {
            class_2487 attributeNbt = new class_2487();
            attributeNbt.method_10582("id", instance.method_6198().method_40230().map(key -> key.method_29177().toString()).orElse(""));
            attributeNbt.method_10549("base", instance.method_6201());
            attributeList.add(attributeNbt);
        }
        nbt.method_10566("attributes", attributeList);
        class_2499 effectList = new class_2499();
        for (class_1293 effect : statusEffects.values()) {
            effectList.add(effect.method_5582(new class_2487()));
        }
        if (!effectList.isEmpty()) {
            nbt.method_10566("active_effects", effectList);
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        class_2499 attributeList = nbt.method_10554("attributes", 10);
        for (int i = 0; i < attributeList.size(); i++) {
            class_2487 attributeNbt = attributeList.method_10602(i);
            for (class_1324 instance : attributes.values()) {
                if (instance.method_6198().method_40230().map(key -> key.method_29177().toString()).orElse("").equals(attributeNbt.method_10558("id"))) {
                    instance.method_6192(attributeNbt.method_10574("base"));
                }
            }
        }
        if (nbt.method_10545("Health")) {
            health = (float) nbt.method_10574("Health");
        }
        deathTime = nbt.method_10550("DeathTime");
        statusEffects.clear();
        class_2499 effectList = nbt.method_10554("active_effects", 10);
        for (int i = 0; i < effectList.size(); i++) {
            class_1293 effect = class_1293.method_5583(effectList.method_10602(i));
            if (effect != null) {
                statusEffects.put(effect.method_5579(), effect);
            }
        }
    }
}
