// Stand-in for Minecraft in this project: collects what a renderer submits for drawing; here, text drawn in the world.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

@FunctionalInterface
public interface SubmitNodeCollector {
    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode,
                    int lightCoords, int color, int backgroundColor, int outlineColor);
}
