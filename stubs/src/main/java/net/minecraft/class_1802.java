// Stand-in for Minecraft's net.minecraft.item.Items (intermediary class_1802): the vanilla items that the
// mod and its data name, as plain items, and the block items of the blocks that place.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8598 = register("enchanted_book", 1);
    public static final class_1792 field_39057 = register("goat_horn", 1);

    static {
        for (String id : new String[] {"emerald", "diamond", "iron_ingot", "gold_ingot", "bread", "apple", "wheat",
                "leather", "white_wool", "paper", "book", "rotten_flesh", "bone", "arrow", "gunpowder", "string",
                "spider_eye", "cod", "carrot", "potato"}) {
            register(id);
        }
        // Minecraft stacks written books to 16, not 1 as here. The other items in this list stack
        // to 1 there too.
        for (String id : new String[] {"bow", "shield", "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots",
                "leather_helmet", "written_book", "writable_book"}) {
            register(id, 1);
        }
        for (String id : new String[] {"wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword",
                "netherite_sword"}) {
            register(id, new class_1829(new class_1792.class_1793().method_7889(1)));
        }
        register("crossbow", new class_1764(new class_1792.class_1793().method_7889(1)));
        class_2248 air = class_2246.field_10124; // the blocks are registered before their items
        for (String id : new String[] {"stone", "cobblestone", "oak_log", "oak_planks", "torch"}) {
            register(id, new class_1747(class_7923.field_41175.method_10223(class_2960.method_60656(id)), new class_1792.class_1793()));
        }
    }

    private class_1802() {
    }

    private static class_1792 register(String id) {
        return register(id, 64);
    }

    private static class_1792 register(String id, int maxCount) {
        return register(id, new class_1792(new class_1792.class_1793().method_7889(maxCount)));
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }
}
