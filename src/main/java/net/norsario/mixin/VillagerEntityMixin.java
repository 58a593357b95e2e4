/*
 * Keeps quest and rumor state on each class_1646 instance: a quest id, a claimed flag, a rumor
 * quest id and a rumor id live in four tracker entries, while a roll-done flag is a plain field.
 * Defaults are installed when method_5693 finishes. Values are written to nbt under fixed keys
 * after method_5652 and read back after method_5749. The QuestGiver methods read and write these
 * same entries, using the empty string to mean no quest or no rumor and mapping it to and from
 * null identifiers.
 */
package net.norsario.mixin;

import net.norsario.quest.QuestGiver;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3988;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores RPG quest state directly on villager entity instances.
 * Benefits:
 * - No separate persistent storage layer
 * - Data syncs properly when server sends entity to client
 */
@Mixin(class_1646.class)
public abstract class VillagerEntityMixin extends class_3988 implements QuestGiver {

    /**
     * Three of the four keys share the string serializer type; each call registers a distinct
     * entry, so the keys are not interchangeable even when their types match.
     */
    @Unique
    private static final net.minecraft.class_2940<String> MEBAHEL_RPG_QUEST_ID = class_2945.method_12791(class_1646.class, class_2943.field_13326);
    @Unique
    private static final net.minecraft.class_2940<Boolean> MEBAHEL_RPG_QUEST_CLAIMED = class_2945.method_12791(class_1646.class, class_2943.field_13323);
    @Unique
    private static final net.minecraft.class_2940<String> MEBAHEL_RPG_RUMOR_QUEST_ID = class_2945.method_12791(class_1646.class, class_2943.field_13326);
    @Unique
    private static final net.minecraft.class_2940<String> MEBAHEL_RPG_RUMOR_ID = class_2945.method_12791(class_1646.class, class_2943.field_13326);

    /**
     * Unlike the quest and rumor values, this flag is not a tracker entry, so only the nbt hooks
     * below carry it across save and load.
     */
    @Unique
    private boolean norsario$questRollDone = false;

    @Shadow
    public abstract void method_19625(int experience);

    @Shadow
    private int field_18536;

    protected VillagerEntityMixin(class_1299<? extends class_3988> entityType, class_1937 world) {
        super(entityType, world);
    }

    @Inject(method = "method_5693", at = @At("TAIL"))
    private void norsario$initDataTracker(class_2945.class_9222 builder, CallbackInfo ci) {
        // The empty string and false are the "nothing assigned" state that norsario$hasQuest and
        // norsario$hasRumor test for.
        builder.method_56912(MEBAHEL_RPG_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_QUEST_CLAIMED, false);
        builder.method_56912(MEBAHEL_RPG_RUMOR_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_RUMOR_ID, "");
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void norsario$writeCustomDataToNbt(class_2487 nbt, CallbackInfo ci) {
        String questId = this.field_6011.method_12789(MEBAHEL_RPG_QUEST_ID);
        // An empty id is skipped rather than saved, so the saved data only has this key when a
        // quest is assigned.
        if (!questId.isEmpty()) {
            nbt.method_10582("MebahelRpgQuestId", questId);
        }
        nbt.method_10556("MebahelRpgQuestClaimed", this.field_6011.method_12789(MEBAHEL_RPG_QUEST_CLAIMED));
        nbt.method_10556("MebahelRpgQuestRollDone", norsario$questRollDone);
        String rumorQuestId = this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_QUEST_ID);
        String rumorId = this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_ID);
        // Both rumor strings are saved together whenever either is non-empty, so a rumor id
        // without a quest id still survives a reload.
        if (!rumorQuestId.isEmpty() || !rumorId.isEmpty()) {
            nbt.method_10582("MebahelRpgRumorQuestId", rumorQuestId);
            nbt.method_10582("MebahelRpgRumorId", rumorId);
        }
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void norsario$readCustomDataFromNbt(class_2487 nbt, CallbackInfo ci) {
        if (nbt.method_10545("MebahelRpgQuestId")) {
            this.field_6011.method_12778(MEBAHEL_RPG_QUEST_ID, nbt.method_10558("MebahelRpgQuestId"));
        } else {
            // Resets to empty when the key is absent so that a previously held id does not carry
            // over into the loaded state.
            this.field_6011.method_12778(MEBAHEL_RPG_QUEST_ID, "");
        }
        this.field_6011.method_12778(MEBAHEL_RPG_QUEST_CLAIMED, nbt.method_10577("MebahelRpgQuestClaimed"));
        norsario$questRollDone = nbt.method_10577("MebahelRpgQuestRollDone");
        // A missing rumor key falls back to the empty default, which matches the write side that
        // omits both keys when both are empty.
        this.field_6011.method_12778(MEBAHEL_RPG_RUMOR_QUEST_ID, nbt.method_10545("MebahelRpgRumorQuestId") ? nbt.method_10558("MebahelRpgRumorQuestId") : "");
        this.field_6011.method_12778(MEBAHEL_RPG_RUMOR_ID, nbt.method_10545("MebahelRpgRumorId") ? nbt.method_10558("MebahelRpgRumorId") : "");
    }

