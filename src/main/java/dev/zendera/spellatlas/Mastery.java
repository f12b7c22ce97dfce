package dev.zendera.spellatlas;

import java.util.List;

/** Per-spell cast milestones. */
public final class Mastery {

    private Mastery() {}

    /** Milestones reached for a cast count against the given thresholds. */
    public static int rank(int casts, List<Integer> thresholds) {
        // Thresholds need not be sorted and duplicates each count, e.g. [10, 10, 50] at 12 casts
        // gives rank 2.
        int rank = 0;
        for (int t : thresholds) {
            if (casts >= t) rank++;
        }
        return rank;
    }

    /** Cast count of the next unreached milestone, or -1 when all are reached. */
    public static int next(int casts, List<Integer> thresholds) {
        int next = -1;
        for (int t : thresholds) {
            // This takes the smallest threshold above casts, in any list order.
            if (t > casts && (next < 0 || t < next)) next = t;
        }
        return next;
    }

    /** Cast count of the last reached milestone (0 before the first). */
    public static int previous(int casts, List<Integer> thresholds) {
        int prev = 0;
        for (int t : thresholds) {
            // Non-positive thresholds never count, since prev starts at 0.
            if (t <= casts && t > prev) prev = t;
        }
        return prev;
    }

    /** Sorted server-side milestone thresholds. */
    public static List<Integer> serverThresholds() {
        return AtlasConfig.MASTERY_THRESHOLDS.get().stream().map(Integer::intValue).sorted().toList();
    }

    public static String roman(int rank) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Rank 0 gives "". Ranks below 0 or above 10 fall back to decimal digits.
        return rank >= 0 && rank < r.length ? r[rank] : String.valueOf(rank);
    }
}
