/*
 * Adds a quest journal button beside the survival and creative inventory screens once their init
 * has finished. It reads the quest config each time to decide whether the button shows and on
 * which side. The position comes from four shadowed fields that the formulas treat as the panel's
 * left edge, top edge, width and height.
 */
package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.gui.QuestInventoryButtonWidget;
import net.norsario.config.QuestConfig;
import net.minecraft.class_1703;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class HandledScreenMixin<T extends class_1703> extends class_437 {
	private static final int QUEST_JOURNAL_BUTTON_GAP = 4;
	private static final int QUEST_JOURNAL_BUTTON_SIZE = 20;
	private static final int PLAYER_HOTBAR_BOTTOM_MARGIN = 25;

	@Shadow protected int field_2776;
	@Shadow protected int field_2800;
	@Shadow protected int field_2792;
	@Shadow protected int field_2779;

	protected HandledScreenMixin(class_2561 title) {
		super(title);
	}

	@Inject(method = "method_25426", at = @At("TAIL"))
	private void norsario$addQuestJournalButton(CallbackInfo ci) {
		// Going through Object lets instanceof test the mixin's this against the inventory screen
		// subclasses, which the compiler would reject on the mixin's own type.
		Object screen = this;
		boolean isSurvivalInventory = screen instanceof class_490;
		boolean isCreativeInventory = screen instanceof class_481;
		if (!isSurvivalInventory && !isCreativeInventory) {
			return;
		}

		// The config is reloaded on every qualifying init, before its flags are read.
		QuestConfig.INSTANCE.load();
		if (QuestConfig.INSTANCE.hideInventoryJournalButton()) {
			return;
		}

		// Any value other than exactly "right", null included, puts the button on the left: with
		// left edge 100 and width 176, right gives 100+176+4=280 and left gives 100-20-4=76.
		int buttonX = "right".equals(QuestConfig.INSTANCE.inventoryJournalButtonPosition())
			? this.field_2776 + this.field_2792 + QUEST_JOURNAL_BUTTON_GAP
			: this.field_2776 - QUEST_JOURNAL_BUTTON_SIZE - QUEST_JOURNAL_BUTTON_GAP;
		// Anchored 25 pixels above the panel's bottom edge: with top 50 and height 166 the button
		// sits at y=191.
		int buttonY = this.field_2800 + this.field_2779 - PLAYER_HOTBAR_BOTTOM_MARGIN;
		this.method_37063(new QuestInventoryButtonWidget(buttonX, buttonY));
	}
}
