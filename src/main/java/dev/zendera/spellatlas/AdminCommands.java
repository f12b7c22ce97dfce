/*
 * Builds the operator-only /spellatlas Brigadier command tree and carries out its handlers.
 * Handlers read or rewrite per-player data attached under SpellAtlas.DISCOVERED, and server-wide
 * stores obtained through per-server get(server) calls. Handlers that change a player's data
 * follow one order: read the attachment, mutate it, write it back with setData, then push the new
 * state to the client where a sync or payload call is made. Replies go through sendSuccess or
 * sendFailure. The boolean second argument is true on state-changing branches that reply and false
 * on read-only listings, so only changes are echoed to other operators. Most handlers return a
 * count that Brigadier reports as the command result.
 */
package dev.zendera.spellatlas;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pack-maker commands: the self-diagnosis, set inspection and the data export. */
final class AdminCommands {
    /**
     * Cap on problem lines that validate prints to chat. Problems past the cap are only counted
     * and summarised in one trailing line, while the server log still receives every problem.
     */
    private static final int VALIDATE_LINES = 25;

    private AdminCommands() {}

    /**
     * Wires each subcommand to its handler. The requires check sits on the root node, so every
     * branch needs permission level 2. Branches with an optional argument register executes on
     * both the literal and the argument node, passing null when the argument is absent, as sets
     * and bestiary clear do.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("spellatlas")
                .requires(s -> s.hasPermission(2))
                .then(literal("export")
                        .executes(c -> export(c.getSource())))
                .then(literal("validate")
                        .executes(c -> validate(c.getSource(), false))
                        .then(literal("all")
                                .executes(c -> validate(c.getSource(), true))))
                .then(literal("sets")
                        .executes(c -> sets(c.getSource(), null))
                        .then(argument("id", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        SetBonuses.loadedAll().stream()
                                                .map(SetBonuses.GearSet::id), b))
                                .executes(c -> sets(c.getSource(),
                                        StringArgumentType.getString(c, "id")))))
                .then(literal("stats")
                        .then(argument("player", EntityArgument.player())
                                .executes(c -> stats(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(literal("bestiary")
                        .then(literal("clear")
                                .executes(c -> clearBestiary(c.getSource(), null))
                                .then(argument("entity", StringArgumentType.greedyString())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Bestiary.get(c.getSource().getServer()).types(), b))
                                        .executes(c -> clearBestiary(c.getSource(),
                                                StringArgumentType.getString(c, "entity"))))))
                .then(literal("ranking")
                        .then(literal("rebuild")
                                .executes(c -> rebuildRanking(c.getSource())))
                        .then(literal("remove")
                                .then(argument("name", StringArgumentType.word())
                                        .executes(c -> removeFromRanking(c.getSource(),
                                                StringArgumentType.getString(c, "name"))))))
                .then(literal("challenges")
                        .then(literal("reset")
                                .then(argument("player", EntityArgument.players())
                                        .executes(c -> resetChallenges(c.getSource(),
                                                EntityArgument.getPlayers(c, "player"))))))
                .then(literal("goals")
                        .then(literal("reset")
                                .then(argument("player", EntityArgument.players())
                                        .executes(c -> resetGoals(c.getSource(),
                                                EntityArgument.getPlayers(c, "player"))))))
                .then(literal("rewards")
                        .then(literal("reset")
                                .then(argument("player", EntityArgument.players())
                                        .executes(c -> resetRewards(c.getSource(),
                                                EntityArgument.getPlayers(c, "player"))))))
                .then(literal("rumours")
                        .then(literal("clear")
                                .then(argument("player", EntityArgument.players())
                                        .executes(c -> clearRumours(c.getSource(),
                                                EntityArgument.getPlayers(c, "player"))))))
                .then(literal("serverstats")
                        .then(literal("reset")
                                .executes(c -> {
                                    // Resets the server-wide stats store and echoes the change to
                                    // operators. The command always returns 1.
                                    ServerStats.get(c.getSource().getServer()).reset();
                                    c.getSource().sendSuccess(() -> Component
                                            .translatable("spell_atlas.admin.serverstats_reset"), true);
                                    return 1;
                                })))
                .then(AnomalyCommands.tree())
                .then(literal("nemesis")
                        .then(literal("list")
                                .executes(c -> {
                                    // The list is taken once, so the count line and the
                                    // per-nemesis lines agree. The command result is the number
                                    // listed, so an empty list yields 0.
                                    List<Nemeses.Nemesis> all = Nemeses.get(c.getSource().getServer()).all();
                                    c.getSource().sendSuccess(() -> Component
                                            .translatable("spell_atlas.nemesis.cmd.count", all.size()), false);
                                    for (Nemeses.Nemesis x : all) {
                                        // Each line passes the id, name, rank display text, type
                                        // and the lair's block coordinates as separate translation
                                        // arguments.
                                        c.getSource().sendSuccess(() -> Component.translatable(
                                                "spell_atlas.nemesis.cmd.line",
                                                x.id, x.name(), x.rank().display(), x.type,
                                                x.lair.getX(), x.lair.getY(), x.lair.getZ()), false);
                                    }
                                    return all.size();
                                }))
                        .then(literal("create")
                                .then(argument("player", EntityArgument.player())
                                        .executes(c -> {
                                            // createFor reports whether it succeeded. On false the
                                            // no_mob text is still sent through sendSuccess rather
                                            // than sendFailure, and the command result is 0.
                                            boolean ok = Nemeses.get(c.getSource().getServer())
                                                    .createFor(EntityArgument.getPlayer(c, "player"));
                                            c.getSource().sendSuccess(() -> Component.translatable(ok
                                                            ? "spell_atlas.nemesis.cmd.created"
                                                            : "spell_atlas.nemesis.cmd.no_mob"),
                                                    true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(literal("remove")
                                .then(argument("id", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            // IntegerArgumentType.integer(1) makes the parser
                                            // reject ids of 0 or below before this runs. An id
                                            // that remove does not accept yields the no_such
                                            // message and a result of 0.
                                            boolean ok = Nemeses.get(c.getSource().getServer()).remove(
                                                    c.getSource().getServer(),
                                                    IntegerArgumentType.getInteger(c, "id"));
                                            c.getSource().sendSuccess(() -> Component.translatable(ok
                                                            ? "spell_atlas.nemesis.cmd.removed"
                                                            : "spell_atlas.nemesis.cmd.no_such"),
                                                    true);
                                            return ok ? 1 : 0;
                                        }))))
                // /spellatlas reward <player> points <n> | affinity <n> | loot <table>
                .then(literal("reward")
                        .then(argument("player", EntityArgument.player())
                                .then(literal("points")
                                        .then(argument("amount", IntegerArgumentType.integer(1, 100000))
                                                .executes(c -> {
                                                    // The reward branches send no chat reply of their
                                                    // own and always return 1, with amounts bounded to
                                                    // 1..100000 by the parser. Points go through
                                                    // ShopEffects.award tagged with the source
                                                    // "contract".
                                                    ShopEffects.award(EntityArgument.getPlayer(c, "player"),
                                                            IntegerArgumentType.getInteger(c, "amount"), "contract");
                                                    return 1;
                                                })))
                                .then(literal("affinity")
                                        .then(argument("amount", IntegerArgumentType.integer(1, 100000))
                                                .executes(c -> {
                                                    // The affinity amount is passed straight to
                                                    // Affinity.reward, with no reply sent here.
                                                    Affinity.reward(EntityArgument.getPlayer(c, "player"),
                                                            IntegerArgumentType.getInteger(c, "amount"));
                                                    return 1;
                                                })))
                                .then(literal("loot")
                                        .then(argument("table", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    // The greedy table argument takes the rest of the
                                                    // input, spaces included, and is handed to
                                                    // Rewards.roll as typed.
                                                    Rewards.roll(EntityArgument.getPlayer(c, "player"),
                                                            StringArgumentType.getString(c, "table"));
                                                    return 1;
                                                })))))

                // shows or changes a player's points
                .then(literal("points")
                        .then(argument("player", EntityArgument.player())
                                .then(literal("add")
                                        .then(argument("amount",
                                                        IntegerArgumentType.integer(-100000, 100000))
                                                .executes(c -> {
                                                    // The amount range is -100000..100000, so zero is
                                                    // accepted as well.
                                                    ServerPlayer player =
                                                            EntityArgument.getPlayer(c, "player");
                                                    AtlasData data = player.getData(SpellAtlas.DISCOVERED);
                                                    int n = IntegerArgumentType.getInteger(c, "amount");
                                                    // The sign picks the method. 50 calls
                                                    // refundPoints(50) and 0 calls refundPoints(0),
                                                    // while -20 calls addPoints(-20), with the negative
                                                    // value passed unchanged.
                                                    if (n >= 0) {
                                                        data.refundPoints(n);
                                                    } else {
                                                        data.addPoints(n);
                                                    }
                                                    // The mutated attachment is written back before
                                                    // ShopEffects.sync. The reply reads data.points()
                                                    // from that same object, so it shows the value after
                                                    // the change.
                                                    player.setData(SpellAtlas.DISCOVERED, data);
                                                    ShopEffects.sync(player);
                                                    c.getSource().sendSuccess(() -> Component
                                                            .translatable("spell_atlas.admin.points",
                                                                    player.getDisplayName(), data.points()), true);
                                                    return 1;
                                                })))
                                .executes(c -> {
                                    // Without add, the points node only shows the current value
                                    // and does not broadcast it.
                                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                    c.getSource().sendSuccess(() -> Component
                                            .translatable("spell_atlas.admin.points",
                                                    player.getDisplayName(),
                                                    player.getData(SpellAtlas.DISCOVERED).points()), false);
                                    return 1;
                                })))
                // tree points: shown, awarded, or (negative) removed
                .then(literal("treepoints")
                        .then(argument("player", EntityArgument.player())
                                .then(literal("add")
                                        .then(argument("amount",
                                                        IntegerArgumentType.integer(-100000, 100000))
                                                .executes(c -> {
                                                    ServerPlayer player =
                                                            EntityArgument.getPlayer(c, "player");
                                                    int n = IntegerArgumentType.getInteger(c, "amount");
                                                    AtlasData data = player.getData(SpellAtlas.DISCOVERED);
                                                    // Zero and positive amounts go through
                                                    // TreePoints.award with the source "command".
                                                    // Negative amounts flip sign for spendTreePoints, so
                                                    // -5 spends 5. That branch writes the attachment
                                                    // back and calls TreePoints.sync itself.
                                                    if (n >= 0) {
                                                        TreePoints.award(player, n, "command");
                                                    } else {
                                                        data.spendTreePoints(-n);
                                                        player.setData(SpellAtlas.DISCOVERED, data);
                                                        TreePoints.sync(player);
                                                    }
                                                    // The reply re-reads the attachment instead of using
                                                    // data, so it reflects the value left by whichever
                                                    // branch ran.
                                                    c.getSource().sendSuccess(() -> Component
                                                                    .translatable("spell_atlas.admin.tree_points",
                                                                            player.getDisplayName(),
                                                                            player.getData(SpellAtlas.DISCOVERED)
                                                                                    .treePoints()),
                                                            true);
                                                    return 1;
                                                })))
                                .executes(c -> {
                                    // Read-only view of the tree point balance, not broadcast.
                                    ServerPlayer player = EntityArgument.getPlayer(c, "player");
                                    c.getSource().sendSuccess(() -> Component
                                                    .translatable("spell_atlas.admin.tree_points",
                                                            player.getDisplayName(),
                                                            player.getData(SpellAtlas.DISCOVERED)
                                                                    .treePoints()),
                                            false);
                                    return 1;
                                }))));
    }

    /**
     * Helper for the body lines of stats. It sends gray translated text that is not broadcast,
     * passing args through as translation arguments.
     */
    private static void line(CommandSourceStack source, String key, Object... args) {
        source.sendSuccess(() -> Component.translatable(key, args)
                .withStyle(ChatFormatting.GRAY), false);
    }

