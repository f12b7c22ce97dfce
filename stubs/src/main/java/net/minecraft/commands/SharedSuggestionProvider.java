// Stand-in for Minecraft 1.21.1 (net.minecraft.commands), not served by any registry: a command source that can suggest, and the suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /** Each candidate that starts with what was typed (ignoring case), or whose part after a _ , : or / does. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** Ids match on the whole id, or on the path alone. */
    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.forEach(id -> {
            if (matchesSubStr(typed, id.toString()) || matchesSubStr(typed, id.getPath())) builder.suggest(id.toString());
        });
        return builder.buildFuture();
    }

    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            int next = indexOfSeparator(candidate, i);
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    private static int indexOfSeparator(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == ':' || c == '/' || c == '.') return i;
        }
        return -1;
    }
}
