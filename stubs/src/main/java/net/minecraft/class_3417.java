// Stand-in for Minecraft's net.minecraft.sound.SoundEvents (intermediary class_3417): the vanilla sounds that
// the mod plays, registered under their vanilla ids in Registries.SOUND_EVENT.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_17481 = register("item.book.page_turn");
    public static final class_3414 field_19152 = register("entity.villager.celebrate");
    public static final class_3414 field_14815 = register("entity.villager.trade");
    public static final class_3414 field_15175 = register("entity.villager.ambient");
    public static final class_6880.class_6883<class_3414> field_15015 = registerReference("ui.button.click");

    private class_3417() {
    }

    private static class_6880.class_6883<class_3414> registerReference(String id) {
        class_3414 sound = register(id);
        return new class_6880.class_6883<>(new class_5321<>(class_2960.method_60656("sound_event"), class_2960.method_60656(id)), sound);
    }

    private static class_3414 register(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.method_10230(class_7923.field_41172, key, class_3414.method_47908(key));
    }
}
