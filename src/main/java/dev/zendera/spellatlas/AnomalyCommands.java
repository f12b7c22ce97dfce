/*
 * Builds the Brigadier tree for the admin-only anomaly command and runs each subcommand against
 * the server-wide Anomalies state, which every handler fetches fresh through Anomalies.get for the
 * source's server. Start opens a rift near a player, stop closes the nearest rift or all of them,
 * info lists the state, next sets the day of the next anomaly, and difficulty pins its level.
 * Handlers return 1 or a count on success and 0 after sending a failure message.
 */
package dev.zendera.spellatlas;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** {@code anomaly …} admin controls: open/close rifts, schedule the next anomaly, pin its difficulty. */
final class AnomalyCommands {

    private AnomalyCommands() {
    }

    /**
     * Each optional argument adds a deeper executes branch, and the missing ones reach start as
     * null. The bare start form calls getPlayerOrException, so it fails when the source is not a
     * player, such as the console.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("anomaly")
                .then(Commands.literal("start")
                        .executes(c -> start(c, c.getSource().getPlayerOrException(), null, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> start(c, EntityArgument.getPlayer(c, "player"), null, null))
                                .then(Commands.argument("school", ResourceLocationArgument.id())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                                Anomalies.schools().stream().map(SchoolType::getId), b))
                                        .executes(c -> start(c, EntityArgument.getPlayer(c, "player"), school(c), null))
                                        .then(Commands.argument("difficulty", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(levels(), b))
                                                .executes(c -> {
                                                    // An unknown word parses to null and is refused by
                                                    // badLevel before any rift is opened.
                                                    Anomalies.Level level = Anomalies.Level.parse(StringArgumentType.getString(c, "difficulty"));
                                                    if (level == null) return badLevel(c);
                                                    return start(c, EntityArgument.getPlayer(c, "player"), school(c), level);
                                                })))))
                .then(Commands.literal("stop")
                        .executes(c -> stop(c, false))
                        .then(Commands.literal("all").executes(c -> stop(c, true))))
                .then(Commands.literal("info").executes(AnomalyCommands::info))
                .then(Commands.literal("next")
                        .then(Commands.argument("days", IntegerArgumentType.integer(0, 3650)).executes(c -> {
                            int days = IntegerArgumentType.getInteger(c, "days");
                            // The target is an absolute day index: with today being day 120 and
                            // days 5, the next anomaly day becomes 125, and days 0 makes it due
                            // today.
                            Anomalies.get(c.getSource().getServer()).setNext(Challenges.day() + days);
                            c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.next", days), true);
                            return 1;
                        })))
                .then(Commands.literal("difficulty")
                        .then(Commands.argument("level", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(levels(), b))
                                .executes(c -> {
                                    Anomalies.Level level = Anomalies.Level.parse(StringArgumentType.getString(c, "level"));
                                    if (level == null) return badLevel(c);
                                    // A pending level is what info shows in place of the random
                                    // label, which it uses only while pending is null.
                                    Anomalies.get(c.getSource().getServer()).setPending(level);
                                    c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.difficulty",
                                            level.display()), true);
                                    return 1;
                                })));
    }

    /**
     * These keys feed only the tab suggestions; typed input is still checked separately by
     * Level.parse.
     */
    private static List<String> levels() {
        return Arrays.stream(Anomalies.Level.values()).map(Anomalies.Level::key).toList();
    }

    /** Refuses an unknown level name. */
    private static int badLevel(CommandContext<CommandSourceStack> c) {
        c.getSource().sendFailure(Component.translatable("spell_atlas.anomaly.cmd.bad_level"));
        return 0;
    }

    /** Resolves the {@code school} argument to a registered school, or null. */
    private static SchoolType school(CommandContext<CommandSourceStack> c) {
        ResourceLocation id = ResourceLocationArgument.getId(c, "school");
        return SchoolRegistry.REGISTRY.get(id);
    }

    /**
     * The school may be null either because it was omitted or because school resolved an
     * unregistered id, and both reach openNear the same way. A null rift means no place was found,
     * and the command reports that as a failure.
     */
    private static int start(CommandContext<CommandSourceStack> c, ServerPlayer player,
                             SchoolType school, Anomalies.Level level) throws CommandSyntaxException {
        Anomalies a = Anomalies.get(c.getSource().getServer());
        Anomalies.Rift rift = a.openNear(player, school, level, true);
        if (rift == null) {
            c.getSource().sendFailure(Component.translatable("spell_atlas.anomaly.cmd.no_place"));
            return 0;
        }
        // The true flag in sendSuccess also relays the message to other operators and the log,
        // unlike the read-only info output.
        c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.started",
                rift.id, rift.pos.getX(), rift.pos.getY(), rift.pos.getZ()), true);
        return 1;
    }

    /**
     * Returns the number of rifts closed, or 0 with a failure message when none are open.
     */
    private static int stop(CommandContext<CommandSourceStack> c, boolean all) {
        Anomalies a = Anomalies.get(c.getSource().getServer());
        if (a.open() == 0) {
            c.getSource().sendFailure(Component.translatable("spell_atlas.anomaly.cmd.none"));
            return 0;
        }
        int n = 0;
        if (all) {
            for (Anomalies.Rift r : a.all()) {
                a.close(c.getSource().getServer(), r);
                n++;
            }
        } else {
            // Without all, only the rift nearest the command source's block position is closed.
            a.close(c.getSource().getServer(), a.nearest(
                    BlockPos.containing(c.getSource().getPosition())));
            n = 1;
        }
        // The copy exists because the lambda below needs an effectively final value, and n is
        // reassigned above.
        int closed = n;
        c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.stopped", closed), true);
        return n;
    }

    private static int info(CommandContext<CommandSourceStack> c) {
        Anomalies a = Anomalies.get(c.getSource().getServer());
        // The gap is clamped so that an overdue next day reads as 0 days left instead of a
        // negative count.
        int left = Math.max(0, a.nextDay() - Challenges.day());
        c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.info", a.open(), left,
                a.pending() == null ? Component.translatable("spell_atlas.anomaly.cmd.random") : a.pending().display()),
                false);
        for (Anomalies.Rift r : a.all()) {
            // A school id that cannot be parsed or is not registered falls back to the raw stored
            // string instead of a display name.
            ResourceLocation rl = ResourceLocation.tryParse(r.school);
            SchoolType school = rl == null ? null : SchoolRegistry.REGISTRY.get(rl);
            c.getSource().sendSuccess(() -> Component.translatable("spell_atlas.anomaly.cmd.line",
                    r.id, school == null ? Component.literal(r.school) : school.getDisplayName(),
                    r.level.display(), r.pos.getX(), r.pos.getY(), r.pos.getZ(), r.wave), false);
        }
        // The open-rift count becomes the command result, so a query with no rifts returns 0.
        return a.open();
    }
}
