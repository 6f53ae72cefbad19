// Stand-in for Minecraft's net.minecraft.util.ProblemReporter, written from this mod's callers.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
