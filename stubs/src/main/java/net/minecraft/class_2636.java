// Stand-in for Minecraft's net.minecraft.block.entity.MobSpawnerBlockEntity (intermediary class_2636): the
// spawner's block entity and its logic.
package net.minecraft;

public class class_2636 extends class_2586 {
    private final class_1917 logic = new class_1917();

    public class_2636(class_2338 pos, class_2680 state) {
        super(class_2591.field_11889, pos, state);
    }

    public class_1917 method_11390() {
        return logic;
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        logic.method_8280(field_11863, field_11867, nbt);
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        logic.method_8272(nbt);
    }

    /**
     * The client gets all of the written spawner data here, while the game's spawner removes its
     * SpawnPotentials list from this NBT first.
     */
    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_38244(registries);
    }
}
