// Stand-in for Minecraft's net.minecraft.entity.mob.MobEntity (intermediary class_1308): a mob with goal
// and target selectors ticked each server tick, a target, a straight-line navigation, look and jump
// controls, persistence, NoAI, equipment saved as HandItems/ArmorItems, and conversion to another type.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private static final class_1304[] HAND_SLOTS = {class_1304.field_6173, class_1304.field_6171};
    private static final class_1304[] ARMOR_SLOTS = {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};

    protected class_1355 field_6201;
    protected class_1355 field_6185;
    private final class_1408 navigation;
    private final class_1333 lookControl;
    private final class_1334 jumpControl;
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6201 = new class_1355();
        this.field_6185 = new class_1355();
        this.navigation = new class_1408(this, world);
        this.lookControl = new class_1333(this);
        this.jumpControl = new class_1334(this);
        if (world != null && !world.method_8608()) {
            this.method_5959();
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
    }

    protected void method_5959() {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (aiDisabled || !method_5805() || method_37908() == null || method_37908().method_8608()) {
            return;
        }
        field_6185.method_6275();
        field_6201.method_6275();
        // The look control is not ticked here, unlike the game, which ticks it together with the
        // move control after navigation.
        navigation.method_6360();
        jumpControl.method_6234();
    }

    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData) {
        // Returns entityData untouched, unlike the game, which also adds a random follow-range
        // bonus and rolls left-handedness.
        return entityData;
    }

    public class_1408 method_5942() {
        return navigation;
    }

    public class_1333 method_5988() {
        return lookControl;
    }

    public class_1334 method_5993() {
        return jumpControl;
    }

    public class_1309 method_5968() {
        return target;
    }

    public void method_5980(class_1309 target) {
        this.target = target;
    }

    @Override
    public boolean method_5973(class_1299<?> type) {
        return super.method_5973(type);
    }

    public boolean method_6121(class_1297 target) {
        class_1324 attackDamage = method_5996(class_5134.field_23721);
        // Deals only the attack damage attribute's value, unlike the game, which adds enchantment
        // damage and knockback.
        return attackDamage != null && target.method_5643(new class_1282(this, this), (float) attackDamage.method_6194());
    }

    public void method_5971() {
        this.persistent = true;
    }

    public void method_5977(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }

    public void method_5966() {
        class_3414 sound = method_5994();
        if (sound != null) {
            method_5783(sound, 1.0F, method_6017());
        }
    }

    protected class_3414 method_5994() {
        return null;
    }

    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return method_5992(player, hand);
    }

    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** Replaces this mob by a new one of the given type at its place, as zombies drown or villagers are struck. */
    public <T extends class_1308> T method_29243(class_1299<T> entityType, boolean keepEquipment) {
        if (method_31481() || method_37908() == null) {
            return null;
        }
        T converted = entityType.method_5883(method_37908());
        if (converted == null) {
            return null;
        }
        // Custom name visibility, baby state, silence and invulnerability are not carried over
        // here, unlike the game.
        converted.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), method_36455());
        converted.method_5665(method_5797());
        if (persistent) {
            converted.method_5971();
        }
        converted.method_5977(aiDisabled);
        if (keepEquipment) {
            for (class_1304 slot : class_1304.values()) {
                class_1799 stack = method_6118(slot);
                if (!stack.method_7960()) {
                    converted.method_5673(slot, stack.method_7972());
                    method_5673(slot, class_1799.field_8037);
                }
            }
        }
        method_37908().method_8649(converted);
        method_31472();
        return converted;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        nbt.method_10556("NoAI", aiDisabled);
        nbt.method_10566("HandItems", writeStacks(HAND_SLOTS));
        nbt.method_10566("ArmorItems", writeStacks(ARMOR_SLOTS));
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        aiDisabled = nbt.method_10577("NoAI");
        readStacks(nbt.method_10554("HandItems", 10), HAND_SLOTS);
        readStacks(nbt.method_10554("ArmorItems", 10), ARMOR_SLOTS);
    }

    private class_2499 writeStacks(class_1304[] slots) {
        class_2499 list = new class_2499();
        for (class_1304 slot : slots) {
            class_1799 stack = method_6118(slot);
            list.add(stack.method_7960() ? new class_2487() : stack.toNbt());
        }
        return list;
    }

    private void readStacks(class_2499 list, class_1304[] slots) {
        for (int i = 0; i < slots.length && i < list.size(); i++) {
            method_5673(slots[i], class_1799.fromNbt(list.method_10602(i)));
        }
    }
}
