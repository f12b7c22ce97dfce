// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework), not served by any registry: runs the mods' game tests as NeoForge's game test server does.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;

/**
 * Finds the @GameTestHolder classes in the classpath entries that hold a mods.toml, and runs
 * their @GameTest methods one after another, each with its own GameTestHelper on the flat ground
 * of the overworld (every template is that blank platform), 256 blocks east of the last: the
 * method runs, then the server ticks until the test succeeds, fails or reaches its timeoutTicks.
 */
public final class GameTestRunner {
    private static final int SPACING = 256;

    private GameTestRunner() {
    }

    /** Runs every game test, prints each result and a last line "N passed, N failed"; returns the number failed. */
    public static int runAll(MinecraftServer server) {
        List<Method> tests = new ArrayList<>();
        for (Class<?> holder : holders()) {
            for (Method method : holder.getDeclaredMethods()) {
                if (method.isAnnotationPresent(GameTest.class) && Modifier.isStatic(method.getModifiers())) tests.add(method);
            }
        }
        tests.sort(Comparator.comparing(GameTestRunner::name));
        int passed = 0;
        int failed = 0;
        for (int i = 0; i < tests.size(); i++) {
            ServerLevel level = server.overworld();
            BlockPos origin = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(i * SPACING, 0, 0)).below();
            GameTestHelper helper = new GameTestHelper(level, origin);
            int ticks = run(server, tests.get(i), helper);
            if (helper.hasSucceeded()) {
                passed++;
                System.out.println("PASS " + name(tests.get(i)) + " (" + ticks + " ticks)");
            } else {
                failed++;
                System.out.println("FAIL " + name(tests.get(i)) + " (" + ticks + " ticks): " + helper.getFailure());
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    private static int run(MinecraftServer server, Method test, GameTestHelper helper) {
        int timeout = test.getAnnotation(GameTest.class).timeoutTicks();
        int ticks = 0;
        try {
            test.invoke(null, helper);
            while (!helper.isDone() && ticks < timeout) {
                server.tickServer(() -> true);
                helper.tick();
                ticks++;
            }
        } catch (InvocationTargetException e) {
            helper.fail(e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            helper.fail(e);
        }
        if (!helper.isDone()) {
            GameTestAssertException notYet = helper.getLastNotYet();
            helper.fail(new GameTestAssertException("Didn't succeed or fail within " + timeout + " ticks"
                    + (notYet == null ? "" : ": " + notYet.getMessage())));
        }
        return ticks;
    }

    /** The test's name as the game gives it: class and method, lower case. */
    private static String name(Method test) {
        return (test.getDeclaringClass().getSimpleName() + "." + test.getName()).toLowerCase();
    }

    private static List<Class<?>> holders() {
        List<Class<?>> found = new ArrayList<>();
        for (String name : ModLoader.annotatedClasses(GameTestHolder.class)) {
            try {
                found.add(Class.forName(name, true, GameTestRunner.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Cannot find the game tests", e);
            }
        }
        return found;
    }
}
