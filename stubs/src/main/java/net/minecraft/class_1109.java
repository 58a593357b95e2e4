// Stand-in for Minecraft's net.minecraft.client.sound.PositionedSoundInstance (intermediary class_1109): a sound
// event with its volume and pitch (the "master" ones: not at a position).
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final float volume;
    private final float pitch;

    private class_1109(class_3414 sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) {
        return method_4758(sound.comp_349(), pitch);
    }

    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return method_4757(sound, pitch, 0.25F);
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, volume, pitch);
    }

    public class_3414 sound() {
        return sound;
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }
}
