// Stand-in for Minecraft's net.minecraft.client.render.item.ItemRenderer (intermediary class_918): draws
// nothing; the stacks rendered in the world are kept (rendered, in order) until the next frame starts, so that
// a test can see them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_918 {
    private final List<class_1799> rendered = new ArrayList<>();

    public void method_23178(class_1799 stack, class_811 transformationMode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
        rendered.add(stack.method_7972());
    }

    /** Stand-in: the stacks rendered since the frame started, in order. */
    public List<class_1799> rendered() {
        return Collections.unmodifiableList(rendered);
    }

    /** Stand-in: a new frame starts. */
    public void clearRendered() {
        rendered.clear();
    }
}
