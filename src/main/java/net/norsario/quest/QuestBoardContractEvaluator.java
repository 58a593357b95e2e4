/*
 * Prices a quest board contract from values in QuestBoardValueRegistry. evaluate builds an
 * objective cost from a base fee chosen by contract kind, the cost of delivered or protected
 * units, travel and escort surcharges, combat danger scaled by the point value, and a structure
 * danger. It then divides the reward value by that cost to get profitability. Danger comes from
 * the spawn group or the incursion guards, adding per-entity health, equipment and effect extras
 * and a small group bonus. For plain kill contracts it is the target entity's danger times amount.
 * All four outputs are rounded to two decimals.
 */
package net.norsario.quest;

import java.util.List;
import java.util.Map;

import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardDeliveryData;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.block.QuestBoardSpawnGroupData;
import net.minecraft.class_2960;

public final class QuestBoardContractEvaluator {
	private QuestBoardContractEvaluator() {
	}

	public static QuestBoardContractEvaluation evaluate(QuestBoardContract contract) {
		if (contract == null) {
			// A null contract yields all zeros, which rates as 1 star and low.
			return new QuestBoardContractEvaluation(0.0, 0.0, 0.0, 0.0);
		}
		QuestBoardValueRegistry values = QuestBoardValueRegistry.INSTANCE;
		double danger = danger(contract, values);
		double structure = values.structureDanger(structureId(contract));
		double directObjectiveCost = directObjectiveCost(contract, values);
		double combatCost = danger * values.dangerPointValue();
		// Elite takes priority over hunt group and incursion; any other contract pays the base
		// fee.
		double contractCost = contract.isEliteContract() ? values.eliteContractCost() : contract.isHuntGroupContract() || contract.isIncursionContract() ? values.groupContractCost() : values.baseContractCost();
		double objectiveValue = contractCost
				+ directObjectiveCost
				+ (contract.delivery() != null || contract.escort() != null ? values.deliveryTravelCost() : 0.0)
				+ (contract.escort() == null ? 0.0 : values.escortRiskCost())
				+ combatCost
				+ structure;
		double rewardValue = rewardValue(contract.rewards());
		// A cost of zero or less gives profitability 0 instead of dividing by zero.
		double profitability = objectiveValue <= 0.0 ? 0.0 : rewardValue / objectiveValue;
		// The reported danger includes the structure danger, while combatCost above used only the
		// entity danger.
		return new QuestBoardContractEvaluation(round(objectiveValue), round(danger + structure), round(rewardValue), round(profitability));
	}

	private static double directObjectiveCost(QuestBoardContract contract, QuestBoardValueRegistry values) {
		QuestBoardDeliveryData delivery = contract.delivery();
		if (delivery != null) {
			// Delivery wins over protection when both are set, so only one of them adds to the
			// cost.
			return values.itemValue(delivery.itemId()) * contract.amount();
		}
		QuestBoardProtectionData protection = contract.protection();
		if (protection != null) {
			// Lighting protection is priced by the target item's value, iron golem protection at a
			// flat cost, and any other type by the target entity's danger, each multiplied by
			// amount.
			double unitCost = "lighting".equals(protection.type()) ? values.itemValue(protection.targetId())
					: "iron_golem".equals(protection.type()) ? values.ironGolemProtectionCost()
					: values.entityDanger(protection.targetId());
			return unitCost * contract.amount();
		}
		return 0.0;
	}

