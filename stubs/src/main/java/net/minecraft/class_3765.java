// Stand-in for Minecraft's net.minecraft.village.raid.Raid (intermediary class_3765): a raid on a village
// centre, ongoing until it is won or lost. The stand-in spawns no raiders; a test or the host ends it.
package net.minecraft;

public class class_3765 {
    private final int id;
    private final class_2338 center;
    private int badOmenLevel;
    private Boolean won;

    public class_3765(int id, class_2338 center) {
        this.id = id;
        this.center = center.method_10062();
    }

    public int method_16494() {
        return id;
    }

    class_2338 center() {
        return center;
    }

    boolean active() {
        return won == null;
    }

    public boolean method_20023() {
        return Boolean.TRUE.equals(won);
    }

    public boolean method_20024() {
        return Boolean.FALSE.equals(won);
    }

    public void method_35211(int badOmenLevel) {
        this.badOmenLevel = badOmenLevel;
    }

    /** Lets a test or the host end the raid: won by the village (true) or lost (false). */
    public void end(boolean won) {
        this.won = won;
    }
}
