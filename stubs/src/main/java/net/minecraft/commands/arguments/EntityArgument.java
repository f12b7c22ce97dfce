// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.arguments), not served by any registry: a player argument (a name, @s, @p, @r or @a).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Parses the selector text; getPlayer / getPlayers resolve it against the online players when the
 * command runs: a name (any case), @s (the running player), @p (the nearest), @r (a random one)
 * or @a (all, not allowed where one player is asked for).
 */
public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = resolve(context.getSource(), context.getArgument(name, String.class));
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = resolve(context.getSource(), context.getArgument(name, String.class));
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.startsWith("@")) {
            // Only these four bare selectors pass here; the game's selectors also take @e and
            // bracketed options such as @a[limit=1], which this stub rejects as an unknown
            // selector.
            if (!List.of("@s", "@p", "@r", "@a").contains(token)) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            if (single && token.equals("@a")) {
                reader.setCursor(start);
                throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
            }
        }
        return token;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        return SharedSuggestionProvider.suggest(Stream.concat(Stream.of("@s", "@p", "@r", "@a").filter(s -> !single || !s.equals("@a")),
                source.getOnlinePlayerNames().stream()), builder);
    }

    private static List<ServerPlayer> resolve(CommandSourceStack source, String token) {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        Vec3 at = source.getPosition();
        return switch (token) {
            case "@s" -> source.isPlayer() ? List.of((ServerPlayer) source.getEntity()) : List.of();
            case "@p" -> online.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(at.x, at.y, at.z))).map(List::of).orElse(List.of());
            case "@r" -> online.isEmpty() ? List.of() : List.of(online.get(source.getLevel().getRandom().nextInt(online.size())));
            case "@a" -> online;
            // Any other token is looked up only as a player name; the game's selector parser also
            // accepts an entity UUID in this place.
            default -> {
                ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(token);
                yield named == null ? List.of() : List.of(named);
            }
        };
    }
}
