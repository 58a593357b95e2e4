// Stand-in for Minecraft's net.minecraft.item.ItemGroup (intermediary class_1761): a creative inventory tab.
// No creative inventory here: only the entries interface that mods add items through.
package net.minecraft;

public final class class_1761 {
    private class_1761() {
    }

    public interface class_7704 {
        void method_45421(class_1935 item);
    }
}
