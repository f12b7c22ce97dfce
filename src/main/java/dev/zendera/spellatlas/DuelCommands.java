/*
 * Registers the /duel command, open only to players and only while Duels.on() is true. Its accept,
 * decline and forfeit subcommands pass the calling player to Duels. Naming another player sends an
 * invite, and an optional greedy text of space-separated options is split into a set and sent with
 * that invite. Every branch returns 1 once Duels has been called.
 */
package dev.zendera.spellatlas;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

final class DuelCommands {
    private DuelCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("duel")
            .requires(s -> s.isPlayer() && Duels.on())
            .then(Commands.literal("accept").executes(c -> {
                Duels.accept(c.getSource().getPlayerOrException());
                return 1;
            }))
            .then(Commands.literal("decline").executes(c -> {
                Duels.decline(c.getSource().getPlayerOrException());
                return 1;
            }))
            .then(Commands.literal("forfeit").executes(c -> {
                Duels.forfeit(c.getSource().getPlayerOrException());
                return 1;
            }))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(c -> {
                    Duels.invite(c.getSource().getPlayerOrException(), EntityArgument.getPlayer(c, "player"));
                    return 1;
                })
                .then(Commands.argument("options", StringArgumentType.greedyString())
                    .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        Duels.OPTIONS.keySet(), b))
                    .executes(c -> {
                        // Splitting on single spaces into a HashSet removes duplicate options and
                        // drops their order.
                        java.util.Set<String> options = new java.util.HashSet<>(java.util.List.of(
                            StringArgumentType.getString(c, "options").split(" ")));
                        Duels.invite(c.getSource().getPlayerOrException(),
                            EntityArgument.getPlayer(c, "player"), options);
                        return 1;
                    }))));
    }
}
