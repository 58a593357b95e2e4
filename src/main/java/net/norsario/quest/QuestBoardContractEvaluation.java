/*
 * Holds a contract's rounded cost, danger, reward and reward-to-cost ratio. It maps danger to a
 * rating of 1 to 5 stars and the ratio to a label id; for example, danger 100 gives 3 stars and a
 * ratio of 1.1 gives good.
 */
package net.norsario.quest;

public record QuestBoardContractEvaluation(double objectiveValue, double dangerScore, double rewardValue, double profitability) {
	public int dangerStars() {
		if (dangerScore >= 221.0) return 5;
		if (dangerScore >= 131.0) return 4;
		if (dangerScore >= 71.0) return 3;
		if (dangerScore >= 31.0) return 2;
		return 1;
	}

	public String profitabilityId() {
		if (profitability >= 1.45) return "exceptional";
		if (profitability >= 1.20) return "excellent";
		if (profitability >= 1.00) return "good";
		if (profitability >= 0.85) return "fair";
		return "low";
	}
}
