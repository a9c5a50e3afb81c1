/*
 * Decides whether a player's message should have a picture of the game view attached, and produces
 * that picture. shouldAttachVision returns a fixed answer for OFF and ALWAYS, and in any other
 * mode searches the message for Arabic and English cue substrings. captureWorldFrameSync asks the
 * client thread for a screenshot and shrinks it to fit 480×270. It waits up to 1.5 seconds on the
 * calling thread for the result, then returns it base64-encoded as JPEG, falling back to PNG, or
 * null on any failure.
 */
package com.lanrerex.client.voice;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Captures the current world view client-side as a downscaled, base64-encoded image frame. */
public final class ClientVisionCapture {
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 270;

    /**
     * Encoded image with its MIME type and its pixel size after downscaling.
     */
    public record VisionFrame(String base64Data, String mimeType, int width, int height) {
    }

    /**
     * Matched as plain substrings of the lower-cased message, so a keyword inside a longer word
     * also counts.
     */
    private static final String[] VISUAL_KEYWORDS_EN = {
            "look", "see", "watch", "front", "ahead", "what is this", "what's this", "whats this",
            "rate", "my build", "my house", "view", "screen", "around me", "outfit", "armor", "skin",
            "pointing", "behind", "describe", "check this"
    };

    /**
     * Matched against the trimmed message without any case folding.
     */
    private static final String[] VISUAL_KEYWORDS_AR = {
            "\u0634\u0648\u0641", "\u0627\u0646\u0638\u0631", "\u0637\u0644\u0639", "\u0637\u0627\u0644\u0639",
            "\u0642\u062f\u0627\u0645\u064a", "\u0627\u0645\u0627\u0645\u064a", "\u0623\u0645\u0627\u0645\u064a",
            "\u062d\u0648\u0644\u064a", "\u0631\u0627\u064a\u0643",
            "\u0631\u0623\u064a\u0643", "\u0628\u0646\u0627\u0626\u064a", "\u0628\u064a\u062a\u064a",
            "\u062a\u0635\u0645\u064a\u0645", "\u0634\u0627\u064a\u0641", "\u062a\u0631\u0649",
            "\u062a\u0634\u0648\u0641", "\u0648\u0634 \u0630\u0627", "\u0634\u0646\u0648 \u0630\u0627",
            "\u0627\u064a\u0634 \u0647\u0630\u0627",
            "\u0645\u0627 \u0647\u0630\u0627", "\u0645\u0646\u0638\u0631", "\u0644\u0628\u0633\u064a",
            "\u062f\u0631\u0639\u064a", "\u0633\u0643\u0646\u064a", "\u0642\u064a\u0645",
            "\u0642\u064a\u0651\u0645", "\u0648\u0635\u0641"
    };

    private ClientVisionCapture() {
    }

    public static boolean shouldAttachVision(ClientAiVoiceConfig.VisionMode mode, String playerMessage) {
        if (mode == null || mode == ClientAiVoiceConfig.VisionMode.OFF) {
            return false;
        }
        if (mode == ClientAiVoiceConfig.VisionMode.ALWAYS) {
            return true;
        }

        if (playerMessage == null || playerMessage.isBlank()) {
            return false;
        }
        String raw = playerMessage.trim();
        String low = raw.toLowerCase(Locale.ROOT);

        // Arabic cues are checked first against the raw text, then English cues against the
        // lower-cased copy, so 'LOOK' matches 'look'.
        for (String kw : VISUAL_KEYWORDS_AR) {
            if (raw.contains(kw)) return true;
        }
        for (String kw : VISUAL_KEYWORDS_EN) {
            if (low.contains(kw)) return true;
        }
        return false;
    }

    /** Synchronous (briefly blocking) world capture with strict timeout — null-safe. */
    public static VisionFrame captureWorldFrameSync() {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.getMainRenderTarget() == null) {
            return null;
        }

        try {
            CompletableFuture<BufferedImage> future = new CompletableFuture<>();
            // The screenshot runs inside mc.execute, and its callback completes the future that
            // this thread then waits on.
            mc.execute(() -> {
                try {
                    Screenshot.takeScreenshot(mc.getMainRenderTarget(), shot -> {
                        // try-with-resources closes the native image once its pixels have been
                        // copied.
                        try (NativeImage img = shot) {
                            int srcW = Math.max(1, img.getWidth());
                            int srcH = Math.max(1, img.getHeight());

                            // The scale never exceeds 1, so small views are not enlarged here;
                            // e.g. 1920×1080 gives min(0.25, 0.25) = 0.25 and a 480×270 frame.
                            double scale = Math.min(1.0,
                                    Math.min((double) MAX_WIDTH / srcW, (double) MAX_HEIGHT / srcH));
                            // Floors of 64×36 apply even when they enlarge a very small view.
                            int dstW = Math.max(64, (int) Math.round(srcW * scale));
                            int dstH = Math.max(36, (int) Math.round(srcH * scale));

                            BufferedImage rgbImg = new BufferedImage(dstW, dstH, BufferedImage.TYPE_INT_RGB);
                            for (int y = 0; y < dstH; y++) {
                                // Nearest-neighbour sampling: each output row and column maps to a
                                // source pixel by integer division, clamped to the last index.
                                int sy = Math.min(srcH - 1, y * srcH / dstH);
                                for (int x = 0; x < dstW; x++) {
                                    int sx = Math.min(srcW - 1, x * srcW / dstW);
                                    int argb = img.getPixel(sx, sy);
                                    // The top byte is dropped because the target image type has no
                                    // alpha channel.
                                    rgbImg.setRGB(x, y, argb & 0x00FFFFFF);
                                }
                            }
                            future.complete(rgbImg);
                        } catch (Throwable inner) {
                            // Any failure in the callback completes the future exceptionally, so
                            // the waiting thread fails at once instead of waiting out the timeout.
                            future.completeExceptionally(inner);
                        }
                    });
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });

            // Blocks for at most 1.5 s; a timeout or an exceptional completion throws and ends in
            // the null return below.
            BufferedImage captured = future.get(1500, TimeUnit.MILLISECONDS);
            if (captured == null) return null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream(32_768);
            // JPEG is tried first; having no writer or producing 64 bytes or fewer counts as
            // failure.
            if (!ImageIO.write(captured, "jpg", baos) || baos.size() <= 64) {
                // Clears any partial JPEG bytes before PNG is written to the same stream.
                baos.reset();
                if (!ImageIO.write(captured, "png", baos) || baos.size() <= 64) return null;
                return new VisionFrame(Base64.getEncoder().encodeToString(baos.toByteArray()), "image/png",
                        captured.getWidth(), captured.getHeight());
            }
            return new VisionFrame(Base64.getEncoder().encodeToString(baos.toByteArray()), "image/jpeg",
                    captured.getWidth(), captured.getHeight());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
