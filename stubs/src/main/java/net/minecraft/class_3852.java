// Stand-in for Minecraft's net.minecraft.village.VillagerProfession (intermediary class_3852): the vanilla
// professions the mod names, by id.
package net.minecraft;

public final class class_3852 {
    public static final class_3852 field_17051 = new class_3852("none");
    public static final class_3852 field_17052 = new class_3852("armorer");
    public static final class_3852 field_17055 = new class_3852("cleric");
    public static final class_3852 field_17056 = new class_3852("farmer");
    public static final class_3852 field_17059 = new class_3852("leatherworker");
    public static final class_3852 field_17060 = new class_3852("librarian");
    public static final class_3852 field_17061 = new class_3852("mason");
    public static final class_3852 field_17062 = new class_3852("nitwit");
    public static final class_3852 field_17063 = new class_3852("shepherd");
    public static final class_3852 field_17064 = new class_3852("toolsmith");
    private static final class_3852[] VALUES = {field_17051, field_17052, field_17055, field_17056, field_17059,
            field_17060, field_17061, field_17062, field_17063, field_17064};

    private final String id;

    private class_3852(String id) {
        this.id = id;
    }

    /**
     * Only the ten listed professions are known here, so any other vanilla id, such as butcher,
     * also gives field_17051.
     */
    static class_3852 byId(String id) {
        for (class_3852 profession : VALUES) {
            if (profession.id.equals(id)) {
                return profession;
            }
        }
        return field_17051;
    }

    @Override
    public String toString() {
        return id;
    }
}
