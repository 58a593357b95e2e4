/*
 * Owns the registry entries for the quest board and its note items. The board block, its block
 * item and its block entity type are static fields, registered under the same "quest_board" path
 * when the class initializes. register() then fills the note arrays and adds the board item to an
 * item group. QUEST_BOARD_NOTES holds the four numbered quest notes followed by five special
 * notes; until register() has run, every slot of both arrays is null.
 */
package net.norsario.block;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.FabricBlockSettings;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.norsario.Norsario;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class ModBlocks {
    public static final class_1792[] QUEST_NOTES = new class_1792[4];
    /**
     * Nine slots: the four QUEST_NOTES entries plus one for each of the five specialNoteIds, so
     * adding a special id also means enlarging this array.
     */
    public static final class_1792[] QUEST_BOARD_NOTES = new class_1792[9];
    /**
     * Settings are copied from class_2246.field_10161, with strength raised to 8.0F and 3600000.0F
     * and the block marked nonOpaque.
     */
    public static final QuestBoardBlock QUEST_BOARD = class_2378.method_10230(
            class_7923.field_41175,
            id("quest_board"),
            new QuestBoardBlock(FabricBlockSettings.copyOf(class_2246.field_10161).strength(8.0F, 3600000.0F).nonOpaque())
    );
    public static final class_1747 QUEST_BOARD_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("quest_board"),
            new class_1747(QUEST_BOARD, new class_1792.class_1793())
    );
    /**
     * Java runs static initializers in textual order, so QUEST_BOARD is already registered when
     * this builder reads it.
     */
    public static final class_2591<QuestBoardBlockEntity> QUEST_BOARD_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("quest_board"),
            FabricBlockEntityTypeBuilder.create(QuestBoardBlockEntity::new, QUEST_BOARD).build()
    );

    private ModBlocks() {
    }

    public static void register() {
        // Registers quest_note_1 through quest_note_4, because the id uses i + 1. Each item object
        // is shared with the first four slots of QUEST_BOARD_NOTES.
        for (int i = 0; i < QUEST_NOTES.length; i++) {
            QUEST_NOTES[i] = class_2378.method_10230(
                    class_7923.field_41178,
                    id("quest_note_" + (i + 1)),
                    new class_1792(new class_1792.class_1793())
            );
            QUEST_BOARD_NOTES[i] = QUEST_NOTES[i];
        }
        String[] specialNoteIds = new String[] {
                "elite_pin_note_2",
                "elite_pin_note_3",
                "elite_pin_note_4",
                "escort_note_1",
                "escort_note_2"
        };
        for (int i = 0; i < specialNoteIds.length; i++) {
            // Special notes fill indices 4 to 8; for example escort_note_2 (i = 4) lands at index
            // 4 + 4 = 8, the last slot.
            QUEST_BOARD_NOTES[QUEST_NOTES.length + i] = class_2378.method_10230(
                    class_7923.field_41178,
                    id(specialNoteIds[i]),
                    new class_1792(new class_1792.class_1793())
            );
        }

        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(QUEST_BOARD_ITEM));
    }

    /**
     * Every id here is in the MOD_ID namespace, so the block, item and block entity type all share
     * the path "quest_board" within it.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655(Norsario.MOD_ID, path);
    }
}
