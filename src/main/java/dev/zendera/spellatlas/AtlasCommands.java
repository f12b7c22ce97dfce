/*
 * Registers the mod's Brigadier commands: a guide command that any player can run, and an
 * operator-only `spellatlas` tree that can inspect, reset and grant atlas discoveries, edit
 * mastery thresholds and cast counts, and apply or remove spell levels. Executors that change a
 * player's attached atlas data write it back with `setData`. They then call `AtlasEvents.sync` and
 * re-trigger the mastery criterion, or update the ranking, so that derived state follows the
 * change. Each executor's int return becomes the command result: known spells, threshold count,
 * mastery rank or spells added.
 */
package dev.zendera.spellatlas;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static command builders; the private constructor keeps it from being instantiated.
 */
final class AtlasCommands {
    private AtlasCommands() {
    }

    /**
     * No permission requirement is attached here, unlike the `spellatlas` tree, so any player can
     * open the guide; `register` calls this first.
     */
    static void registerGuide(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /spellatlasguide [page]: sends the player a server→client packet that
        // opens the guide, at "next" when no page is given.
        dispatcher.register(Commands.literal("spellatlasguide")
                .executes(ctx -> openGuide(ctx.getSource(), "next"))
                .then(Commands.argument("page", StringArgumentType.greedyString())
                        .executes(ctx -> openGuide(ctx.getSource(), StringArgumentType.getString(ctx, "page")))));
    }