    /** A detailed dump of one player's progress. */
    private static int stats(CommandSourceStack source, ServerPlayer player) {
        // known counts only the spells that AtlasSpells.counts accepts, and it also becomes the
        // command result through the int cast at the end. Casts, damage, kills and healing are
        // sums over the per-spell maps.
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        long known = data.spells().stream().filter(AtlasSpells::counts).count();
        int casts = data.casts().values().stream().mapToInt(Integer::intValue).sum();
        // best is the entry with the highest cast count, or null when the casts map is empty.
        Map.Entry<String, Integer> best = data.casts().entrySet().stream()
                .max(Map.Entry.comparingByValue()).orElse(null);
        double damage = data.damage().values().stream().mapToDouble(Double::doubleValue).sum();
        int kills = data.kills().values().stream().mapToInt(Integer::intValue).sum();
        double healing = data.healing().values().stream().mapToDouble(Double::doubleValue).sum();
        // The thresholds are fetched once and turn the best spell's cast count into a mastery
        // rank, which is printed as a Roman numeral.
        List<Integer> thresholds = Mastery.serverThresholds();

        source.sendSuccess(() -> Component.translatable(
                "spell_atlas.admin.stats.title", player.getDisplayName())
                .withStyle(ChatFormatting.GOLD), false);
        line(source, "spell_atlas.admin.stats.spells", known, AtlasSpells.all().size());
        line(source, "spell_atlas.admin.stats.casts", casts);
        // The best-spell line is skipped when nothing has been cast.
        if (best != null) {
            line(source, "spell_atlas.admin.stats.best",
                    SpellRegistry.getSpell(best.getKey()).getDisplayName(player),
                    best.getValue(), Mastery.roman(Mastery.rank(best.getValue(), thresholds)));
        }
        // Damage and healing are rounded to whole numbers for display; for example, 1234.6 shows
        // as 1235.
        line(source, "spell_atlas.admin.stats.combat", Math.round(damage), kills, Math.round(healing));
        // An empty shown title prints "-" instead of a title name.
        String title = Titles.shown(data);
        line(source, "spell_atlas.admin.stats.title_shown",
                title.isEmpty() ? Component.literal("-") : Titles.name(title));
        // Challenge progress is counted from the view built for this player and printed as done
        // out of total.
        AtlasPayloads.Challenges view = Challenges.view(player);
        long done = view.challenges().stream().filter(AtlasPayloads.ChallengeView::done).count();
        line(source, "spell_atlas.admin.stats.challenges", done, view.challenges().size());
        line(source, "spell_atlas.admin.stats.rumours", data.rumours().size());
        return (int) known;
    }

