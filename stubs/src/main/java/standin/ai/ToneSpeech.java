// Stand-in for the AI provider in this project: its "voice", speech as one plain tone per character, and a transcriber that reads such tones back.
package standin.ai;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Each character of printable ASCII (32..126) is spoken as its own pitch, 400 Hz + 40 Hz per code
 * point above the space: 50 ms of tone, then 10 ms of silence; any other character is spoken as '?'.
 * Audio made this way (also after it went through the microphone stand-in, resampled and cut at any
 * point) transcribes back to its text: each burst of sound between the gaps is one character. Any
 * other sound is described by its length, and silence gives an empty transcript.
 */
public final class ToneSpeech {
    public static final int SAMPLE_RATE = 24_000;
    private static final int TONE_MILLIS = 50;
    private static final int GAP_MILLIS = 10;
    private static final double AMPLITUDE = 0.3 * Short.MAX_VALUE;
    private static final int FIRST = 32;
    private static final int LAST = 126;
    /** A 5 ms block louder than this (RMS, about -40 dBFS) holds sound. */
    private static final double SOUND_RMS = 330;
    /** Share of a burst's energy its best pitch must hold to be read as a character. */
    private static final double MIN_PURITY = 0.6;

    private ToneSpeech() {
    }

    private static double pitch(int code) {
        return 400.0 + 40.0 * (code - FIRST);
    }

    /** A 16-bit mono WAV at 24000 Hz, 60 ms per character of the text. */
    public static byte[] speechWav(String text) {
        // The same tone code comes out whatever the request's model or voice, and no words are
        // voiced, unlike a real speech model.
        int tone = SAMPLE_RATE * TONE_MILLIS / 1000;
        int step = SAMPLE_RATE * (TONE_MILLIS + GAP_MILLIS) / 1000;
        short[] samples = new short[text.length() * step];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int code = c >= FIRST && c <= LAST ? c : c == '\n' || c == '\t' ? ' ' : '?';
            double phaseStep = 2 * Math.PI * pitch(code) / SAMPLE_RATE;
            for (int j = 0; j < tone; j++) {
                samples[i * step + j] = (short) Math.round(AMPLITUDE * Math.sin(phaseStep * j));
            }
        }
        return wav(samples, SAMPLE_RATE);
    }

    /** The standard 44-byte RIFF/WAVE header (PCM, mono, 16-bit) followed by the samples. */
    public static byte[] wav(short[] samples, int sampleRate) {
        int dataBytes = samples.length * 2;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        bb.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        bb.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
        bb.putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        for (short s : samples) bb.putShort(s);
        return bb.array();
    }

    /** The text the tones spell, "(N.N seconds of speech)" for other sound, "" for silence. */
    public static String transcribe(short[] mono, int sampleRate) {
        int block = Math.max(1, sampleRate / 200);
        int blocks = mono.length / block;
        boolean[] sound = new boolean[blocks];
        int first = -1;
        int last = -1;
        for (int b = 0; b < blocks; b++) {
            double energy = 0;
            for (int i = b * block; i < (b + 1) * block; i++) energy += (double) mono[i] * mono[i];
            sound[b] = Math.sqrt(energy / block) > SOUND_RMS;
            if (sound[b]) {
                if (first < 0) first = b;
                last = b;
            }
        }
        if (first < 0) return "";
        StringBuilder text = new StringBuilder();
        boolean tones = true;
        for (int b = first; b <= last && tones; ) {
            int end = b;
            while (end <= last && sound[end]) end++;
            double millis = (end - b) * 1000.0 * block / sampleRate;
            if (millis > 80) {
                tones = false;
            } else if (millis >= 30) {
                // A burst cut short (the recording began inside it) is skipped.
                char c = pitchedChar(mono, b * block, end * block, sampleRate);
                if (c == 0) tones = false;
                else text.append(c);
            }
            b = end;
            while (b <= last && !sound[b]) b++;
        }
        if (tones && text.length() > 0) return text.toString().trim();
        return String.format(Locale.ROOT, "(%.1f seconds of speech)", (last - first + 1) * block / (double) sampleRate);
    }

    /** The character whose pitch holds most of the burst's energy, or 0 when none does. */
    private static char pitchedChar(short[] x, int start, int end, int sampleRate) {
        double energy = 0;
        for (int i = start; i < end; i++) energy += (double) x[i] * x[i];
        double bestPower = 0;
        int best = 0;
        for (int code = FIRST; code <= LAST && pitch(code) < sampleRate / 2.0; code++) {
            double power = goertzel(x, start, end, pitch(code) / sampleRate);
            if (power > bestPower) {
                bestPower = power;
                best = code;
            }
        }
        // A pure tone gives |X|^2 = (A N / 2)^2 against an energy of A^2 N / 2, so this is near 1.
        double purity = energy > 0 ? 2 * bestPower / ((end - start) * energy) : 0;
        return purity >= MIN_PURITY ? (char) best : 0;
    }

    /** Squared magnitude of the signal at one frequency (cycles per sample) over [start, end). */
    private static double goertzel(short[] x, int start, int end, double cyclesPerSample) {
        double coeff = 2 * Math.cos(2 * Math.PI * cyclesPerSample);
        double s1 = 0;
        double s2 = 0;
        for (int i = start; i < end; i++) {
            double s = x[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }
}
