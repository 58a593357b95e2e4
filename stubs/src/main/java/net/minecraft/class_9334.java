// Stand-in for Minecraft's net.minecraft.component.DataComponentTypes (intermediary class_9334).
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    public static final class_9331<class_9302> field_49606 = new class_9331<>("written_book_content");
    public static final class_9331<class_6880<?>> field_49612 = new class_9331<>("instrument");
    public static final class_9331<class_9304> field_49643 = new class_9331<>("stored_enchantments");
    public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments");

    private class_9334() {
    }
}