    /** Clears the bestiary memory - one mob type, or everything. */
    private static int clearBestiary(CommandSourceStack source, String entity) {
        // A bare clear passes null through to Bestiary.clear. The number it returns is both shown
        // in the message and used as the command result.
        int n = Bestiary.get(source.getServer()).clear(entity);
        source.sendSuccess(() -> Component.translatable(
                "spell_atlas.admin.bestiary_cleared", n), true);
        return n;
    }

    /** Re-reads the score of every online player from live data. */
    private static int rebuildRanking(CommandSourceStack source) {
        // Only players who are online now are updated; ranking entries for offline players are
        // left as they are. The result is the number of online players.
        AtlasRanking ranking = AtlasRanking.get(source.getServer());
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        players.forEach(ranking::update);
        source.sendSuccess(() -> Component.translatable(
                "spell_atlas.admin.ranking_rebuilt", players.size()), true);
        return players.size();
    }

    private static int removeFromRanking(CommandSourceStack source, String name) {
        // The name is a single-word argument. The result is 1 if the entry was removed and 0
        // otherwise, with a different message in each case.
        boolean removed = AtlasRanking.get(source.getServer()).remove(name);
        source.sendSuccess(() -> Component.translatable(removed
                ? "spell_atlas.admin.ranking_removed"
                : "spell_atlas.admin.ranking_not_found", name), true);
        return removed ? 1 : 0;
    }

