// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only what this project calls.
package net.minecraft.util;

public class ProblemReporter {
    /** Gathers problems while open and hands them to the log when closed. */
    public static class ScopedCollector extends ProblemReporter implements AutoCloseable {
        private final org.slf4j.Logger logger;
        public ScopedCollector(org.slf4j.Logger logger) { this.logger = logger; }
        /**
         * Nothing is logged here, unlike the game's collector.
         */
        @Override public void close() { }
    }
    public static final ProblemReporter DISCARDING = new ProblemReporter();
}
