// Stand-in for Minecraft's net.minecraft.client.gui.hud.ChatHud (intermediary class_338): the chat, keeping the
// messages added to it (messages, oldest first) and logging each as "[CHAT] <text>", as the game does.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        messages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }

    /** Stand-in: the messages added so far, oldest first. */
    public List<class_2561> messages() {
        return Collections.unmodifiableList(messages);
    }
}
