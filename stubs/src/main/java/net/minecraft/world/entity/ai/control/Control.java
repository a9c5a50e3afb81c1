// Stand-in for Minecraft in this project: marker for a mob's low-level controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxDelta) {
        float diff = net.minecraft.util.Mth.wrapDegrees(to - from);
        float clamped = Math.max(-maxDelta, Math.min(maxDelta, diff));
        return from + clamped;
    }
}
