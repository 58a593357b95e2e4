// Stand-in for Minecraft's net.minecraft.entity.player.PlayerEntity (intermediary class_1657): a player
// with a game profile, an inventory that holds its equipment, experience (levels, progress and total as
// the game counts them) and the screen handler it has open (null when none).
package net.minecraft;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private static final int[] ARMOR_SLOT_INDEX = {36, 37, 38, 39};

    private final class_1661 inventory = new class_1661(this);
    private final GameProfile gameProfile;
    public class_1703 field_7512;
    public int field_7520;
    public int field_7495;
    public float field_7510;

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.method_5826(gameProfile.getId());
        this.gameProfile = gameProfile;
        method_26824(class_5134.field_23721);
        method_5996(class_5134.field_23721).method_6192(1.0);
        this.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0.0F);
    }

    public GameProfile method_7334() {
        return gameProfile;
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43470(gameProfile.getName());
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public abstract boolean method_7337();

    @Override
    public abstract boolean method_7325();

    public OptionalInt method_17355(class_3908 factory) {
        return OptionalInt.empty();
    }

    public void method_7353(class_2561 message, boolean overlay) {
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.method_7391();
            case field_6171 -> inventory.method_5438(40);
            case field_6166, field_6172, field_6174, field_6169 -> inventory.method_5438(ARMOR_SLOT_INDEX[armorIndex(slot)]);
            default -> class_1799.field_8037;
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        switch (slot) {
            case field_6173 -> inventory.method_5447(inventory.field_7545, stack);
            case field_6171 -> inventory.method_5447(40, stack);
            case field_6166, field_6172, field_6174, field_6169 -> inventory.method_5447(ARMOR_SLOT_INDEX[armorIndex(slot)], stack);
            default -> {
            }
        }
    }

    private static int armorIndex(class_1304 slot) {
        return switch (slot) {
            case field_6166 -> 0;
            case field_6172 -> 1;
            case field_6174 -> 2;
            default -> 3;
        };
    }

    /** Drops the stack from the player's eyes; null when nothing is dropped. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960() || method_37908() == null || method_37908().method_8608()) {
            return null;
        }
        // The item gets no throw velocity, pickup delay or thrower, all of which the game's
        // dropped item gets, and retainOwnership is ignored.
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack.method_7972());
        method_37908().method_8649(item);
        return item;
    }

    /**
     * Unlike the game, this adds nothing to the player's score.
     */
    public void method_7255(int experience) {
        field_7510 += (float) experience / method_7349();
        field_7495 = Math.max(0, Math.min(field_7495 + experience, Integer.MAX_VALUE));
        while (field_7510 < 0.0F) {
            float points = field_7510 * method_7349();
            if (field_7520 > 0) {
                field_7520--;
                field_7510 = 1.0F + points / method_7349();
            } else {
                field_7520 = 0;
                field_7510 = 0.0F;
            }
        }
        while (field_7510 >= 1.0F) {
            field_7510 = (field_7510 - 1.0F) * method_7349();
            field_7520++;
            field_7510 /= method_7349();
        }
    }

    public int method_7349() {
        if (field_7520 >= 30) {
            return 112 + (field_7520 - 30) * 9;
        }
        return field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }

    /**
     * Writes only the inventory, selected slot and experience, where the game's player also stores
     * score, abilities, food and ender chest items.
     */
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
        nbt.method_10569("XpLevel", field_7520);
        nbt.method_10569("XpTotal", field_7495);
        nbt.method_10549("XpP", field_7510);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        inventory.method_7397(nbt.method_10554("Inventory", 10));
        inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
        field_7520 = nbt.method_10550("XpLevel");
        field_7495 = nbt.method_10550("XpTotal");
        field_7510 = (float) nbt.method_10574("XpP");
    }
}
