// Stand-in for Minecraft's launcher (net.minecraft.client.main), not served by any registry: the host's example start: loads the mods, joins a world as an operator and runs chat lines from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;

/**
 * The start, run inside the transforming class loader (so the mods' mixins apply). Options:
 * --gameDir DIR (default run) and --world NAME (default world, under DIR/saves). Each line of
 * standard input is typed into the chat as the player (a leading slash makes it a command, client
 * commands first); the chat it brings is printed (and a new action-bar message), and the path of a
 * screenshot when a screen is open. With -Dspell_atlas.autotest=true the mod's ClientAutotest drives
 * the client instead; with -Dstandin.gametest=true the game tests run (game dir run/gametest) and
 * the exit status tells whether one failed. The static methods are the same start for tests.
 */
public final class Main {
    /** The game ticks run after each line, so what a command starts can settle (a second). */
    public static final int TICKS = 20;

    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        if (TransformingClassLoader.relaunch(Main.class, args)) return;
        boolean gameTests = Boolean.getBoolean("standin.gametest");
        Path gameDir = Path.of(option(args, "--gameDir", gameTests ? "run/gametest" : "run"));
        if (gameTests) System.exit(runGameTests(gameDir) == 0 ? 0 : 1);
        Minecraft mc = boot(gameDir);
        if (Boolean.getBoolean("spell_atlas.autotest")) {
            while (mc.isRunning()) mc.runTick();
        } else {
            String world = option(args, "--world", "world");
            List<String> joinChat = join(world);
            String name = mc.player.getName().getString();
            System.out.println("Joined world " + world + " in " + gameDir.toAbsolutePath() + " as " + name
                    + " (operator). Type chat lines or commands, e.g. /spellatlas show " + name);
            joinChat.forEach(System.out::println);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            int count = 0;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                count++;
                // Typing needs the chat screen, which first replaces any open screen.
                mc.setScreen(null);
                System.out.println("> " + line);
                Component bar = mc.gui.overlayMessage();
                command(line).forEach(System.out::println);
                if (mc.gui.overlayMessage() != bar) System.out.println("[Action bar] " + mc.gui.overlayMessage().getString());
                if (mc.screen != null) {
                    String screen = mc.screen.getClass().getSimpleName();
                    System.out.println("Screenshot of " + screen + ": " + screenshot("line_" + count + ".png"));
                }
            }
        }
        mc.destroy();
    }

    /** Loads the mods for the client in the game folder and makes the client (once per JVM; later calls return it). */
    public static Minecraft boot(Path gameDir) {
        if (Minecraft.getInstance() != null) return Minecraft.getInstance();
        FMLPaths.loadAbsolutePaths(gameDir);
        ModLoader.load(Dist.CLIENT);
        return new Minecraft(gameDir.toFile());
    }

    /**
     * Opens the world of that name (made when missing) in the integrated server, logs the player
     * in as an operator, runs {@link #TICKS} ticks and returns the chat the player got, in English.
     */
    public static List<String> join(String world) {
        Minecraft mc = Minecraft.getInstance();
        int before = mc.gui.getChat().getMessages().size();
        mc.doWorldLoad(mc.getLevelSource().getBaseDir().resolve(world));
        return chatAfterTicks(before);
    }

    /** Types the line into the chat as the player, runs {@link #TICKS} ticks and returns the chat it brought, in English. */
    public static List<String> command(String line) {
        Minecraft mc = Minecraft.getInstance();
        int before = mc.gui.getChat().getMessages().size();
        mc.player.connection.sendChat(line);
        return chatAfterTicks(before);
    }

    private static List<String> chatAfterTicks(int before) {
        tick(TICKS);
        List<Component> chat = Minecraft.getInstance().gui.getChat().getMessages();
        return chat.subList(Math.min(before, chat.size()), chat.size()).stream().map(Component::getString).toList();
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Minecraft.getInstance().runTick();
    }

    /** Writes the last painted frame as gameDir/screenshots/name and returns its path. */
    public static Path screenshot(String name) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> { });
        return mc.gameDirectory.toPath().resolve(Screenshot.SCREENSHOT_DIR).resolve(name).toAbsolutePath();
    }

    /**
     * The game test server: the mods loaded for a dedicated server, a fresh world
     * (gameDir/gametestworld) and every game test run on it; returns the number failed.
     */
    public static int runGameTests(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        ModLoader.load(Dist.DEDICATED_SERVER);
        Path world = gameDir.resolve("gametestworld");
        if (Files.exists(world)) {
            try (Stream<Path> files = Files.walk(world)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot clear " + world, e);
            }
        }
        MinecraftServer server = new MinecraftServer(world);
        server.initServer();
        int failed = GameTestRunner.runAll(server);
        server.stopServer();
        return failed;
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }
}