    // === QuestGiver Interface Implementation ===

    @Override
    public boolean norsario$hasQuest() {
        return !this.field_6011.method_12789(MEBAHEL_RPG_QUEST_ID).isEmpty();
    }

    @Override
    public class_2960 norsario$getQuestId() {
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_QUEST_ID);
        if (rawId.isEmpty()) {
            // An empty id is reported as null instead of being parsed by method_12829.
            return null;
        }
        return class_2960.method_12829(rawId);
    }

    @Override
    public void norsario$setQuestId(class_2960 questId) {
        // A null id is stored as the empty string, which clears the quest: norsario$hasQuest then
        // returns false and norsario$getQuestId returns null.
        this.field_6011.method_12778(MEBAHEL_RPG_QUEST_ID, questId == null ? "" : questId.toString());
    }

    @Override
    public boolean norsario$isQuestClaimed() {
        return this.field_6011.method_12789(MEBAHEL_RPG_QUEST_CLAIMED);
    }

    @Override
    public void norsario$setQuestClaimed(boolean claimed) {
        this.field_6011.method_12778(MEBAHEL_RPG_QUEST_CLAIMED, claimed);
    }

    @Override
    public boolean norsario$isQuestRollDone() {
        return norsario$questRollDone;
    }

    @Override
    public void norsario$setQuestRollDone(boolean done) {
        norsario$questRollDone = done;
    }

    @Override
    public void norsario$addQuestExperience(int amount) {
        // Zero and negative amounts leave field_18536 unchanged.
        if (amount <= 0) {
            return;
        }
        // Adds to the current value instead of replacing it, for example 10 plus 5 passes 15 to
        // method_19625.
        method_19625(field_18536 + amount);
    }

    @Override
    public boolean norsario$hasRumor() {
        return !this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_QUEST_ID).isEmpty()
                || !this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_ID).isEmpty();
    }

    @Override
    public class_2960 norsario$getRumorQuestId() {
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_QUEST_ID);
        return rawId.isEmpty() ? null : class_2960.method_12829(rawId);
    }

    @Override
    public String norsario$getRumorId() {
        // Returns the empty string, not null, when no rumor is set.
        return this.field_6011.method_12789(MEBAHEL_RPG_RUMOR_ID);
    }

    @Override
    public void norsario$setRumor(class_2960 questId, String rumorId) {
        // Null arguments become empty strings, so norsario$setRumor(null, null) clears the rumor
        // and norsario$hasRumor returns false.
        this.field_6011.method_12778(MEBAHEL_RPG_RUMOR_QUEST_ID, questId == null ? "" : questId.toString());
        this.field_6011.method_12778(MEBAHEL_RPG_RUMOR_ID, rumorId == null ? "" : rumorId);
    }
}
