// Stand-in for Minecraft's net.minecraft.entity.passive.VillagerEntity (intermediary class_1646): a villager
// with its data (profession, level), experience and gossips. No trades: interacting answers as a
// villager without offers does.
package net.minecraft;

public class class_1646 extends class_3988 {
    private int field_18536;
    private class_3850 villagerData = new class_3850(class_3852.field_17051, 1);
    private final class_4136 gossip = new class_4136();

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        class_2487 data = new class_2487();
        // Writes only profession and level, where the game's villager data also stores the
        // villager's type.
        data.method_10582("profession", "minecraft:" + villagerData.method_16924());
        data.method_10569("level", villagerData.method_16925());
        nbt.method_10566("VillagerData", data);
        nbt.method_10569("Xp", field_18536);
        nbt.method_10566("Gossips", gossip.serialize());
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("VillagerData")) {
            class_2487 data = nbt.method_10562("VillagerData");
            class_2960 profession = class_2960.method_12829(data.method_10558("profession"));
            villagerData = new class_3850(class_3852.byId(profession == null ? "" : profession.method_12832()), data.method_10550("level"));
        }
        field_18536 = nbt.method_10550("Xp");
        gossip.deserialize(nbt.method_10554("Gossips", 10));
    }

    public class_3850 method_7231() {
        return villagerData;
    }

    public void method_7195(class_3850 villagerData) {
        this.villagerData = villagerData;
    }

    public class_4136 method_21651() {
        return gossip;
    }

    public void method_19625(int experience) {
        this.field_18536 = experience;
    }

    /** Would refresh the demand bonus of each trade offer; a villager here has no offers. */
    private void method_21724() {
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!method_5805()) {
            return super.method_5992(player, hand);
        }
        return method_37908().method_8608() ? class_1269.field_5812 : class_1269.field_21466;
    }
}
