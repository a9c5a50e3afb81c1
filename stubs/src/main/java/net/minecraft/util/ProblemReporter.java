// Stand-in for Minecraft in this project: receives problems found while saving or loading.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
