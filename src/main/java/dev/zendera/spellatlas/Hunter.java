package dev.zendera.spellatlas;

import java.util.List;

/**
 * Kill-count tiers against a kind of mob, and the damage multipliers they give.
 */
public final class Hunter {

	private Hunter() {}

	/** The positive thresholds of a config list, sorted ascending. */
	public static List<Integer> sorted(List<? extends Integer> thresholds) {
		// Zero and negative entries are dropped, so they never count as a rank.
		return thresholds.stream().map(Integer::intValue).filter(v -> v > 0).sorted().toList();
	}

	/** Tier reached at {@code kills}, ranked like spell mastery. */
	public static int tier(int kills, List<Integer> thresholds) {
		return Mastery.rank(kills, thresholds);
	}

	/** The next threshold after {@code kills}, as for spell mastery. */
	public static int next(int kills, List<Integer> thresholds) {
		return Mastery.next(kills, thresholds);
	}

	/** Dealt-damage multiplier at {@code tier} ({@code bonus} per rank). */
	public static double dealt(int tier, double bonus) {
		// Tier 3 at bonus 0.1 gives 1.3.
		return 1.0 + tier * bonus;
	}

	/** Taken-damage multiplier at {@code tier}, floored so a deep rank is never invincibility. */
	public static double taken(int tier, double bonus) {
		// Tier 3 at bonus 0.2 gives 0.4. Tier 5 would give 0, which is raised to 0.1.
		return Math.max(0.1, 1.0 - tier * bonus);
	}
}
