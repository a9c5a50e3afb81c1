/*
 * Records push-to-talk microphone audio on the client and hands it to the voice engine as a WAV
 * file. tickKeyState drives the state from the key and game state: a press opens a 16 kHz, 16-bit
 * mono capture line and starts a daemon worker running captureLoop, while a release or an open
 * screen stops it. The static fields RECORDING, activeLine, recordStartMs and liveMicLevel are
 * shared between the caller's thread and the worker. The worker reads until RECORDING clears, a
 * read returns nothing or the size cap is hit, then discards short or cancelled takes and wraps
 * the rest with wrapPcm16MonoAsWav.
 */
package com.lanrerex.client.voice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Client-local microphone capture (push-to-talk). PCM never touches the Minecraft network;
 * on release the recording is wrapped as WAV and handed to {@link GeminiInteractiveVoiceEngine}.
 */
public final class ClientMicPushToTalk {
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 15 seconds of 16-bit mono at 16 kHz: 16000 × 2 × 15 = 480,000 bytes; captureLoop stops
     * reading once its buffer reaches this.
     */
    private static final int MAX_RECORD_BYTES = SAMPLE_RATE * 2 * 15;

    private static final AtomicBoolean RECORDING = new AtomicBoolean(false);
    /**
     * Loudness of the latest chunk, from 0.05 to 1 while recording; the worker writes it and
     * getLiveMicLevel reads it.
     */
    private static volatile float liveMicLevel = 0f;
    /**
     * Wall-clock start of the take; zero marks a cancelled take, which captureLoop discards.
     */
    private static volatile long recordStartMs = 0;
    private static volatile TargetDataLine activeLine = null;

    private ClientMicPushToTalk() {
    }

    public static boolean isRecording() {
        return RECORDING.get();
    }

    public static float getLiveMicLevel() {
        // Reports 0 when idle, so a stale level from the last take is never returned.
        return RECORDING.get() ? liveMicLevel : 0f;
    }

    public static void tickKeyState(boolean keyDown) {
        var mc = Minecraft.getInstance();
        // An open screen or a missing player or level cancels an active take, so its audio is
        // discarded rather than sent.
        if (mc.screen != null || mc.player == null || mc.level == null) {
            if (RECORDING.get()) stopRecording(true);
            return;
        }

        // Edge-triggered: only a mismatch between the key and RECORDING starts or stops a take, so
        // holding the key does nothing further.
        if (keyDown && !RECORDING.get()) {
            startRecording();
        } else if (!keyDown && RECORDING.get()) {
            stopRecording(false);
        }
    }

