// Stand-in for Minecraft's net.minecraft.entity.passive.VillagerEntity (intermediary class_1646).
package net.minecraft;

public class class_1646 extends class_3988 {
    private int field_18536;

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
        nbt.method_10569("Xp", field_18536);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        field_18536 = nbt.method_10550("Xp");
    }

    public void method_19625(int experience) {
        this.field_18536 = experience;
    }
}