    /**
     * `getPlayerOrException` throws `CommandSyntaxException` when the source is not a player, such
     * as the server console, and Brigadier reports that as a failed command. The greedy page text
     * is passed on unchanged, spaces included.
     */
    private static int openGuide(CommandSourceStack source, String page) throws CommandSyntaxException {
        PacketDistributor.sendToPlayer(source.getPlayerOrException(), new AtlasPayloads.OpenGuide(page));
        return 1;
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerGuide(dispatcher);
        // The level-2 permission check applies to every branch below. The two `mastery` literals
        // are merged by Brigadier into one node, so `thresholds` and the player argument sit side
        // by side under it.
        dispatcher.register(Commands.literal("spellatlas")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("show")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> show(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("reset")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("grant")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("spell", StringArgumentType.greedyString())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                Stream.concat(Stream.of("all"),
                                                                AtlasSpells.all().stream().map(AbstractSpell::getSpellId)), b))
                                        .executes(ctx -> grant(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "spell"))))))
                // Mastery thresholds: no-arg shows them, an argument sets them.
                .then(Commands.literal("mastery")
                        .then(Commands.literal("thresholds")
                                .executes(ctx -> showThresholds(ctx.getSource()))
                                .then(Commands.argument("casts", StringArgumentType.greedyString())
                                        .executes(ctx -> setThresholds(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "casts"))))))
                // /spellatlas mastery <player> <spell> <casts> sets a spell's cast
                // count. The spell argument is a quotable string, so suggestions
                // are offered in quotes.
                .then(Commands.literal("mastery")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("spell", StringArgumentType.string())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                AtlasSpells.all().stream().map(s -> "\"" + s.getSpellId() + "\""), b))
                                        .then(Commands.argument("casts", IntegerArgumentType.integer(0))
                                                .executes(ctx -> mastery(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "spell"),
                                                        IntegerArgumentType.getInteger(ctx, "casts")))))))
                // Apply spell levels (5 per rarity unless given) or remove them.
                .then(Commands.literal("levels")
                        .then(Commands.literal("apply")
                                .executes(ctx -> SpellLevels.apply(ctx.getSource(), 5))
                                .then(Commands.argument("levelsPerRarity", IntegerArgumentType.integer(1, 20))
                                        .executes(ctx -> SpellLevels.apply(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "levelsPerRarity")))))
                        .then(Commands.literal("remove")
                                .executes(ctx -> SpellLevels.remove(ctx.getSource()))))
        );
    }

    private static int show(CommandSourceStack source, ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Only stored ids that `AtlasSpells.counts` accepts are counted. For example, 12 stored
        // ids of which 10 count give "10 of total", with `total` being every atlas spell.
        int known = (int) data.spells().stream().filter(AtlasSpells::counts).count();
        int total = AtlasSpells.all().size();
        source.sendSuccess(() -> Component.translatable("spell_atlas.command.show",
                player.getDisplayName(), known, total), false);
        return known;
    }

    private static int showThresholds(CommandSourceStack source) {
        // Joins the list with " / ", so [10, 50, 200] shows as "10 / 50 / 200". An empty list
        // shows as "-", and the command then returns 0.
        String list = Mastery.serverThresholds().stream().map(String::valueOf)
                .reduce((a, b) -> a + " / " + b).orElse("-");
        source.sendSuccess(() -> Component.translatable("spell_atlas.command.thresholds", list), false);
        return Mastery.serverThresholds().size();
    }

    private static int setThresholds(CommandSourceStack source, String text) {
        List<Integer> values = new ArrayList<>();
        try {
            // Splits on runs of whitespace or commas, so "10, 50 200" gives [10, 50, 200]. Any
            // token that is not an int, including one outside the int range, aborts the command
            // before anything is checked or saved.
            for (String token : text.trim().split("[\\s,]+")) values.add(Integer.parseInt(token));
        } catch (NumberFormatException e) {
            source.sendFailure(Component.translatable("spell_atlas.command.thresholds_bad"));
            return 0;
        }
        // Values must be positive and strictly ascending, at most 10 of them.
        for (int i = 0; i < values.size(); i++) {
            // The size check sits inside the loop, so a list of more than 10 values fails at i =
            // 0. Otherwise [10, 50, 50] fails at i = 2 and [10, 5] fails at i = 1. An empty list
            // never enters the loop and passes this check.
            if (values.get(i) <= 0 || (i > 0 && values.get(i) <= values.get(i - 1)) || values.size() > 10) {
                source.sendFailure(Component.translatable("spell_atlas.command.thresholds_bad"));
                return 0;
            }
        }
        // The list is stored and saved to the config file before the loop below, so it is already
        // in place when each online player is re-synced and re-checked.
        AtlasConfig.MASTERY_THRESHOLDS.set(values);
        AtlasConfig.MASTERY_THRESHOLDS.save();
        // Re-sync every online player and re-check mastery advancements
        // against the new thresholds.
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            AtlasEvents.sync(p);
            SpellAtlas.MASTERY.get().trigger(p);
        }
        // Reports the new list and returns its size as the command result.
        return showThresholds(source);
    }

    private static int mastery(CommandSourceStack source, ServerPlayer player, String spell, int casts) {
        // Unknown or non-counting ids are rejected before the player's data is touched. The parser
        // already guarantees that `casts` is 0 or more.
        if (!AtlasSpells.counts(spell)) {
            source.sendFailure(Component.translatable("spell_atlas.command.unknown_spell", spell));
            return 0;
        }
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // `put` replaces any earlier count rather than adding to it. `setData` then writes the
        // modified object back to the player attachment.
        data.casts().put(spell, casts);
        player.setData(SpellAtlas.DISCOVERED, data);
        // Sync the new count to the client.
        AtlasEvents.sync(player);
        SpellAtlas.MASTERY.get().trigger(player); // re-check mastery advancements
        // The rank is computed against the server's current thresholds and returned as the command
        // result. Passing `true` to `sendSuccess` also broadcasts the message to other operators.
        int rank = Mastery.rank(casts, Mastery.serverThresholds());
        source.sendSuccess(() -> Component.translatable("spell_atlas.command.mastery",
                spell, player.getDisplayName(), casts, rank), true);
        return rank;
    }

    private static int reset(CommandSourceStack source, ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Wipes the whole atlas for this player, and `setData` stores the emptied object.
        data.clear();
        player.setData(SpellAtlas.DISCOVERED, data);
        // Re-sync the cleared atlas and update the player's ranking entry.
        AtlasEvents.sync(player);
        // Refreshes the ranking entry so it reflects the cleared atlas.
        AtlasRanking.get(player.server).update(player);
        source.sendSuccess(() -> Component.translatable("spell_atlas.command.reset", player.getDisplayName()), true);
        return 1;
    }

    private static int grant(CommandSourceStack source, ServerPlayer player, String spell) throws CommandSyntaxException {
        // "all" expands to every atlas spell id. Any other text is passed as a single id without
        // being checked here, and `discover` decides whether it is added.
        List<String> ids = spell.equals("all")
                ? AtlasSpells.all().stream().map(AbstractSpell::getSpellId).toList()
                : List.of(spell);
        int added = 0;
        for (String id : ids) {
            // Only calls where `discover` returns true raise the count, so re-granting spells the
            // player already has adds 0.
            if (AtlasEvents.discover(player, id, false)) added++;
        }
        // Copies the count into a variable that is never reassigned, because the lambda below
        // cannot capture the mutated `added`.
        int n = added;
        source.sendSuccess(() -> Component.translatable("spell_atlas.command.grant", n, player.getDisplayName()), true);
        return added;
    }
}
