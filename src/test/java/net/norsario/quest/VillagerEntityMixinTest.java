/*
 * Checks that a villager's quest fields survive a save and a load. The quest id, the claimed flag
 * and the rumor are set on one villager, written to NBT and checked under their key, then read
 * into a fresh villager, which must report each of them back.
 */
package net.norsario.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.norsario.TestGame;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerEntityMixinTest {
    @TempDir
    Path runDirectory;

    @Test
    void villagerKeepsItsQuestThroughNbt() {
        try (TestGame game = TestGame.start(runDirectory)) {
            class_3218 world = game.server.method_30002();
            class_1646 villager = class_1299.field_6077.method_5883(world);
            QuestGiver giver = (QuestGiver) villager;
            assertFalse(giver.norsario$hasQuest());
            giver.norsario$setQuestId(class_2960.method_60655("norsario", "kill_10_zombies"));
            giver.norsario$setQuestClaimed(true);
            // The rumor is set with a null id and only a text key, and only that key is checked
            // after loading.
            giver.norsario$setRumor(null, "old_mill");

            class_2487 nbt = villager.method_5647(new class_2487());
            assertEquals("norsario:kill_10_zombies", nbt.method_10558("MebahelRpgQuestId"));

            // A second villager is created rather than reusing the first, so nothing can carry
            // over except through the NBT.
            QuestGiver loaded = (QuestGiver) class_1299.field_6077.method_5883(world);
            ((class_1646) loaded).method_5651(nbt);
            assertTrue(loaded.norsario$hasQuest());
            assertEquals(class_2960.method_60655("norsario", "kill_10_zombies"), loaded.norsario$getQuestId());
            assertTrue(loaded.norsario$isQuestClaimed());
            assertEquals("old_mill", loaded.norsario$getRumorId());
        }
    }
}
