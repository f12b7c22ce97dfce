package dev.zendera.spellatlas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Pure, engine-free logic for the radial <em>tree</em> view of the Wisdom Shop. On top of the catalogue rules
 * ({@link ShopPerks}) it adds <b>reachability</b> (a node is only buyable from an owned neighbor), a separate
 * <b>keystone</b> price curve, <b>selective refunds</b> and the radial layout.
 *
 * Reachability uses the catalogue's {@code requires} first and otherwise falls back to the nearest previous ring of
 * the same branch. Branches stay independent: nothing here crosses a spoke.
 */
public final class ShopTree {
	private ShopTree() {}

	public static boolean enabled() { return AtlasConfig.SHOP_TREE.get(); }

	/** Rarities at or above this are keystones. */
	public static int keystoneRarity() { return Math.max(1, Balance.i("tree.keystoneRarity")); }
	/**
	 * keystoneRarity is floored at 1, so rarity-0 nodes are never keystones.
	 */
	public static boolean isKeystone(ShopPerks.Perk perk) { return perk.rarity() >= keystoneRarity(); }

	/** The tree price curve, by rarity (independent of the linear cost ladder). */
	public static int cost(int rarity) { return Balance.i("tree.cost_" + Math.min(4, Math.max(0, rarity))); }

	/* ---- reachability -------------------------------------------------- */

	/** Nodes adjacent to it: the explicit {@code requires}, or else every node of the nearest preceding non-empty
	 *  ring in the same branch. Empty when there is none (such a node is always reachable). */
	public static List<ShopPerks.Perk> parents(ShopPerks.Perk perk, Collection<ShopPerks.Perk> all) {
		// An explicit requires overrides ring adjacency. If the named id is not in all, the node
		// has no parents and is therefore always reachable.
		if (!perk.requires().isEmpty()) {
			for (ShopPerks.Perk p : all) if (p.id().equals(perk.requires())) return List.of(p);
			return List.of();
		}
		// This walks inward one ring at a time, skipping empty rings. For example, archpower
		// (attack, ring 3, no requires) gets power_3 and crit_2 from ring 2 as parents.
		for (int r = perk.rarity() - 1; r >= 0; r--) {
			List<ShopPerks.Perk> ring = new ArrayList<>();
			for (ShopPerks.Perk p : all) if (p.group().equals(perk.group()) && p.rarity() == r && !p.id().equals(perk.id())) ring.add(p);
			if (!ring.isEmpty()) return ring;
		}
		return List.of();
	}

	/** True when the node has no neighbors or at least one is owned -- i.e. it sits on the connected frontier. */
	public static boolean reachable(ShopPerks.Perk perk, Collection<ShopPerks.Perk> all, Set<String> owned) {
		List<ShopPerks.Perk> parents = parents(perk, all);
		// Owning any single parent is enough.
		return parents.isEmpty() || parents.stream().anyMatch(p -> owned.contains(p.id()));
	}

	/** Tree buy rule: catalogue rule ({@link ShopPerks#canBuy}), plus -- when {@code connected} -- it must be on the
	 *  owned frontier. */
	public static boolean canBuy(ShopPerks.Perk perk, Collection<ShopPerks.Perk> all, Set<String> owned, boolean connected) {
		// With connected false, only the catalogue rule applies and ring adjacency is ignored.
		return ShopPerks.canBuy(perk, owned) && (!connected || reachable(perk, all, owned));
	}

	/* ---- respec (selective refund) ------------------------------------- */

	public record Refund(int tree, int arcane, List<String> perks) {}

	/**
	 * What removing the {@code scope} nodes returns: the tree points paid for them, and for nodes without a tree
	 * payment their {@code classicPrice} in arcane, capped at the arcane {@code shopSpent}.
	 */
	public static Refund refund(Map<String, Integer> paid, Collection<String> scope, ToIntFunction<String> classicPrice, int shopSpent) {
		int tree = 0, arcane = 0;
		List<String> removed = new ArrayList<>();
		// A recorded tree payment takes priority. A node with a paid entry, even 0, never adds
		// arcane.
		for (String id : scope) {
			Integer p = paid.get(id);
			if (p != null) tree += p;
			else arcane += Math.max(0, classicPrice.applyAsInt(id));
			removed.add(id);
		}
		// Only the arcane part is capped. With 500 arcane and shopSpent 300 the refund is 300, and
		// a negative shopSpent refunds no arcane. The tree points are returned in full.
		return new Refund(tree, Math.min(arcane, Math.max(0, shopSpent)), removed);
	}

	/* ---- layout ------------------------------------------------------- */

	/** Ring radius for a rarity: grows outward from the center. */
	public static double ringRadius(int rarity) { return 0.30 + 0.21 * Math.min(4, Math.max(0, rarity)); }

	/**
	 * Lays out every node: ring radius by rarity, groups fanned around the circle from straight up (clockwise),
	 * nodes of one ring spread tangentially.
	 */
	public static Map<String, double[]> layout(Collection<ShopPerks.Perk> all, List<String> groups) {
		Map<String, double[]> out = new LinkedHashMap<>();
		// The floor of 1 keeps the angle and arc divisions defined. With no groups, the loop does
		// not run.
		final int n = Math.max(1, groups.size());
		for (int gi = 0; gi < groups.size(); gi++) {
			double angle = -Math.PI / 2 + gi * 2 * Math.PI / n; // straight up, clockwise
			double dx = Math.cos(angle), dy = Math.sin(angle);
			double px = -dy, py = dx;                            // tangential dir
			Map<Integer, List<ShopPerks.Perk>> rings = new HashMap<>();
			// Rarities outside 0..4 are clamped into the end rings, so they share positions with
			// those nodes.
			for (ShopPerks.Perk p : all) if (p.group().equals(groups.get(gi))) rings.computeIfAbsent(Math.min(4, Math.max(0, p.rarity())), r -> new ArrayList<>()).add(p);
			for (var ring : rings.entrySet()) {
				double radius = ringRadius(ring.getKey());
				int k = ring.getValue().size();
				// This is the arc length of this group's share of the circle. With 5 groups at
				// radius 0.30 it is about 0.377, so two nodes get spacing min(0.25, 0.17) = 0.17.
				double arc = 2 * Math.PI * radius / n;
				double spacing = Math.min(0.25, 0.9 * arc / Math.max(1, k)); // fits the group's arc, capped
				for (int i = 0; i < k; i++) {
					// The nodes are centered on the spoke. For k = 3 the offsets are -1, 0 and +1
					// times spacing.
					double across = (i - (k - 1) / 2.0) * spacing;
					// An id appearing twice keeps its last position, while the LinkedHashMap keeps
					// its first insertion order.
					out.put(ring.getValue().get(i).id(), new double[] {dx * radius + px * across, dy * radius + py * across});
				}
			}
		}
		return out;
	}
}
