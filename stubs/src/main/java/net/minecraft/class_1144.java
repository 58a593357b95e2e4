// Stand-in for Minecraft's net.minecraft.client.sound.SoundManager (intermediary class_1144): no sound is heard;
// the sounds played are kept (played, oldest first) so that a test can see them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1144 {
    private final List<class_1113> played = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
    }

    /** Stand-in: the sounds played so far, oldest first. */
    public List<class_1113> played() {
        return Collections.unmodifiableList(played);
    }
}