    /** Puts pack goals back to not-done. */
    private static int resetGoals(CommandSourceStack source, Collection<ServerPlayer> players) {
        // The result is the number of targeted players, whether or not any goal was actually done
        // before.
        players.forEach(PackGoals::reset);
        source.sendSuccess(() -> Component.translatable("spell_atlas.admin.goals_reset", players.size()), true);
        return players.size();
    }

    /** Resets the players' challenges and sends them the new state. */
    private static int resetChallenges(CommandSourceStack source, Collection<ServerPlayer> players) {
        // Each player's challenges are reset and then resent, so the client view matches the new
        // state at once.
        for (ServerPlayer player : players) {
            Challenges.reset(player);
            ProgressEvents.sendChallenges(player);
        }
        source.sendSuccess(() -> Component.translatable("spell_atlas.admin.challenges_reset", players.size()), true);
        return players.size();
    }

    /** Makes the school, milestone and mastery rewards claimable again. */
    private static int resetRewards(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            AtlasData data = player.getData(SpellAtlas.DISCOVERED);
            // Only claim keys with the school:, milestone: or mastery: prefix are removed; any
            // other claimed keys survive. The attachment is then written back for each player.
            data.claimed().removeIf(k -> k.startsWith("school:") || k.startsWith("milestone:")
                    || k.startsWith("mastery:"));
            player.setData(SpellAtlas.DISCOVERED, data);
        }
        source.sendSuccess(() -> Component.translatable("spell_atlas.admin.rewards_reset", players.size()), true);
        return players.size();
    }

    /** Drops all rumours and resets the players' exploration progress. */
    private static int clearRumours(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            AtlasData data = player.getData(SpellAtlas.DISCOVERED);
            // resetExploration is called with both true and false, so both variants are reset
            // along with the rumour list.
            data.rumours().clear();
            data.resetExploration(true);
            data.resetExploration(false);
            player.setData(SpellAtlas.DISCOVERED, data);
            // Push the now-empty list to the client.
            PacketDistributor.sendToPlayer(player, new AtlasPayloads.Rumours(List.of()));
        }
        source.sendSuccess(() -> Component.translatable("spell_atlas.admin.rumours_cleared", players.size()), true);
        return players.size();
    }

    /**
     * Checks all loaded data and prints the problems. Returns the error count.
     */
    private static int validate(CommandSourceStack source, boolean all) {
        // The title and colour treat c[0] and c[1] as errors and warnings, and the third figure is
        // whatever remains. For example, counts 3 and 2 out of 9 problems print 3, 2, 4 in red.
        // The colour is red if c[0] > 0, otherwise gold if c[1] > 0, otherwise green.
        List<Validation.Problem> list = Validation.check();
        int[] c = Validation.counts(list);
        source.sendSuccess(() -> Component.translatable(
                        "spell_atlas.validate.title", c[0], c[1], list.size() - c[0] - c[1])
                .withStyle(c[0] > 0 ? ChatFormatting.RED : c[1] > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN),
                false);

        // The addon mods that contribute spells, and the pack goals in use.
        java.util.Set<String> addons = new java.util.TreeSet<>();
        // Every spell namespace other than irons_spellbooks is mapped to a mod name. The TreeSet
        // removes duplicates and sorts the names for the joined list.
        for (io.redspace.ironsspellbooks.api.spells.AbstractSpell spell : AtlasSpells.all()) {
            String ns = spell.getSpellResource().getNamespace();
            if (!ns.equals("irons_spellbooks")) {
                addons.add(PackGoals.modName(ns));
            }
        }
        source.sendSuccess(() -> Component.translatable("spell_atlas.validate.detected",
                        addons.size(), String.join(", ", addons),
                        PackGoals.active().size(), String.join(", ", PackGoals.modsInUse()))
                .withStyle(ChatFormatting.AQUA), false);

        // shown counts printed lines and hidden counts lines cut by the cap. INFO problems skipped
        // without all fall into neither count. For example, 30 warnings and 4 infos without all
        // give 25 shown, 5 hidden, and the infos dropped.
        int shown = 0;
        int hidden = 0;
        for (Validation.Problem p : list) {
            if (p.level() == Validation.Level.INFO && !all) {
                continue;
            }
            // Once the cap is reached, later problems are counted but still iterated, so the
            // summary number is exact.
            if (shown >= VALIDATE_LINES) {
                hidden++;
                continue;
            }
            // ERROR lines are red and WARNING lines gold; any other level, such as INFO, is gray.
            ChatFormatting colour = switch (p.level()) {
                case ERROR -> ChatFormatting.RED;
                case WARNING -> ChatFormatting.GOLD;
                default -> ChatFormatting.GRAY;
            };
            // Each line starts with the first letter of the level name, followed by the location
            // in white and the message in gray.
            Component line = Component.literal(p.level().name().charAt(0) + " ").withStyle(colour)
                    .append(Component.literal(p.where()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(": " + p.message()).withStyle(ChatFormatting.GRAY));
            source.sendSuccess(() -> line, false);
            shown++;
        }
        if (hidden > 0) {
            // The count is copied into a local so the lambda captures an effectively final value.
            int h = hidden;
            source.sendSuccess(() -> Component.translatable("spell_atlas.validate.more", h)
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }
        // The full list also goes to the log.
        list.forEach(p -> LogUtils.getLogger().info(
                "Spell Atlas data [{}] {}: {}", p.level(), p.where(), p.message()));
        // The command result is the error count, so a clean data set returns 0.
        return c[0];
    }

    /**
     * Lists the loaded and disabled sets, or prints one in full - its items, spells and
     * every bonus tier.
     */
    private static int sets(CommandSourceStack source, String id) {
        // Loaded and disabled sets are fetched once and shared by the single-set view and the list
        // view.
        java.util.List<SetBonuses.GearSet> all = SetBonuses.loadedAll();
        java.util.List<String> off = SetBonuses.disabled();
        if (id != null) {
            // strip removes surrounding spaces that the greedy argument keeps, so the id matches
            // exactly.
            String wanted = id.strip();
            SetBonuses.GearSet set = all.stream()
                    .filter(s -> s.id().equals(wanted)).findFirst().orElse(null);
            // An id that is neither loaded nor disabled fails with result 0. A disabled id prints
            // only its header line, built with a null set.
            if (set == null && !off.contains(wanted)) {
                source.sendFailure(Component.translatable("spell_atlas.sets.unknown", wanted));
                return 0;
            }
            source.sendSuccess(() -> setLine(wanted, set), false);
            if (set == null) {
                return 1; // switched off - there is nothing left to show
            }
            source.sendSuccess(() -> Component.translatable(
                    "spell_atlas.sets.items", String.join(", ", set.items()))
                    .withStyle(ChatFormatting.GRAY), false);
            // The spells line is omitted when the set lists no spells.
            if (!set.spells().isEmpty()) {
                source.sendSuccess(() -> Component.translatable(
                        "spell_atlas.sets.spells", String.join(", ", set.spells()))
                        .withStyle(ChatFormatting.GRAY), false);
            }
            for (SetBonuses.Bonus b : set.bonuses()) {
                // One line is printed per bonus tier, with an empty school shown as "-" alongside
                // pieces, power, mana and cooldown.
                source.sendSuccess(() -> Component.translatable("spell_atlas.sets.bonus",
                                b.pieces(), b.school().isEmpty() ? "-" : b.school(),
                                b.power(), b.mana(), b.cooldown())
                        .withStyle(ChatFormatting.DARK_AQUA), false);
            }
            return 1;
        }
        // List mode prints the title with both counts, then every loaded set, then every disabled
        // id. The result is the sum of the two counts.
        source.sendSuccess(() -> Component.translatable("spell_atlas.sets.title", all.size(), off.size())
                .withStyle(ChatFormatting.AQUA), false);
        for (SetBonuses.GearSet set : all) {
            source.sendSuccess(() -> setLine(set.id(), set), false);
        }
        for (String disabledId : off) {
            source.sendSuccess(() -> setLine(disabledId, null), false);
        }
        return all.size() + off.size();
    }

    private static Component setLine(String id, SetBonuses.GearSet set) {
        // Clicking the id copies it to the clipboard. It is white for a loaded set and dark gray
        // for a disabled one, where set is null.
        net.minecraft.network.chat.MutableComponent line = Component.literal(id)
                .withStyle(s -> s.withColor(set == null ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, id)));
        if (set != null) {
            // The title is quoted only when it is non-empty; otherwise nothing is inserted before
            // the item count.
            String name = set.title().isEmpty() ? "" : " \"" + set.title() + "\"";
            line.append(Component.translatable("spell_atlas.sets.line", name, set.items().size())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            line.append(Component.translatable("spell_atlas.sets.disabled")
                    .withStyle(ChatFormatting.RED));
        }
        return line;
    }

    private static int export(CommandSourceStack source) {
        try {
            // Export.write returns the output directory, and its absolute path is shown to
            // operators on success.
            Path dir = Export.write(source.getServer());
            source.sendSuccess(() -> Component.translatable(
                    "spell_atlas.export.done", dir.toAbsolutePath().toString()).withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (java.io.IOException | RuntimeException e) {
            LogUtils.getLogger().error("Spell Atlas: export failed", e);
            source.sendFailure(Component.translatable("spell_atlas.export.failed", String.valueOf(e.getMessage())));
            return 0;
        }
    }
}
