package net.norsario.compat;

import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.norsario.quest.QuestMobQuestGiver;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1829;
import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_7923;

/**
 * Tiny compat bridge for GuardVillagers.
 *
 * <p>The mod stores quest/rumor IDs as scoreboard tags on mobs. This class keeps all tag
 * naming in one place.</p>
 */
public final class GuardVillagersCompat {
   private static final String GUARD_VILLAGERS_MOD_ID = "guardvillagers";
   private static final String QUEST_TAG_PREFIX = "norsario.guard_villagers.quest.";
   private static final String RUMOR_TAG_PREFIX = "norsario.guard_villagers.rumor.";
   private static final String QUEST_ROLL_DONE_TAG = "norsario.guard_villagers.quest_roll_done";

   private GuardVillagersCompat() {
   }

   /**
    * Returns true when GuardVillagers is installed in the current runtime.
    */
   public static boolean isLoaded() {
      return FabricLoader.getInstance().isModLoaded(GUARD_VILLAGERS_MOD_ID);
   }

   /**
    * Detects any GuardVillagers guard entity by registry id: the namespace must be GuardVillagers
    * and the path must contain "guard".
    */
   public static boolean isGuardVillager(class_1297 entity) {
      if (!isLoaded() || entity == null) {
         return false;
      } else {
         class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
         // The namespace literal must match GUARD_VILLAGERS_MOD_ID; any path in that namespace
         // containing "guard" matches.
         return entityId != null && "guardvillagers".equals(entityId.method_12836()) && entityId.method_12832().contains("guard");
      }
   }

   /**
    * Detects a sneaking player holding a sword or crossbow while interacting with an adult
    * unemployed or nitwit villager.
    */
   public static boolean isGuardConversionInteraction(class_1657 player, class_1268 hand, class_1646 villager) {
      // Babies and players who are not sneaking never qualify.
      if (isLoaded() && player != null && hand != null && villager != null && !villager.method_6109() && player.method_5715()) {
         class_3852 profession = villager.method_7231().method_16924();
         if (profession != class_3852.field_17051 && profession != class_3852.field_17062) {
            return false;
         } else {
            class_1792 heldItem = player.method_5998(hand).method_7909();
            // instanceof also accepts subclasses of either item class.
            return heldItem instanceof class_1829 || heldItem instanceof class_1764;
         }
      } else {
         return false;
      }
   }

   /**
    * Checks whether this entity has already rolled its quest chance once.
    */
   public static boolean isQuestRollDone(class_1297 entity) {
      return entity != null && entity.method_5752().contains(QUEST_ROLL_DONE_TAG);
   }

   /**
    * Marks this guard as processed for quest assignment.
    */
   public static void setQuestRollDone(class_1297 entity) {
      if (entity != null) {
         // Nothing in this class removes this tag, so the roll stays marked as done.
         entity.method_5780(QUEST_ROLL_DONE_TAG);
      }
   }

   /**
    * Reads the quest assigned to a guard.
    *
    * <p>If only the scoreboard tag is present, this also warms the synced field from it.</p>
    */
   public static class_2960 getQuestId(class_1297 entity) {
      if (entity == null) {
         return null;
      } else {
         if (entity instanceof QuestMobQuestGiver mobQuestGiver) {
            class_2960 syncedQuestId = mobQuestGiver.norsario$getMobQuestId();
            if (syncedQuestId != null) {
               return syncedQuestId;
            }
         }

         // This is reached only when the synced field is empty or absent. Only the first tag with
         // the prefix is read; if its suffix does not parse, the result is null.
         for (String tag : entity.method_5752()) {
            if (tag != null && tag.startsWith(QUEST_TAG_PREFIX)) {
               class_2960 questId = class_2960.method_12829(tag.substring(QUEST_TAG_PREFIX.length()));
               if (questId != null && entity instanceof QuestMobQuestGiver mobQuestGiver) {
                  // Caching the parsed id in the synced field lets later calls return before
                  // scanning tags.
                  mobQuestGiver.norsario$setMobQuestId(questId);
               }

               return questId;
            }
         }

         return null;
      }
   }

   public static boolean hasQuest(class_1297 entity) {
      return getQuestId(entity) != null;
   }

   /**
    * Reads the rumor assigned to a guard.
    *
    * <p>If only the scoreboard tag is present, this also warms the synced field from it.</p>
    */
   public static class_2960 getRumorQuestId(class_1297 entity) {
      if (entity == null) {
         return null;
      } else {
         if (entity instanceof QuestMobQuestGiver mobQuestGiver) {
            class_2960 syncedRumorId = mobQuestGiver.norsario$getMobRumorQuestId();
            if (syncedRumorId != null) {
               return syncedRumorId;
            }
         }

         for (String tag : entity.method_5752()) {
            if (tag != null && tag.startsWith(RUMOR_TAG_PREFIX)) {
               class_2960 rumorId = class_2960.method_12829(tag.substring(RUMOR_TAG_PREFIX.length()));
               if (rumorId != null && entity instanceof QuestMobQuestGiver mobQuestGiver) {
                  mobQuestGiver.norsario$setMobRumor(rumorId, "");
               }

               return rumorId;
            }
         }

         return null;
      }
   }

   public static boolean hasRumor(class_1297 entity) {
      // The synced flag is checked first; the tag scan runs only when it reports no rumor.
      if (entity instanceof QuestMobQuestGiver mobQuestGiver && mobQuestGiver.norsario$hasMobRumor()) {
         return true;
      }

      return getRumorQuestId(entity) != null;
   }

   public static void setQuestId(class_1297 entity, class_2960 questId) {
      if (entity != null) {
         // A snapshot is iterated because tags are removed from the entity's live set inside the
         // loop, which could otherwise fail mid-iteration.
         Set<String> tags = Set.copyOf(entity.method_5752());

         for (String tag : tags) {
            if (tag != null && tag.startsWith(QUEST_TAG_PREFIX)) {
               entity.method_5752().remove(tag);
            }
         }

         // A null questId clears the quest: old tags are gone and no new tag is added.
         if (questId != null) {
            // The tag carries the full namespaced id after the prefix, so getQuestId can parse the
            // suffix back.
            entity.method_5780(QUEST_TAG_PREFIX + String.valueOf(questId));
         }

         // The synced field is updated after the tags so both sources agree; null clears it too.
         if (entity instanceof QuestMobQuestGiver mobQuestGiver) {
            mobQuestGiver.norsario$setMobQuestId(questId);
         }

      }
   }

   /**
    * Assigns a rumor to a guard.
    *
    * <p>Previous rumor tags are removed first.</p>
    */
   public static void setRumor(class_1297 entity, class_2960 rumorId) {
      if (entity != null) {
         // Same snapshot reason as in setQuestId: the live tag set is modified in the loop.
         Set<String> tags = Set.copyOf(entity.method_5752());

         for (String tag : tags) {
            if (tag != null && tag.startsWith(RUMOR_TAG_PREFIX)) {
               entity.method_5752().remove(tag);
            }
         }

         // A null rumorId leaves no rumor tag and clears the synced rumor.
         if (rumorId != null) {
            entity.method_5780(RUMOR_TAG_PREFIX + String.valueOf(rumorId));
         }

         if (entity instanceof QuestMobQuestGiver mobQuestGiver) {
            mobQuestGiver.norsario$setMobRumor(rumorId, "");
         }

      }
   }
}
