package com.lanrerex.client.voice;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import com.lanrerex.core.AudioStreamUtil;
import com.lanrerex.network.LanrerexNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Client-local speech playback. One clip plays at a time on its own thread; starting a clip stops
 * the one before. The server is told when a companion starts and stops talking so its mouth and
 * mood follow the voice.
 */
public final class ClientVoicePlayer {
    /** 100 ms of audio per write, so amplitude and stop requests follow the sound closely. */
    private static final int CHUNK_MILLIS = 100;

    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static volatile Playback current = null;

    private ClientVoicePlayer() {
    }

    /** One clip: which bot speaks, in what mood, and the line it plays through. */
    private static final class Playback {
        final int generation;
        final int botEntityId;
        final String emotion;
        volatile SourceDataLine line;
        volatile boolean stopped;
        volatile boolean started;
        volatile float amplitude;

        Playback(int generation, int botEntityId, String emotion) {
            this.generation = generation;
            this.botEntityId = botEntityId;
            this.emotion = emotion == null || emotion.isBlank() ? "CALM" : emotion;
        }
    }

    /** Decodes and plays the clip on a worker thread; returns at once. */
    public static void playAudioBytesAsync(int botEntityId, String emotion, byte[] audio, String mimeType) {
        stopCurrentSpeech();
        Playback playback = new Playback(GENERATION.incrementAndGet(), botEntityId, emotion);
        current = playback;
        Thread worker = new Thread(() -> playClip(playback, audio, mimeType), "Lanrerex-Voice-Playback");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * RIFF WAV is read from its header; anything else is taken as raw signed 16-bit little-endian
     * PCM at the MIME's rate and channel count (24 kHz mono when the MIME names none).
     */
    public static AudioStreamUtil.PcmAudio decodePcmForPlayback(byte[] audio, String mimeType) {
        if (audio == null || audio.length == 0) {
            throw new IllegalArgumentException("No audio data");
        }
        int defaultRate = AudioStreamUtil.parseSampleRateFromMime(mimeType, AudioStreamUtil.DEFAULT_GEMINI_TTS_SAMPLE_RATE);
        AudioStreamUtil.PcmAudio pcm;
        if (AudioStreamUtil.isRiffWave(audio)) {
            pcm = AudioStreamUtil.parseRiffWavePcm(audio, defaultRate);
            if (pcm == null) {
                throw new IllegalArgumentException("Unsupported or damaged WAV audio (" + audio.length + " bytes)");
            }
        } else {
            int channels = AudioStreamUtil.parseChannelsFromMime(mimeType, 1);
            pcm = new AudioStreamUtil.PcmAudio(audio, defaultRate, channels, 16);
        }
        int bits = pcm.bitsPerSample();
        if (bits != 8 && bits != 16) {
            throw new IllegalArgumentException("Unsupported sample size: " + bits + " bits");
        }
        int frameSize = pcm.channels() * (bits / 8);
        if (pcm.pcmBytes().length < frameSize) {
            throw new IllegalArgumentException("Audio holds no complete sample");
        }
        return pcm;
    }

    /** Stops the clip that is playing, if any, and tells the server the bot fell silent. */
    public static void stopCurrentSpeech() {
        Playback playback = current;
        if (playback == null) {
            return;
        }
        current = null;
        boolean wasStarted;
        SourceDataLine line;
        synchronized (playback) {
            wasStarted = playback.started && !playback.stopped;
            playback.stopped = true;
            line = playback.line;
        }
        if (line != null) {
            // Flushing drops the queued audio and unblocks the worker's write.
            line.stop();
            line.flush();
        }
        if (wasStarted) {
            sendTalkingState(playback, false, 0);
        }
    }

    public static boolean isAnyPlaying() {
        Playback playback = current;
        return playback != null && playback.started && !playback.stopped;
    }

    public static boolean isBotSpeaking(int botEntityId) {
        Playback playback = current;
        return playback != null && playback.started && !playback.stopped && playback.botEntityId == botEntityId;
    }

    /** The emotion of the clip that is playing, or CALM when none is. */
    public static String getActiveEmotion() {
        Playback playback = current;
        return playback != null && !playback.stopped ? playback.emotion : "CALM";
    }

    public static float getLiveAmplitude(int botEntityId) {
        Playback playback = current;
        return playback != null && playback.started && !playback.stopped && playback.botEntityId == botEntityId
                ? playback.amplitude : 0.0F;
    }

    /** Loudness (0..1) of the samples now playing. */
    public static float getCurrentAmplitude() {
        Playback playback = current;
        return playback != null && playback.started && !playback.stopped ? playback.amplitude : 0.0F;
    }

    private static void playClip(Playback playback, byte[] audio, String mimeType) {
        SourceDataLine line = null;
        try {
            AudioStreamUtil.PcmAudio pcm = decodePcmForPlayback(audio, mimeType);
            int bytesPerSample = pcm.bitsPerSample() / 8;
            int frameSize = pcm.channels() * bytesPerSample;
            // Whole frames only; a trailing partial frame is dropped.
            int length = pcm.pcmBytes().length - pcm.pcmBytes().length % frameSize;
            byte[] samples = applyVolume(pcm.pcmBytes(), length, bytesPerSample, ClientAiVoiceConfig.get().getVoiceVolume());

            AudioFormat format = new AudioFormat(pcm.sampleRate(), pcm.bitsPerSample(), pcm.channels(), bytesPerSample > 1, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            line = (SourceDataLine) AudioSystem.getLine(info);
            int chunk = Math.max(frameSize, (int) ((long) pcm.sampleRate() * frameSize * CHUNK_MILLIS / 1000L) / frameSize * frameSize);
            line.open(format, chunk * 4);
            synchronized (playback) {
                if (playback.stopped) {
                    return;
                }
                playback.line = line;
                playback.started = true;
            }
            long frames = length / frameSize;
            int durationTicks = (int) Math.min(Integer.MAX_VALUE, (frames * 20L + pcm.sampleRate() - 1) / pcm.sampleRate());
            sendTalkingState(playback, true, durationTicks);
            line.start();

            for (int offset = 0; offset < length && !playback.stopped; offset += chunk) {
                int n = Math.min(chunk, length - offset);
                playback.amplitude = amplitudeOf(samples, offset, n, bytesPerSample);
                line.write(samples, offset, n);
            }
            if (!playback.stopped) {
                line.drain();
            }
        } catch (Exception ex) {
            GeminiInteractiveVoiceEngine.reportPlaybackError(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        } finally {
            if (line != null) {
                line.close();
            }
            finish(playback);
        }
    }

    /** Ends a clip that ran out by itself; a clip stopped from outside has already been reported. */
    private static void finish(Playback playback) {
        boolean report;
        synchronized (playback) {
            report = playback.started && !playback.stopped;
            playback.stopped = true;
            playback.amplitude = 0.0F;
        }
        if (current == playback) {
            current = null;
        }
        if (report) {
            sendTalkingState(playback, false, 0);
        }
    }

    private static byte[] applyVolume(byte[] pcm, int length, int bytesPerSample, float volume) {
        float gain = Float.isFinite(volume) ? Math.max(0.0F, Math.min(1.0F, volume)) : 1.0F;
        byte[] out = new byte[length];
        if (bytesPerSample == 2) {
            for (int i = 0; i + 1 < length; i += 2) {
                int sample = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
                int scaled = Math.round(sample * gain);
                out[i] = (byte) (scaled & 0xFF);
                out[i + 1] = (byte) ((scaled >> 8) & 0xFF);
            }
        } else {
            // 8-bit WAV is unsigned, centred on 128.
            for (int i = 0; i < length; i++) {
                int sample = (pcm[i] & 0xFF) - 128;
                out[i] = (byte) (Math.round(sample * gain) + 128);
            }
        }
        return out;
    }

    /** Root-mean-square level of a chunk, scaled to 0..1. */
    private static float amplitudeOf(byte[] samples, int offset, int length, int bytesPerSample) {
        double sum = 0.0;
        int count = 0;
        if (bytesPerSample == 2) {
            for (int i = offset; i + 1 < offset + length; i += 2) {
                double s = (short) ((samples[i + 1] << 8) | (samples[i] & 0xFF)) / 32768.0;
                sum += s * s;
                count++;
            }
        } else {
            for (int i = offset; i < offset + length; i++) {
                double s = ((samples[i] & 0xFF) - 128) / 128.0;
                sum += s * s;
                count++;
            }
        }
        return count == 0 ? 0.0F : (float) Math.min(1.0, Math.sqrt(sum / count));
    }

    /** Sent on the client thread while a player is in a world. */
    private static void sendTalkingState(Playback playback, boolean speaking, int durationTicks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        mc.execute(() -> {
            if (mc.player == null) {
                return;
            }
            ClientPlayNetworking.send(new LanrerexNetwork.C2SSetTalkingStatePacket(
                    playback.botEntityId, speaking, playback.emotion, durationTicks));
        });
    }
}
