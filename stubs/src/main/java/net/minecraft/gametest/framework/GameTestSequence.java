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
        this.since = helper.getTick();
    }

    /** The next step to run, and the test's tick at which the step before it ended. */
    private int next;
    private long since;

    /**
     * Runs the steps due at the test's tick {@code now}, in order, as the test's runner does each tick: a wait whose
     * check does not hold yet, or an idle or timed step whose ticks have not all passed, holds back the rest; a throw
     * from any other step fails the test.
     */
    void tick(long now) {
        while (next < steps.size()) {
            Step step = steps.get(next);
            switch (step.kind()) {
                // Minecraft's sequences wait on a GameTestAssertException; here only an
                // AssertionError waits, and any other throw fails the test.
                case "wait_until" -> { try { step.work().run(); } catch (AssertionError notYet) { return; } }
                case "execute_for", "idle" -> { if (now < since + step.ticks()) { step.work().run(); return; } }
                default -> step.work().run();
            }
            next++;
            since = now;
        }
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
