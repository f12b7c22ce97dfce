package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.gametest.framework.GameTest;

import org.junit.jupiter.api.Test;

/**
 * The mod's game tests, run as the start's game-test setting runs them: in a JVM of their own (they
 * load the mods for a dedicated server, which a JVM holding the test client cannot).
 */
class GameTestsTest {
    @Test
    void everyGameTestRunsAndPasses() throws IOException, InterruptedException {
        long tests = Arrays.stream(AtlasGameTests.class.getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(GameTest.class)).count();
        Process run = TestHost.ownJvm("standin.gametest=true", Main.class,
                "--gameDir", Files.createTempDirectory("spell_atlas-gametest").toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        List<String> failed = out.stream().filter(line -> line.startsWith("FAIL ")).toList();
        assertEquals(tests, out.stream().filter(line -> line.startsWith("PASS ") || line.startsWith("FAIL ")).count(),
                "a result for every game test: " + out);
        assertEquals(List.of(), failed);
        assertEquals(tests + " passed, 0 failed", out.getLast());
        assertEquals(0, run.waitFor());
    }
}
