package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/**
 * The mod's ClientAutotest, started as the start does with -Dspell_atlas.autotest=true, in a
 * JVM of its own (it opens its world from the title screen): its default run, the magnet, walks
 * the inventory, the shop and the guide and writes every screenshot.
 */
class ClientAutotestTest {
    @Test
    void theMagnetRunWritesItsScreenshots() throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("spell_atlas-autotest");
        Process run = TestHost.ownJvm("spell_atlas.autotest=true", Main.class, "--gameDir", dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
        assertEquals(0, run.waitFor(), Files.readString(dir.resolve("log.txt")));
        List<String> shots;
        try (Stream<Path> files = Files.list(dir.resolve("screenshots"))) {
            shots = files.filter(f -> f.toFile().length() > 0).map(f -> f.getFileName().toString()).sorted().toList();
        }
        assertEquals(Stream.of("actionbar_off", "command", "guide_hover", "guide_on", "inventory_off", "inventory_on",
                "shop_off", "shop_on").map(s -> "autotest_magnet_" + s + ".png").toList(), shots);
    }
}
