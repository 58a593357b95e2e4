/*
 * Holds one quest reward, either "xp" with an amount or "item" backed by QuestItemStackData. It
 * can only be built through the static factories, because the constructor is private. Item getters
 * return null or 0 when there is no stack data, as with an xp reward.
 */
package net.norsario.quest;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class QuestReward {
    private final String type;
    private final int amount;
    private final QuestItemStackData itemStackData;
    private final int maxAmount;

    private QuestReward(String type, int amount, QuestItemStackData itemStackData, int maxAmount) {
        this.type = type;
        this.amount = amount;
        this.itemStackData = itemStackData;
        // A maxAmount of zero or less is stored as Integer.MAX_VALUE. For example, item(data, 0)
        // and item(data, -5) both end up with the same limit as item(data).
        this.maxAmount = maxAmount <= 0 ? Integer.MAX_VALUE : maxAmount;
    }

    public static QuestReward xp(int amount) {
        return new QuestReward("xp", amount, null, Integer.MAX_VALUE);
    }

    public static QuestReward item(class_2960 itemId, int count) {
        return item(new QuestItemStackData(itemId, count, null));
    }

    public static QuestReward item(QuestItemStackData itemStackData) {
        return item(itemStackData, Integer.MAX_VALUE);
    }

    public static QuestReward item(QuestItemStackData itemStackData, int maxAmount) {
        // Item rewards keep amount 0; their quantity comes from the stack data through getCount.
        return new QuestReward("item", 0, itemStackData, maxAmount);
    }

    public int getMaxAmount() { return maxAmount; }
    public String getType() { return type; }
    public int getAmount() { return amount; }
    public class_2960 getItemId() { return itemStackData == null ? null : itemStackData.getItemId(); }
    public int getCount() { return itemStackData == null ? 0 : itemStackData.getCount(); }
    public QuestItemStackData getItemStackData() { return itemStackData; }
    public boolean hasEnchantments() { return itemStackData != null && itemStackData.hasEnchantments(); }

    public boolean isXp() {
        return "xp".equals(type);
    }

    public boolean isItem() {
        return "item".equals(type);
    }

    /**
     * The item registry is queried only when an item id exists; a null id returns null without any
     * lookup.
     */
    public class_1792 getItem() {
        return getItemId() == null ? null : class_7923.field_41178.method_10223(getItemId());
    }
}