    private static void startRecording() {
        ClientAiVoiceConfig cfg = ClientAiVoiceConfig.get();
        var mc = Minecraft.getInstance();

        if (!cfg.isReadyForAiChat()) {
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.literal(
                        "§e🎙 Set your Gemini / AI API Key in §b[G] → ✦ Voice§e first to use Push-to-Talk!"));
            }
            return;
        }

        // Signed 16-bit little-endian mono PCM; the sample decoding in captureLoop and the WAV
        // header both assume this layout.
        AudioFormat fmt = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
        if (!AudioSystem.isLineSupported(info)) {
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.literal(
                        "§c🎙 No compatible microphone input found — talk via Chat [T] instead!"));
            }
            return;
        }

        try {
            TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
            // A 3200-byte line buffer is 100 ms of audio at 32,000 bytes per second.
            line.open(fmt, 3200);
            line.start();

            // State is set before RECORDING turns true and before the worker starts, so the
            // worker's loop condition holds on its first check.
            activeLine = line;
            recordStartMs = System.currentTimeMillis();
            liveMicLevel = 0.05f;
            RECORDING.set(true);

            ClientVoicePlayer.stopCurrentSpeech();
            if (mc.player != null) {
                mc.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 1.55f);
            }

            Thread worker = new Thread(() -> captureLoop(line), "Lanrerex-Mic-Capture");
            // A daemon thread, so a capture still blocked in read does not keep the JVM alive at
            // exit.
            worker.setDaemon(true);
            worker.start();
        } catch (Exception ex) {
            // Rolls back the flags so the next key press can try again.
            RECORDING.set(false);
            activeLine = null;
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.literal(
                        "§c🎙 Microphone unavailable ("
                                + ex.getClass().getSimpleName()
                                + ") — check Windows Mic Privacy!"));
            }
        }
    }

    /**
     * Closing the line unblocks the worker's read. Only cancel zeroes recordStartMs, before the
     * worker can stop, which makes captureLoop drop the audio; a normal release keeps it so the
     * take is sent.
     */
    private static void stopRecording(boolean cancel) {
        if (cancel) recordStartMs = 0;
        RECORDING.set(false);
        liveMicLevel = 0f;
        // Takes the line and clears the shared field together, so a later stop call finds null and
        // skips the close.
        TargetDataLine line = activeLine;
        activeLine = null;

        if (line != null) {
            try {
                line.stop();
                line.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void captureLoop(TargetDataLine line) {
        ByteArrayOutputStream pcmOut = new ByteArrayOutputStream(32_768);
        // 1600 bytes is 800 samples, or 50 ms per read, which is also how often liveMicLevel
        // updates.
        byte[] buf = new byte[1600];
        try {
            while (RECORDING.get() && pcmOut.size() < MAX_RECORD_BYTES) {
                int n = line.read(buf, 0, buf.length);
                // A count of zero or less ends the loop.
                if (n <= 0) break;
                pcmOut.write(buf, 0, n);

                long sumSq = 0;
                int samples = n / 2;
                for (int i = 0; i + 1 < n; i += 2) {
                    // Little-endian decode: the low byte is masked to 0–255 and the high byte
                    // keeps its sign, e.g. bytes 0x00, 0xFF give -256.
                    short s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                    sumSq += (long) s * s;
                }
                if (samples > 0) {
                    double rms = Math.sqrt((double) sumSq / samples);
                    // RMS is divided by 9000 and clamped to 0.05–1, e.g. an RMS of 4500 gives 0.5;
                    // the floor means silence still reads 0.05 rather than 0.
                    liveMicLevel = (float) Math.min(1.0, Math.max(0.05, rms / 9000.0));
                }
            }
        } catch (Exception ignored) {
            RECORDING.set(false);
            liveMicLevel = 0f;
        } finally {
            // Runs on every exit path, including the size cap, so the flag clears and the line
            // closes even while the key is still held.
            RECORDING.set(false);
            liveMicLevel = 0f;
            try {
                line.stop();
                line.close();
            } catch (Exception ignored) {
            }
        }

        long elapsed = System.currentTimeMillis() - recordStartMs;
        byte[] rawPcm = pcmOut.toByteArray();
        // Discards cancelled takes (recordStartMs zeroed), takes shorter than 320 ms of wall time,
        // and takes under 4800 bytes, which is 150 ms of audio.
        if (recordStartMs <= 0 || elapsed < 320 || rawPcm.length < 4800) {
            return;
        }

        byte[] wavBytes = wrapPcm16MonoAsWav(rawPcm, SAMPLE_RATE);
        GeminiInteractiveVoiceEngine.handlePushToTalkAudio(wavBytes);
    }

    /**
     * Builds the 44-byte RIFF/WAVE header with one fmt chunk and one data chunk, all
     * little-endian, followed by the PCM bytes as they are.
     */
    private static byte[] wrapPcm16MonoAsWav(byte[] pcm, int sampleRate) {
        int channels = 1;
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int blockAlign = channels * (bitsPerSample / 8);
        ByteBuffer bb = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 'R').put((byte) 'I').put((byte) 'F').put((byte) 'F');
        // The RIFF size counts everything after this field: 36 header bytes plus the data, e.g.
        // one second of audio gives 32,000 + 36 = 32,036.
        bb.putInt(36 + pcm.length);
        bb.put((byte) 'W').put((byte) 'A').put((byte) 'V').put((byte) 'E');
        bb.put((byte) 'f').put((byte) 'm').put((byte) 't').put((byte) ' ');
        bb.putInt(16);
        // Format tag 1 is uncompressed PCM; at 16 kHz mono the byte rate is 32,000 and the block
        // align is 2.
        bb.putShort((short) 1);
        bb.putShort((short) channels);
        bb.putInt(sampleRate);
        bb.putInt(byteRate);
        bb.putShort((short) blockAlign);
        bb.putShort((short) bitsPerSample);
        bb.put((byte) 'd').put((byte) 'a').put((byte) 't').put((byte) 'a');
        bb.putInt(pcm.length);
        bb.put(pcm);
        return bb.array();
    }
}
