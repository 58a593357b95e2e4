/*
 * A seven-step wizard screen that gathers the settings for a single target the player can either
 * kill or spare, then hands them back as one Result through the completion consumer. Each text
 * input is kept as a raw string field, so typed values survive step changes and are parsed only by
 * validate and finish. Every button handler first calls capture() to copy the current step's
 * widget text into those fields, then changes state and calls rebuild(), and method_25426 rebuilds
 * the widgets for the current step from that state. The picker and enchantment screens receive
 * this screen as their parent, and their callbacks write straight into these fields.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class QuestChoiceTargetWizardScreen extends class_437 {
    /**
     * Panel width, used to centre the layout horizontally and as the wrapping width for labels and
     * the status line.
     */
    private static final int WIDTH = 500;
    private static final String[] EQUIPMENT_SLOTS = {"mainhand", "offhand", "head", "chest", "legs", "feet"};
    /**
     * Parallel to EQUIPMENT_SLOTS by index. initEquipment reads both arrays with the same i, and
     * indexOfSlot maps a slot back to its label, so the two arrays must keep the same length and
     * order.
     */
    private static final String[] EQUIPMENT_LABELS = {"Main droite", "Main gauche", "Casque", "Plastron", "Jambières", "Bottes"};
    private final class_437 parent;
    /**
     * Copied in the constructor with List.copyOf. These lists only feed the pickers; nothing here
     * checks that typed ids appear in them.
     */
    private final List<class_2960> mobs;
    private final List<class_2960> structures;
    private final List<class_2960> items;
    private final List<class_2960> quests;
    /**
     * Called only from finish, after every validation has passed, with a fully parsed Result.
     */
    private final Consumer<Result> completion;
    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String value, int color) {}
    @Environment(EnvType.CLIENT)
    private enum Step { TARGET("1. Cible"), EQUIPMENT("2. Équipement"), SPAWN("3. Apparition"), DIALOGUE("4. Dialogue"), ATTACK("5. Si attaque"), SPARE("6. Si épargne"), SUMMARY("7. Résumé"); private final String title; Step(String title) { this.title = title; } }
    @Environment(EnvType.CLIENT)
    public record EquippedItem(String item, Map<String, Integer> enchantments) { public EquippedItem { enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments); } }
    @Environment(EnvType.CLIENT)
    public record DialoguePair(String choice, String response) {}
    @Environment(EnvType.CLIENT)
    public record Result(String entity, int count, String name, double maxHealth, boolean glow, Map<String, EquippedItem> equipment, List<DialoguePair> dialogue, String structure, int searchRadius, boolean spawnOnAccept, String attackLabel, String attackNextQuest, String attackReturnLine, boolean attackAmbush, String attackAmbushEntity, int attackAmbushCount, String attackAmbushName, double attackAmbushHealth, String spareLabel, String spareNextQuest, String sparedLine, String spareOfferedQuest, String spareOfferLine, boolean spareAmbush, String spareAmbushEntity, int spareAmbushCount, String spareAmbushName, double spareAmbushHealth) {}
    /**
     * Keyed by the strings in EQUIPMENT_SLOTS. A slot with no entry means nothing is worn there,
     * and the summary reports equipment.size() as the number of filled slots.
     */
    private final Map<String, EquippedItem> equipment = new LinkedHashMap<>();
    /**
     * Holds at most 5 pairs, a limit enforced by commitPendingDialogue.
     */
    private final List<DialoguePair> dialogue = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private Step step = Step.TARGET;
    /**
     * Shown under the form. Blue means progress information, green means a saved dialogue
     * exchange, and 0xFFFF7777 means a validation message caught from an IllegalArgumentException.
     */
    private String status = "Configurez la cible principale.";
    private int statusColor = 0xFFB7E6FF;
    private String entity = "", count = "1", name = "", health = "";
    private boolean glow = true;
    private String structure = "", searchRadius = "4000";
    private boolean spawnOnAccept = true;
    private String attackLabel = "Attaquer", attackNextQuest = "", attackReturnLine = "";
    private boolean attackAmbush;
    private String attackAmbushEntity = "minecraft:zombie", attackAmbushCount = "3", attackAmbushName = "", attackAmbushHealth = "";
    private String spareLabel = "Épargner", spareNextQuest = "", sparedLine = "";
    // 0 = no special consequence, 1 = the target offers a quest, 2 = ambush / betrayal
    private int spareOutcome;
    private String spareOfferedQuest = "";
    private String spareOfferLine = "";
    /**
     * Mirrors spareOutcome == 2. load, capture and the outcome button each keep it in sync.
     */
    private boolean spareAmbush;
    private String spareAmbushEntity = "minecraft:zombie", spareAmbushCount = "3", spareAmbushName = "", spareAmbushHealth = "";
    /**
     * These are the text widgets of the step currently shown, filled in slot order by each init
     * method and reset to null on every build. capture maps them back to state fields depending on
     * the step, and text() turns an unused slot into "".
     */
    private class_342 first, second, third, fourth, fifth, sixth, seventh;
    /**
     * Text of the dialogue exchange being edited. selectedDialogue is -1 when a new pair will be
     * appended, or the index of the pair that will be overwritten.
     */
    private String pendingDialogueChoice = "";
    private String pendingDialogueResponse = "";
    private int selectedDialogue = -1;

    /**
     * Only stores the arguments. All editable state starts at the field defaults, with TARGET as
     * the first step.
     */
    public QuestChoiceTargetWizardScreen(class_437 parent, List<class_2960> mobs, List<class_2960> structures, List<class_2960> items, List<class_2960> quests, Consumer<Result> completion) { super(class_2561.method_43470("Assistant : tuer ou épargner")); this.parent=parent; this.mobs=List.copyOf(mobs); this.structures=List.copyOf(structures); this.items=List.copyOf(items); this.quests=List.copyOf(quests); this.completion=completion; }

    /**
     * Used to edit an existing target: a non-null initial Result overwrites the defaults through
     * load.
     */
    public QuestChoiceTargetWizardScreen(class_437 parent, List<class_2960> mobs, List<class_2960> structures, List<class_2960> items, List<class_2960> quests, Result initial, Consumer<Result> completion) {
        this(parent, mobs, structures, items, quests, completion);
        if (initial != null) load(initial);
    }
    /**
     * Turns a Result back into text state. A health value of 0 or less becomes a blank field, so
     * optionalPositiveDouble yields -1.0 again. Ambush counts are raised to at least 1 so that
     * positive() accepts them, for example a stored count of 0 becomes "1".
     */
    private void load(Result value) {
        entity = value.entity(); count = Integer.toString(value.count()); name = value.name(); health = value.maxHealth() > 0.0 ? Double.toString(value.maxHealth()) : ""; glow = value.glow();
        equipment.clear(); equipment.putAll(value.equipment());
        dialogue.clear(); dialogue.addAll(value.dialogue());
        structure = value.structure(); searchRadius = Integer.toString(value.searchRadius()); spawnOnAccept = value.spawnOnAccept();
        attackLabel = value.attackLabel(); attackNextQuest = value.attackNextQuest(); attackReturnLine = value.attackReturnLine();
        attackAmbush = value.attackAmbush(); attackAmbushEntity = value.attackAmbushEntity(); attackAmbushCount = Integer.toString(Math.max(1, value.attackAmbushCount())); attackAmbushName = value.attackAmbushName(); attackAmbushHealth = value.attackAmbushHealth() > 0.0 ? Double.toString(value.attackAmbushHealth()) : "";
        spareLabel = value.spareLabel(); spareNextQuest = value.spareNextQuest(); sparedLine = value.sparedLine();
        // Ambush takes priority over an offered quest. A Result with spareAmbush true and a
        // non-blank spareOfferedQuest loads as outcome 2, and a blank offered quest without ambush
        // loads as 0.
        spareOutcome = value.spareAmbush() ? 2 : value.spareOfferedQuest().isBlank() ? 0 : 1;
        spareOfferedQuest = value.spareOfferedQuest(); spareOfferLine = value.spareOfferLine();
        spareAmbush = value.spareAmbush(); spareAmbushEntity = value.spareAmbushEntity(); spareAmbushCount = Integer.toString(Math.max(1, value.spareAmbushCount())); spareAmbushName = value.spareAmbushName(); spareAmbushHealth = value.spareAmbushHealth() > 0.0 ? Double.toString(value.spareAmbushHealth()) : "";
    }

    /**
     * Runs for every rebuild. Labels and widget references are cleared before the step's init
     * method, so capture can never read a widget left over from another step.
     */
    @Override protected void method_25426() {
        method_37067(); labels.clear(); first=second=third=fourth=fifth=sixth=seventh=null;
        // Centres a 500 by 330 panel but never places it above y = 12. For example, a width of 854
        // gives left = 177, and a height of 300 gives (300-330)/2 = -15, which becomes 12.
        int left=(field_22789-WIDTH)/2; int top=Math.max(12,(field_22790-330)/2);
        switch(step){
            case TARGET -> initTarget(left,top); case EQUIPMENT -> initEquipment(left,top); case SPAWN -> initSpawn(left,top); case DIALOGUE -> initDialogue(left,top);
            case ATTACK -> initAttack(left,top); case SPARE -> initSpare(left,top); case SUMMARY -> initSummary(left,top);
        }
        if(step!=Step.TARGET) method_37063(class_4185.method_46430(class_2561.method_43470("< Précédent"),b->move(-1)).method_46434(left,top+282,100,20).method_46431());
        if(step!=Step.SUMMARY) method_37063(class_4185.method_46430(class_2561.method_43470("Suivant >"),b->move(1)).method_46434(left+WIDTH-100,top+282,100,20).method_46431());
        else method_37063(class_4185.method_46430(class_2561.method_43470("Ajouter cette étape"),b->finish()).method_46434(left+WIDTH-160,top+282,160,20).method_46431());
        // Cancel goes through method_25419, which returns to the parent without ever calling
        // completion.
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),b->method_25419()).method_46434(left+108,top+282,80,20).method_46431());
    }

    /**
     * The mob picker writes entity directly. openPicker captures the typed count, name and health
     * first, so those values are not lost when the screen comes back.
     */
    private void initTarget(int left,int top){first=field(left,top+62,382,"Mob concerné",entity); method_37063(class_4185.method_46430(class_2561.method_43470("Choisir un mob…"),b->openPicker("Choisir la cible",mobs,id->entity=id.toString(),PickerDisplay.ENTITY)).method_46434(left+390,top+62,110,20).method_46431()); second=field(left,top+106,90,"Nombre",count); third=field(left+100,top+106,250,"Nom affiché",name); fourth=field(left+360,top+106,140,"Points de vie",health); checkbox(left,top+150,160,"Surbrillance",glow,value->glow=value); label(left,top+182,"Cette cible sera la seule à compter pour l'objectif de combat.",0xFFAAAAAA);}
    /**
     * Slots are laid out as two columns of three, with row = i%3 and column = i/3. For example,
     * i=4 ("legs") gives row 1 and column 1, so x = left+250 and y = top+120. Picking an item
     * replaces the whole entry with empty enchantments. The enchant button (showing the
     * enchantment count) and the remove button appear only for a filled slot.
     */
    private void initEquipment(int left,int top){label(left,top+58,"Cliquez sur un emplacement pour choisir l'objet porté. Laissez vide pour aucun.",0xFFB7E6FF); for(int i=0;i<EQUIPMENT_SLOTS.length;i++){String slot=EQUIPMENT_SLOTS[i]; EquippedItem equipped=equipment.get(slot); String item=equipped==null?"":equipped.item(); String text=EQUIPMENT_LABELS[i]+" : "+(item.isBlank()?"Aucun":item); int row=i%3, column=i/3; method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(text,230)),b->openPicker("Équipement : "+EQUIPMENT_LABELS[indexOfSlot(slot)],items,id->equipment.put(slot,new EquippedItem(id.toString(),Map.of())),PickerDisplay.ITEM)).method_46434(left+column*250,top+86+row*34,188,24).method_46431()); if(!item.isBlank()){String enchantLabel=equipped.enchantments().isEmpty()?"✦":"✦"+equipped.enchantments().size(); method_37063(class_4185.method_46430(class_2561.method_43470(enchantLabel),b->openEnchantments(slot)).method_46434(left+column*250+192,top+88+row*34,28,18).method_46431()); method_37063(class_4185.method_46430(class_2561.method_43470("×"),b->{equipment.remove(slot);rebuild();}).method_46434(left+column*250+218,top+88+row*34,18,18).method_46431());}}}
    /**
     * The hint below is chosen from the structure value at build time, so it only updates after
     * the next rebuild, for example after returning from the picker.
     */
    private void initSpawn(int left,int top){first=field(left,top+62,382,"Structure d'apparition (optionnelle)",structure); method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"),b->openPicker("Structure d'apparition",structures,id->structure=id.toString(),PickerDisplay.STRUCTURE)).method_46434(left+390,top+62,110,20).method_46431()); second=field(left,top+106,150,"Rayon de recherche",searchRadius); checkbox(left+170,top+106,200,"Générer dès l'acceptation",spawnOnAccept,value->spawnOnAccept=value); label(left,top+150,structure.isBlank()?"Sans structure, la cible apparaît autour du joueur.":"Le serveur cherchera cette structure dans le rayon indiqué.",0xFFAAAAAA);}
    /**
     * Lists at most the first 5 pairs. index is a per-iteration copy so that each row's select and
     * remove lambdas keep their own position. The add button's text switches while an existing
     * pair is selected.
     */
    private void initDialogue(int left,int top){first=field(left,top+62,220,"Réponse proposée au joueur",pendingDialogueChoice); second=field(left+230,top+62,270,"Réplique de la cible",pendingDialogueResponse); method_37063(class_4185.method_46430(class_2561.method_43470(selectedDialogue>=0?"Mettre à jour l'échange":"+ Ajouter l'échange"),b->upsertDialogue()).method_46434(left,top+96,180,20).method_46431()); for(int row=0;row<Math.min(5,dialogue.size());row++){int index=row;DialoguePair pair=dialogue.get(index); String line=(index+1)+". "+pair.choice()+" → "+pair.response(); method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(line,448)),b->selectDialogue(index)).method_46434(left,top+124+row*25,454,21).method_46431()); method_37063(class_4185.method_46430(class_2561.method_43470("×"),b->removeDialogue(index)).method_46434(left+460,top+124+row*25,40,21).method_46431());} label(left+190,top+102,dialogue.size()+" échange(s) · optionnel pour une cible non violente.",0xFFAAAAAA);}

    /**
     * The ambush widgets exist only while attackAmbush is true, and capture reads fourth to
     * seventh only in that case. Toggling the checkbox therefore rebuilds the screen to show or
     * hide them.
     */
    private void initAttack(int left,int top){first=field(left,top+62,238,"Texte du choix Attaquer",attackLabel); second=field(left+250,top+62,180,"Quête suivante si tué",attackNextQuest); method_37063(class_4185.method_46430(class_2561.method_43470("…"),b->openPicker("Suite après la mort",quests,id->attackNextQuest=id.toString(),PickerDisplay.QUEST)).method_46434(left+438,top+62,62,20).method_46431()); third=field(left,top+106,500,"Réplique du donneur après la mort",attackReturnLine); checkbox(left,top+148,210,"Déclencher une embuscade",attackAmbush,value->attackAmbush=value); if(attackAmbush){fourth=field(left,top+184,250,"Mob de l'embuscade",attackAmbushEntity); method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"),b->openPicker("Mob de l'embuscade",mobs,id->attackAmbushEntity=id.toString(),PickerDisplay.ENTITY)).method_46434(left+258,top+184,82,20).method_46431()); fifth=field(left+350,top+184,60,"Nombre",attackAmbushCount); sixth=field(left+420,top+184,80,"PV",attackAmbushHealth); seventh=field(left,top+228,500,"Nom de l'embuscade (optionnel)",attackAmbushName);}}
    /**
     * With outcome 1, the giver's follow-up field and its picker are switched off through
     * method_1888 and field_22763, because validate rejects a follow-up combined with an offered
     * quest. The outcome button cycles 0 → 1 → 2 → 0. Entering 1 clears spareNextQuest, and
     * spareAmbush tracks outcome 2. It captures first so the typed text survives the rebuild.
     */
    private void initSpare(int left,int top){first=field(left,top+62,238,"Texte du choix Épargner",spareLabel); second=field(left+250,top+62,180,"Suite donnée par le donneur",spareNextQuest); second.method_1888(spareOutcome!=1); var giverNextButton=method_37063(class_4185.method_46430(class_2561.method_43470("…"),b->openPicker("Suite après l'épargne",quests,id->spareNextQuest=id.toString(),PickerDisplay.QUEST)).method_46434(left+438,top+62,62,20).method_46431()); giverNextButton.field_22763=spareOutcome!=1; third=field(left,top+106,500,"Réplique de la cible épargnée",sparedLine); String outcomeLabel=switch(spareOutcome){case 1->"Après l'épargne : la cible propose une quête";case 2->"Après l'épargne : embuscade / trahison";default->"Après l'épargne : aucune conséquence spéciale";}; method_37063(class_4185.method_46430(class_2561.method_43470(outcomeLabel),b->{capture();spareOutcome=(spareOutcome+1)%3;if(spareOutcome==1)spareNextQuest="";spareAmbush=spareOutcome==2;rebuild();}).method_46434(left,top+148,300,20).method_46431()); if(spareOutcome==1){fourth=field(left,top+184,330,"Quête proposée par cette cible",spareOfferedQuest); method_37063(class_4185.method_46430(class_2561.method_43470("Choisir la quête…"),b->openPicker("Quête proposée par la cible",quests,id->spareOfferedQuest=id.toString(),PickerDisplay.QUEST)).method_46434(left+338,top+184,162,20).method_46431()); fifth=field(left,top+228,500,"Phrase utilisée pour proposer cette quête",spareOfferLine);} else if(spareOutcome==2){fourth=field(left,top+184,250,"Mob de l'embuscade",spareAmbushEntity); method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"),b->openPicker("Mob après l'épargne",mobs,id->spareAmbushEntity=id.toString(),PickerDisplay.ENTITY)).method_46434(left+258,top+184,82,20).method_46431()); fifth=field(left+350,top+184,60,"Nombre",spareAmbushCount); sixth=field(left+420,top+184,80,"PV",spareAmbushHealth); seventh=field(left,top+228,500,"Nom de l'embuscade (optionnel)",spareAmbushName);}}
    /**
     * Shows the raw strings without parsing them, so an unvalidated value appears here exactly as
     * it was typed.
     */
    private void initSummary(int left,int top){label(left,top+62,"Cible : "+count+" × "+entity+(name.isBlank()?"":" — "+name),0xFFFFFFFF); label(left,top+82,"PV : "+(health.isBlank()?"valeur normale":health)+" · équipement : "+equipment.size()+" emplacement(s)",0xFFCCCCCC); label(left,top+110,"Apparition : "+(structure.isBlank()?"près du joueur":structure),0xFFCCCCCC); label(left,top+138,"Si attaque : "+(attackAmbush?"embuscade "+attackAmbushCount+" × "+attackAmbushEntity:"pas d'embuscade"),0xFFFFB86C); label(left,top+158,"Puis : "+(attackNextQuest.isBlank()?"fin normale":attackNextQuest),0xFFAAAAAA); String spareSummary=spareOutcome==1?"la cible propose "+spareOfferedQuest:spareOutcome==2?"embuscade "+spareAmbushCount+" × "+spareAmbushEntity:"aucune conséquence spéciale"; label(left,top+186,"Si épargne : "+spareSummary,0xFF78E08F); label(left,top+206,"Puis : "+(spareNextQuest.isBlank()?"fin normale":spareNextQuest),0xFFAAAAAA); label(left,top+240,"L'étape sera ajoutée en dernière position et liée automatiquement à la cible.",0xFFB7E6FF);}
    /**
     * Validation runs only when moving forward; going back never validates. Moving forward from
     * DIALOGUE with a half-filled pending pair commits it, which throws. For example, a choice
     * with a blank response leaves the step unchanged and puts the error in status.
     */
    private void move(int direction){capture();try{if(direction>0&&step==Step.DIALOGUE&&(!pendingDialogueChoice.isBlank()||!pendingDialogueResponse.isBlank()))commitPendingDialogue();if(direction>0)validate(step);step=Step.values()[step.ordinal()+direction];status="Étape "+(step.ordinal()+1)+"/"+Step.values().length;statusColor=0xFFB7E6FF;rebuild();}catch(IllegalArgumentException exception){status=exception.getMessage();statusColor=0xFFFF7777;}}
    /**
     * Revalidates every step that has inputs, because going back skips validation and values may
     * have changed since. EQUIPMENT and DIALOGUE need no check here. Any parse failure stops
     * before completion, leaving the screen open with the message shown. On success the parent
     * screen is restored.
     */
    private void finish(){capture();try{validate(Step.TARGET);validate(Step.SPAWN);validate(Step.ATTACK);validate(Step.SPARE);completion.accept(new Result(entity.trim(),positive(count,"Nombre de cibles"),name.trim(),optionalPositiveDouble(health,"PV de la cible"),glow,Map.copyOf(equipment),List.copyOf(dialogue),structure.trim(),positive(searchRadius,"Rayon de recherche"),spawnOnAccept,attackLabel.trim(),attackNextQuest.trim(),attackReturnLine.trim(),attackAmbush,attackAmbushEntity.trim(),positive(attackAmbushCount,"Nombre de renforts"),attackAmbushName.trim(),optionalPositiveDouble(attackAmbushHealth,"PV des renforts"),spareLabel.trim(),spareNextQuest.trim(),sparedLine.trim(),spareOutcome==1?spareOfferedQuest.trim():"",spareOfferLine.trim(),spareOutcome==2,spareAmbushEntity.trim(),positive(spareAmbushCount,"Nombre de traîtres"),spareAmbushName.trim(),optionalPositiveDouble(spareAmbushHealth,"PV des traîtres")));if(field_22787!=null)field_22787.method_1507(parent);}catch(IllegalArgumentException exception){status=exception.getMessage();statusColor=0xFFFF7777;}}
    /**
     * Each failed check throws an IllegalArgumentException whose message becomes the status. An id
     * that method_12829 returns null for is rejected. Optional ids (structure and next quests) are
     * checked only when they are non-blank, and ambush fields only when that ambush is active.
     */
    private void validate(Step checked){if(checked==Step.TARGET){if(class_2960.method_12829(entity.trim())==null)throw new IllegalArgumentException("Choisissez un mob valide.");positive(count,"Nombre de cibles");optionalPositiveDouble(health,"PV de la cible");}if(checked==Step.SPAWN){if(!structure.isBlank()&&class_2960.method_12829(structure.trim())==null)throw new IllegalArgumentException("Structure invalide.");positive(searchRadius,"Rayon de recherche");}if(checked==Step.ATTACK){if(attackLabel.isBlank())throw new IllegalArgumentException("Le texte du choix Attaquer est obligatoire.");if(!attackNextQuest.isBlank()&&class_2960.method_12829(attackNextQuest.trim())==null)throw new IllegalArgumentException("Quête suivante après attaque invalide.");if(attackAmbush&&class_2960.method_12829(attackAmbushEntity.trim())==null)throw new IllegalArgumentException("Mob d'embuscade invalide.");if(attackAmbush){positive(attackAmbushCount,"Nombre de renforts");optionalPositiveDouble(attackAmbushHealth,"PV des renforts");}}if(checked==Step.SPARE){if(spareLabel.isBlank())throw new IllegalArgumentException("Le texte du choix Épargner est obligatoire.");if(!spareNextQuest.isBlank()&&class_2960.method_12829(spareNextQuest.trim())==null)throw new IllegalArgumentException("Quête suivante après épargne invalide.");if(spareOutcome==1&&!spareNextQuest.isBlank())throw new IllegalArgumentException("Choisissez soit une suite donnée par le donneur, soit une quête proposée par la cible.");if(spareOutcome==1&&(spareOfferedQuest.isBlank()||class_2960.method_12829(spareOfferedQuest.trim())==null))throw new IllegalArgumentException("Choisissez la quête proposée par la cible.");if(spareOutcome==2&&class_2960.method_12829(spareAmbushEntity.trim())==null)throw new IllegalArgumentException("Mob de trahison invalide.");if(spareOutcome==2){positive(spareAmbushCount,"Nombre de traîtres");optionalPositiveDouble(spareAmbushHealth,"PV des traîtres");}}}
    /**
     * Reads only the widgets of the current step; EQUIPMENT and SUMMARY have no text fields. It
     * must run before any state change or rebuild, because the widgets are recreated from the
     * state fields and unread text would be lost.
     */
    private void capture(){if(step==Step.TARGET){entity=text(first);count=text(second);name=text(third);health=text(fourth);}else if(step==Step.SPAWN){structure=text(first);searchRadius=text(second);}else if(step==Step.DIALOGUE){pendingDialogueChoice=text(first);pendingDialogueResponse=text(second);}else if(step==Step.ATTACK){attackLabel=text(first);attackNextQuest=text(second);attackReturnLine=text(third);if(attackAmbush){attackAmbushEntity=text(fourth);captureAmbushFields(true);}}else if(step==Step.SPARE){spareLabel=text(first);spareNextQuest=text(second);sparedLine=text(third);spareAmbush=spareOutcome==2;if(spareOutcome==1){spareOfferedQuest=text(fourth);spareOfferLine=text(fifth);}else if(spareAmbush){spareAmbushEntity=text(fourth);captureAmbushFields(false);}}}
    /**
     * Saves the pending exchange on request and reports either success or the error in the status
     * line.
     */
    private void upsertDialogue(){capture();try{commitPendingDialogue();rebuild();status="Échange enregistré.";statusColor=0xFF78E08F;}catch(IllegalArgumentException e){status=e.getMessage();statusColor=0xFFFF7777;}}
    /**
     * Both texts are required. If a valid index is selected the pair there is replaced; otherwise
     * the pair is appended, with at most 5 allowed. For example, with 5 pairs and nothing selected
     * it throws, while with selectedDialogue 2 it overwrites the third pair. The selection and
     * inputs are then reset.
     */
    private void commitPendingDialogue(){if(pendingDialogueChoice.isBlank()||pendingDialogueResponse.isBlank())throw new IllegalArgumentException("La réponse du joueur et la réplique de la cible sont obligatoires.");DialoguePair pair=new DialoguePair(pendingDialogueChoice.trim(),pendingDialogueResponse.trim());if(selectedDialogue>=0&&selectedDialogue<dialogue.size())dialogue.set(selectedDialogue,pair);else{if(dialogue.size()>=5)throw new IllegalArgumentException("Cette interface accepte au maximum 5 échanges par cible.");dialogue.add(pair);}selectedDialogue=-1;pendingDialogueChoice="";pendingDialogueResponse="";}
    /**
     * Loads the chosen pair into the pending inputs, so the next commit overwrites it instead of
     * appending.
     */
    private void selectDialogue(int index){if(index<0||index>=dialogue.size())return;selectedDialogue=index;DialoguePair pair=dialogue.get(index);pendingDialogueChoice=pair.choice();pendingDialogueResponse=pair.response();rebuild();}
    /**
     * Clears the selection, because removing a pair shifts the indices of the pairs after it.
     */
    private void removeDialogue(int index){if(index<0||index>=dialogue.size())return;dialogue.remove(index);selectedDialogue=-1;pendingDialogueChoice="";pendingDialogueResponse="";rebuild();}
    /**
     * The attack and spare ambush layouts share the fifth to seventh slots, so the flag picks
     * which set of fields receives them.
     */
    private void captureAmbushFields(boolean attack){if(attack){attackAmbushCount=text(fifth);attackAmbushHealth=text(sixth);attackAmbushName=text(seventh);}else{spareAmbushCount=text(fifth);spareAmbushHealth=text(sixth);spareAmbushName=text(seventh);}}
    /**
     * Also queues the placeholder as a label 11 pixels above the box. A null value is shown as
     * empty.
     */
    private class_342 field(int x,int y,int width,String placeholder,String value){label(x,y-11,placeholder,0xFFCCCCCC); class_342 field=method_37063(new class_342(field_22793,x,y,width,20,class_2561.method_43470(placeholder))); field.method_1880(512); field.method_47404(class_2561.method_43470(placeholder)); field.method_1852(value==null?"":value); return field;}
    /**
     * The new value is the inverse of current, which was fixed when this button was built. That is
     * only valid because the click itself triggers a rebuild, which creates a fresh button.
     */
    private class_4185 checkbox(int x,int y,int width,String label,boolean current,Consumer<Boolean> setter){return method_37063(class_4185.method_46430(class_2561.method_43470((current?"☑ ":"☐ ")+label),b->{capture();setter.accept(!current);rebuild();}).method_46434(x,y,width,20).method_46431());}
    @Environment(EnvType.CLIENT)
    private enum PickerDisplay { ENTITY, ITEM, STRUCTURE, QUEST }
    /**
     * Structure and quest ids are shown as their path with underscores replaced by spaces, for
     * example "ancient_city" becomes "ancient city". It captures first so typed text survives the
     * screen switch.
     */
    private void openPicker(String title,List<class_2960> entries,Consumer<class_2960> selection,PickerDisplay display){capture();if(field_22787==null)return;field_22787.method_1507(new IdentifierPickerScreen(this,title,entries,id->switch(display){case ENTITY->QuestText.entityName(id);case ITEM->QuestText.itemName(id);case STRUCTURE,QUEST->id.method_12832().replace('_',' ');},selection));}
    /**
     * Keeps the slot's item and replaces only its enchantments. Nothing opens if the slot is
     * empty.
     */
    private void openEnchantments(String slot){capture();EquippedItem equipped=equipment.get(slot);if(field_22787==null||equipped==null)return;field_22787.method_1507(new QuestEquipmentEnchantmentsScreen(this,equipped.item(),equipped.enchantments(),enchantments->equipment.put(slot,new EquippedItem(equipped.item(),enchantments))));}
    private void label(int x,int y,String value,int color){labels.add(new Label(x,y,value,color));}
    /**
     * Left empty because method_25394 calls super.method_25420 itself before drawing the panel.
     */
    @Override public void method_25420(class_332 context,int mouseX,int mouseY,float delta){}
    /**
     * Draws in this order: the background, the dark panel from top-8 to top+314, the screen title,
     * the step title, the queued labels, the status line at top+266, and finally the widgets
     * through super, so the widgets sit on top.
     */
    @Override public void method_25394(class_332 context,int mouseX,int mouseY,float delta){super.method_25420(context,mouseX,mouseY,delta);int left=(field_22789-WIDTH)/2,top=Math.max(12,(field_22790-330)/2);context.method_25294(left-8,top-8,left+WIDTH+8,top+314,0xE8181818);context.method_27534(field_22793,field_22785,field_22789/2,top+8,0xFFFFFFFF);context.method_27534(field_22793,class_2561.method_43470(step.title),field_22789/2,top+30,0xFFB7E6FF);for(Label item:labels)draw(context,item.x,item.y,item.value,item.color);context.method_25303(field_22793,field_22793.method_27523(status,WIDTH),left,top+266,statusColor);super.method_25394(context,mouseX,mouseY,delta);}
    private void draw(class_332 context,int x,int y,String value,int color){context.method_25303(field_22793,field_22793.method_27523(value,WIDTH),x,y,color);}
    /**
     * Reopens this same instance, so the state fields persist while the widgets are rebuilt from
     * them.
     */
    private void rebuild(){if(field_22787!=null)field_22787.method_1507(this);}
    private static String text(class_342 field){return field==null?"":field.method_1882();}
    /**
     * Any parse failure or a value of 0 or less becomes one IllegalArgumentException with a
     * readable label. For example, " 3 " gives 3, while "0" and "2.5" both fail.
     */
    private static int positive(String value,String label){try{int n=Integer.parseInt(value.trim());if(n>0)return n;throw new NumberFormatException();}catch(Exception exception){throw new IllegalArgumentException(label+" doit être un entier positif.");}}
    /**
     * A blank value means "unset" and returns -1.0. NaN, infinity and values of 0 or less are
     * rejected. For example, "20" gives 20.0 and "-5" fails.
     */
    private static double optionalPositiveDouble(String value,String label){if(value==null||value.isBlank())return -1.0;try{double n=Double.parseDouble(value.trim());if(Double.isFinite(n)&&n>0.0)return n;throw new NumberFormatException();}catch(Exception exception){throw new IllegalArgumentException(label+" doit être un nombre positif.");}}
    /**
     * Falls back to index 0 for an unknown slot.
     */
    private static int indexOfSlot(String slot){for(int i=0;i<EQUIPMENT_SLOTS.length;i++)if(EQUIPMENT_SLOTS[i].equals(slot))return i;return 0;}
    /**
     * Closing returns to the parent without calling completion. method_25421 returns false.
     */
    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}@Override public boolean method_25421(){return false;}
}
