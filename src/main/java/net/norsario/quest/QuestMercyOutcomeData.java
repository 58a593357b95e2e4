/*
 * Holds the chances and settings for several outcomes: offering a quest, an ambush of one of three
 * kinds, or nothing. It also holds the ambush mob setup and a dialogue line for each outcome. The
 * constructor normalizes every input once: chances become fractions, null strings become empty
 * strings and unknown ambush targets become the player target, so callers can test lines with
 * isBlank without null checks. hasOfferedQuest, hasAmbush and getTotalChance combine the stored
 * values for whichever code picks the outcome.
 */
package net.norsario.quest;

import java.util.Map;

import net.minecraft.class_2960;

public class QuestMercyOutcomeData {
    public static final String AMBUSH_TARGET_PLAYER = "player";
    public static final String AMBUSH_TARGET_QUEST_GIVER = "quest_giver";

    private final double offerQuestChance;
    private final double ambushChance;
    private final double ambushPlayerChance;
    private final double ambushQuestGiverChance;
    private final double nothingChance;
    private final class_2960 offeredQuestId;
    private final class_2960 ambushEntityId;
    private final String ambushName;
    private final int ambushCount;
    private final String ambushTarget;
    private final double ambushMaxHealth;
    /**
     * Equipment keyed by string, copied so that later edits to the caller's map do not reach this
     * object.
     */
    private final Map<String, QuestItemStackData> ambushEquipment;
    private final String offerLine;
    private final String nothingLine;
    private final String ambushLine;
    private final String ambushPlayerLine;
    private final String ambushQuestGiverLine;
    private final String villagerAmbushLine;

    public QuestMercyOutcomeData(
            double offerQuestChance,
            double ambushChance,
            double ambushPlayerChance,
            double ambushQuestGiverChance,
            double nothingChance,
            class_2960 offeredQuestId,
            class_2960 ambushEntityId,
            String ambushName,
            int ambushCount,
            String ambushTarget,
            double ambushMaxHealth,
            Map<String, QuestItemStackData> ambushEquipment,
            String offerLine,
            String nothingLine,
            String ambushLine,
            String ambushPlayerLine,
            String ambushQuestGiverLine,
            String villagerAmbushLine
    ) {
        this.offerQuestChance = normalizeChance(offerQuestChance);
        this.ambushChance = normalizeChance(ambushChance);
        this.ambushPlayerChance = normalizeChance(ambushPlayerChance);
        this.ambushQuestGiverChance = normalizeChance(ambushQuestGiverChance);
        this.nothingChance = normalizeChance(nothingChance);
        this.offeredQuestId = offeredQuestId;
        this.ambushEntityId = ambushEntityId;
        this.ambushName = ambushName == null ? "" : ambushName;
        // Negative counts become 0, which makes hasAmbush false.
        this.ambushCount = Math.max(0, ambushCount);
        this.ambushTarget = normalizeAmbushTarget(ambushTarget);
        // Kept as given, with no clamp; hasAmbushMaxHealth treats only values above 0 as set.
        this.ambushMaxHealth = ambushMaxHealth;
        this.ambushEquipment = ambushEquipment == null ? Map.of() : Map.copyOf(ambushEquipment);
        this.offerLine = offerLine == null ? "" : offerLine;
        this.nothingLine = nothingLine == null ? "" : nothingLine;
        this.ambushLine = ambushLine == null ? "" : ambushLine;
        this.ambushPlayerLine = ambushPlayerLine == null ? "" : ambushPlayerLine;
        this.ambushQuestGiverLine = ambushQuestGiverLine == null ? "" : ambushQuestGiverLine;
        this.villagerAmbushLine = villagerAmbushLine == null ? "" : villagerAmbushLine;
    }

    public double getOfferQuestChance() {
        return offerQuestChance;
    }

    public double getAmbushChance() {
        return ambushChance;
    }

    public double getAmbushPlayerChance() {
        return ambushPlayerChance;
    }

    public double getAmbushQuestGiverChance() {
        return ambushQuestGiverChance;
    }

    public double getNothingChance() {
        return nothingChance;
    }

    public class_2960 getOfferedQuestId() {
        return offeredQuestId;
    }

    public class_2960 getAmbushEntityId() {
        return ambushEntityId;
    }

    public String getAmbushName() {
        return ambushName;
    }

    public int getAmbushCount() {
        return ambushCount;
    }

    public String getAmbushTarget() {
        return ambushTarget;
    }

    public double getAmbushMaxHealth() {
        return ambushMaxHealth;
    }

    public boolean hasAmbushMaxHealth() {
        return ambushMaxHealth > 0;
    }

    public Map<String, QuestItemStackData> getAmbushEquipment() {
        return ambushEquipment;
    }

    public String getOfferLine() {
        return offerLine;
    }

    public String getNothingLine() {
        return nothingLine;
    }

    public String getAmbushLine() {
        return ambushLine;
    }

    public String getAmbushPlayerLine() {
        return ambushPlayerLine;
    }

    public String getAmbushQuestGiverLine() {
        return ambushQuestGiverLine;
    }

    public String getVillagerAmbushLine() {
        return villagerAmbushLine;
    }

    /**
     * Chooses the most specific non-blank line. A quest_giver target gets ambushQuestGiverLine and
     * a player target gets ambushPlayerLine. Any other target, or a blank specific line, falls
     * back to ambushLine, which may itself be empty.
     */
    public String getAmbushLine(String ambushTarget) {
        if (AMBUSH_TARGET_QUEST_GIVER.equals(ambushTarget) && !ambushQuestGiverLine.isBlank()) {
            return ambushQuestGiverLine;
        }
        if (AMBUSH_TARGET_PLAYER.equals(ambushTarget) && !ambushPlayerLine.isBlank()) {
            return ambushPlayerLine;
        }
        return ambushLine;
    }

    public boolean hasOfferedQuest() {
        return offeredQuestId != null && offerQuestChance > 0;
    }

    public boolean hasAmbush() {
        // An ambush needs an entity id, at least one mob and a positive sum across the three
        // ambush chances.
        return ambushEntityId != null && ambushCount > 0 && getAnyAmbushChance() > 0;
    }

    public double getAnyAmbushChance() {
        return ambushChance + ambushPlayerChance + ambushQuestGiverChance;
    }

    public double getTotalChance() {
        // Floored at 1.0, so chances summing below 1 leave the rest unassigned. For example, offer
        // 0.2, ambush 0.3 and nothing 0.1 give a total of 1.0, not 0.6, while a sum above 1, such
        // as 1.5, is returned as is.
        return Math.max(1.0, offerQuestChance + getAnyAmbushChance() + nothingChance);
    }

    // Values above 1 and up to 100 are read as percentages
    private static double normalizeChance(double chance) {
        if (chance <= 0) {
            return 0.0;
        }
        // Exactly 1.0 stays 1.0 rather than becoming 1%, 50 becomes 0.5, and 0.5 or 150 pass
        // through unchanged.
        if (chance > 1.0 && chance <= 100.0) {
            return chance / 100.0;
        }
        return chance;
    }

    /**
     * Only the exact, case-sensitive quest_giver string keeps that target; null, other spellings
     * and anything else become player.
     */
    private static String normalizeAmbushTarget(String rawTarget) {
        if (AMBUSH_TARGET_QUEST_GIVER.equals(rawTarget)) {
            return AMBUSH_TARGET_QUEST_GIVER;
        }
        return AMBUSH_TARGET_PLAYER;
    }
}
