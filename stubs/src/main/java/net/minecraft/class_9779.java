// Stand-in for Minecraft's net.minecraft.client.render.RenderTickCounter (intermediary class_9779): the part of
// a tick that a frame is drawn at.
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean ignoreFreeze);

    /** A counter that always answers the same tick delta. */
    class class_9780 implements class_9779 {
        private final float value;

        public class_9780(float value) {
            this.value = value;
        }

        @Override
        public float method_60637(boolean ignoreFreeze) {
            return value;
        }
    }
}
