// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: only what this project calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** The steps of a game test, kept in order; each waits for, runs or idles as it says. */
public class GameTestSequence {
    /** One step: what kind it is, its ticks and its work. */
    public record Step(String kind, long ticks, Runnable work) {
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();

    public GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenWaitUntil(Runnable assertion) {
        steps.add(new Step("wait_until", 0, assertion));
        return this;
    }

    public GameTestSequence thenExecute(Runnable work) {
        steps.add(new Step("execute", 0, work));
        return this;
    }

    public GameTestSequence thenExecuteFor(int ticks, Runnable work) {
        steps.add(new Step("execute_for", ticks, work));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step("idle", ticks, () -> { }));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step("succeed", 0, helper::succeed));
    }

    public List<Step> steps() {
        return steps;
    }
}
