// Stand-in for Minecraft's net.minecraft.client.gui.widget.PageTurnWidget (intermediary class_474): the arrow
// button of a book page (no message; it draws only its texture, which is dropped here).
package net.minecraft;

public class class_474 extends class_4185 {
    /**
     * Flags ignored: no page-turn sound plays.
     */
    public class_474(int x, int y, boolean isNextPageButton, class_4185.class_4241 action, boolean playPageTurnSound) {
        super(x, y, 23, 13, class_2561.method_43473(), action, class_4185.field_40754);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
