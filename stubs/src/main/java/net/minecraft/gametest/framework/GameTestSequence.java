// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework), not served by any registry: steps of a game test run over ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps run in order, as many as possible each tick: thenExecute runs once (a throw fails the
 * test), thenWaitUntil runs each tick until it does not throw GameTestAssertException, thenIdle
 * waits ticks, thenSucceed passes the test.
 */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private int idleLeft = -1;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenExecute(Runnable task) {
        steps.add(new Step(task, false, 0));
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(new Step(condition, true, 0));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(null, false, ticks));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(helper::succeed, false, 0));
    }

    /** One tick of the sequence; GameTestHelper calls it. */
    void tick() {
        while (index < steps.size() && !helper.isDone()) {
            Step step = steps.get(index);
            if (step.idle > 0) {
                if (idleLeft < 0) idleLeft = step.idle;
                if (idleLeft-- > 0) return;
                idleLeft = -1;
            } else if (step.retry) {
                try {
                    step.task.run();
                } catch (GameTestAssertException notYet) {
                    helper.notYet(notYet);
                    return;
                }
            } else {
                step.task.run();
            }
            index++;
        }
    }

    private record Step(Runnable task, boolean retry, int idle) {
    }
}