	private static double danger(QuestBoardContract contract, QuestBoardValueRegistry values) {
		QuestBoardSpawnGroupData group = contract.spawnGroup() != null ? contract.spawnGroup() : contract.incursion() == null ? null : contract.incursion().guards();
		if (group == null) {
			// Delivery, protection and escort contracts without a group carry no combat danger,
			// even if an entity id is set.
			if (contract.delivery() != null || contract.protection() != null || contract.escort() != null) {
				return 0.0;
			}
			return values.entityDanger(contract.entityId()) * contract.amount();
		}
		double result = 0.0;
		for (int index = 0; index < group.entityIds().size(); index++) {
			result += values.entityDanger(group.entityIds().get(index));
			// The health, equipment and effect lists are matched to entityIds by index and may be
			// shorter; a missing entry adds nothing.
			if (index < group.maxHealth().size()) {
				double configuredHealth = group.maxHealth().get(index);
				double baseHealth = values.entityBaseHealth(group.entityIds().get(index));
				// Positive: absolute health; <= -1000: flat bonus over 1000; below -1: multiplier of base health.
				if (configuredHealth > 0.0) {
					// Example with base health 20: configured 40 adds 3, -1500 adds 75 and -3 adds
					// 6. Values from -1 to 0 add nothing, and a configured health below base never
					// subtracts.
					result += Math.max(0.0, configuredHealth - baseHealth) * 0.15;
				} else if (configuredHealth <= -1000.0) {
					result += (-configuredHealth - 1000.0) * 0.15;
				} else if (configuredHealth < -1.0) {
					result += baseHealth * (Math.abs(configuredHealth) - 1.0) * 0.15;
				}
			}
			if (index < group.equipment().size()) {
				result += equipmentDanger(group.equipment().get(index), values);
			}
			if (index < group.statusEffects().size()) {
				for (QuestStatusEffectData effect : group.statusEffects().get(index)) {
					if (effect != null) {
						result += values.effectDanger(effect.effectId(), effect.amplifier());
					}
				}
			}
		}
		int count = Math.max(1, group.entityIds().size());
		// The group bonus grows by 2% for each extra entity and stops at 25%: 5 entities give
		// x1.08, and 14 or more give x1.25.
		double groupMultiplier = 1.0 + Math.min(0.25, Math.max(0, count - 1) * 0.02);
		return result * groupMultiplier;
	}

	private static double equipmentDanger(Map<String, QuestItemStackData> equipment, QuestBoardValueRegistry values) {
		double total = 0.0;
		for (QuestItemStackData stack : equipment.values()) {
			if (stack == null) {
				continue;
			}
			// Equipment is priced with combat item and enchantment values, unlike rewards below,
			// which use the plain item and enchantment values.
			total += values.combatItemValue(stack.getItemId()) * stack.getCount();
			for (Map.Entry<class_2960, Integer> enchantment : stack.getEnchantments().entrySet()) {
				total += values.combatEnchantmentValue(enchantment.getKey(), enchantment.getValue());
			}
		}
		return total;
	}

	/**
	 * Public so rewards can also be priced on their own. Only XP rewards and item rewards with
	 * stack data add value; any other reward counts as zero.
	 */
	public static double rewardValue(List<QuestReward> rewards) {
		QuestBoardValueRegistry values = QuestBoardValueRegistry.INSTANCE;
		double total = 0.0;
		for (QuestReward reward : rewards) {
			if (reward == null) {
				continue;
			}
			if (reward.isXp()) {
				total += reward.getAmount() * values.experienceValue();
				continue;
			}
			if (reward.isItem() && reward.getItemStackData() != null) {
				QuestItemStackData stack = reward.getItemStackData();
				total += values.itemValue(stack.getItemId()) * stack.getCount();
				for (Map.Entry<class_2960, Integer> enchantment : stack.getEnchantments().entrySet()) {
					total += values.enchantmentValue(enchantment.getKey(), enchantment.getValue());
				}
			}
		}
		return total;
	}

	private static class_2960 structureId(QuestBoardContract contract) {
		// The first part present supplies the structure id, in the order spawn group, incursion
		// guards, delivery, protection, escort. A spawn group or guards without a structure id
		// still wins and yields null.
		if (contract.spawnGroup() != null) {
			return contract.spawnGroup().structureId();
		}
		if (contract.incursion() != null && contract.incursion().guards() != null) {
			return contract.incursion().guards().structureId();
		}
		if (contract.delivery() != null) {
			return contract.delivery().structureId();
		}
		if (contract.protection() != null) {
			return contract.protection().structureId();
		}
		if (contract.escort() != null) {
			return contract.escort().structureId();
		}
		return null;
	}

	private static double round(double value) {
		// Rounds to two decimals, so 1.2345 becomes 1.23.
		return Math.round(value * 100.0) / 100.0;
	}
}
