// Stand-in for Minecraft's net.minecraft.structure.StructureStart (intermediary class_3449): a placed structure:
// its type, the chunk it starts in and its pieces.
package net.minecraft;

import java.util.List;

public class class_3449 {
    public static final class_3449 field_16713 = new class_3449(null, new class_1923(0, 0), List.of());

    private final class_3195 structure;
    private final class_1923 pos;
    private final List<class_3443> children;

    public class_3449(class_3195 structure, class_1923 pos, List<class_3443> children) {
        this.structure = structure;
        this.pos = pos;
        this.children = List.copyOf(children);
    }

    public class_3195 method_16656() {
        return structure;
    }

    public class_1923 method_34000() {
        return pos;
    }

    public List<class_3443> method_14963() {
        return children;
    }

    public boolean method_16657() {
        return !children.isEmpty();
    }

    /** Whether one of its pieces holds the position. */
    boolean contains(class_2338 pos) {
        for (class_3443 piece : children) {
            if (piece.method_14935().method_14662(pos)) {
                return true;
            }
        }
        return false;
    }
}
