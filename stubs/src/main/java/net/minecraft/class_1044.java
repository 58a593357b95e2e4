// Stand-in for Minecraft's net.minecraft.client.texture.AbstractTexture (intermediary class_1044): a texture's
// filter settings (no image).
package net.minecraft;

public class class_1044 {
    private boolean bilinear;
    private boolean mipmap;

    /**
     * Only stored here; the game also sets the texture's OpenGL filter.
     */
    public void method_4527(boolean bilinear, boolean mipmap) {
        this.bilinear = bilinear;
        this.mipmap = mipmap;
    }
}
