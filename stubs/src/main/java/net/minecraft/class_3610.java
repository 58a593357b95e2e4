// Stand-in for Minecraft's net.minecraft.fluid.FluidState (intermediary class_3610): the stand-in has no
// fluids, so every block answers the empty fluid state.
package net.minecraft;

public final class class_3610 {
    static final class_3610 EMPTY = new class_3610();

    private class_3610() {
    }

    public boolean method_15769() {
        return this == EMPTY;
    }
}
