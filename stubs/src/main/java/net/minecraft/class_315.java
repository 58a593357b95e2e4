// Stand-in for Minecraft's net.minecraft.client.option.GameOptions (intermediary class_315): the options that
// the mod reads (HUD hidden, the use key).
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
}
