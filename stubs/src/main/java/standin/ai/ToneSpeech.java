// Stand-in for the AI provider in this project: its "voice", speech as one plain tone per character, and a transcriber that reads such tones back.
package standin.ai;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Each character of printable ASCII (32..126) gets its own pitch, 400 Hz + 40 Hz per code point
 * above the space, held for 60 ms; any other character is spoken as '?'. Audio made this way (also
 * after it went through the microphone stand-in and was resampled) transcribes back to its text;
 * any other sound is described by its length, and silence gives an empty transcript.
 */
public final class ToneSpeech {
    public static final int SAMPLE_RATE = 24_000;
    public static final int MILLIS_PER_CHAR = 60;
    private static final double AMPLITUDE = 0.3 * Short.MAX_VALUE;
    private static final int FIRST = 32;
    private static final int LAST = 126;
    /** Samples louder than this count as sound (about -40 dBFS). */
    private static final int SOUND_THRESHOLD = 330;
    /** Share of a segment's energy its best tone must hold to be read as a character. */
    private static final double MIN_PURITY = 0.6;

    private ToneSpeech() {
    }

    private static double pitch(int code) {
        return 400.0 + 40.0 * (code - FIRST);
    }

    /** A 16-bit mono WAV at 24000 Hz, 60 ms per character of the text. */
    public static byte[] speechWav(String text) {
        int seg = SAMPLE_RATE * MILLIS_PER_CHAR / 1000;
        short[] samples = new short[text.length() * seg];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int code = c >= FIRST && c <= LAST ? c : c == '\n' || c == '\t' ? ' ' : '?';
            double step = 2 * Math.PI * pitch(code) / SAMPLE_RATE;
            for (int j = 0; j < seg; j++) {
                samples[i * seg + j] = (short) Math.round(AMPLITUDE * Math.sin(step * j));
            }
        }
        return wav(samples, SAMPLE_RATE);
    }

    /** The standard 44-byte RIFF/WAVE header (PCM, mono, 16-bit) followed by the samples. */
    public static byte[] wav(short[] samples, int sampleRate) {
        int dataBytes = samples.length * 2;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        bb.put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(16);
        bb.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
        bb.putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(dataBytes);
        for (short s : samples) bb.putShort(s);
        return bb.array();
    }

    /** The text the tones spell, "(N.N seconds of speech)" for other sound, "" for silence. */
    public static String transcribe(short[] mono, int sampleRate) {
        int onset = -1;
        int last = -1;
        for (int i = 0; i < mono.length; i++) {
            if (Math.abs(mono[i]) > SOUND_THRESHOLD) {
                if (onset < 0) onset = i;
                last = i;
            }
        }
        if (onset < 0) return "";
        int seg = sampleRate * MILLIS_PER_CHAR / 1000;
        StringBuilder text = new StringBuilder();
        boolean tones = seg > 0;
        // Segments run from the first sound to the last; a segment under half length at the end is dropped.
        for (int start = onset; tones && start + seg / 2 <= last; start += seg) {
            int end = Math.min(mono.length, start + seg);
            double energy = 0;
            for (int i = start; i < end; i++) energy += (double) mono[i] * mono[i];
            double bestPower = 0;
            int best = -1;
            for (int code = FIRST; code <= LAST && pitch(code) < sampleRate / 2.0; code++) {
                double power = goertzel(mono, start, end, pitch(code) / sampleRate);
                if (power > bestPower) {
                    bestPower = power;
                    best = code;
                }
            }
            double purity = energy > 0 ? 2 * bestPower / ((end - start) * energy) : 0;
            if (best < 0 || purity < MIN_PURITY) tones = false;
            else text.append((char) best);
        }
        if (tones && text.length() > 0) return text.toString().trim();
        return String.format(Locale.ROOT, "(%.1f seconds of speech)", (last - onset + 1) / (double) sampleRate);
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
