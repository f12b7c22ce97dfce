// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the book icons placed on the screen, with their positions (fractions of the screen).
package dev.zendera.arcaneframework.codex.client;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.zendera.arcaneframework.bookintegration.BookKey;

public final class ScreenIcons {

    private static final Map<BookKey, double[]> PLACED = new LinkedHashMap<>();

    private ScreenIcons() {
    }

    public static boolean isPlaced(BookKey book) {
        return PLACED.containsKey(book);
    }

    /** Places the book's icon in the middle of the screen. */
    public static void add(BookKey book) {
        PLACED.putIfAbsent(book, new double[] {0.5, 0.5});
    }

    public static void move(BookKey book, double x, double y) {
        double[] at = PLACED.get(book);
        if (at == null) return;
        at[0] = x;
        at[1] = y;
    }

    /** The icons placed, with their x and y. */
    public static Map<BookKey, double[]> placed() {
        return PLACED;
    }
}
