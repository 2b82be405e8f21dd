// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only what this project calls.
package net.minecraft.util;

public class ProblemReporter {
    public static final ProblemReporter DISCARDING = new ProblemReporter();
}
