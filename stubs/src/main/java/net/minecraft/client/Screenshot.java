// Stand-in for Minecraft in this project: reads a frame buffer into an image; nothing is drawn, so the frame is plain sky.
package net.minecraft.client;

import java.util.function.Consumer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private static final int SKY = 0xFF78A7FF;

    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                // Every pixel gets one colour; Minecraft copies the target's rendered pixels
                // instead.
                image.setPixel(x, y, SKY);
            }
        }
        callback.accept(image);
    }
}
