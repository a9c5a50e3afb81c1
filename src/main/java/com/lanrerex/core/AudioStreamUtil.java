package com.lanrerex.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java helpers for interpreting audio MIME types and extracting PCM from RIFF/WAV
 * bytes. All logic is Fabric- and {@code javax.sound}-free.
 */
public final class AudioStreamUtil {

    /**
     * The leading group requires the start of the string, ';', whitespace or ',' before the key,
     * so "samplerate=24000" is not read as "rate=". Only the first match is used.
     */
    private static final Pattern MIME_RATE_PATTERN = Pattern.compile("(?:^|[;\\s,])rate\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIME_CHANNELS_PATTERN = Pattern.compile("(?:^|[;\\s,])channels\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private AudioStreamUtil() {
    }

    // ======================= Result types =======================

    /** PCM payload together with its sample rate, channel count and bit depth. */
    public record PcmAudio(byte[] pcmBytes, int sampleRate, int channels, int bitsPerSample) {
    }

    // ======================= RIFF/WAV helpers =======================

    public static boolean isRiffWave(byte[] bytes) {
        // Bytes 4 to 7 hold the RIFF size and are not checked. Only the "RIFF" tag at 0 to 3 and
        // the "WAVE" tag at 8 to 11 decide.
        return bytes != null
                && bytes.length >= 12
                && bytes[0] == 'R'
                && bytes[1] == 'I'
                && bytes[2] == 'F'
                && bytes[3] == 'F'
                && bytes[8] == 'W'
                && bytes[9] == 'A'
                && bytes[10] == 'V'
                && bytes[11] == 'E';
    }

    /**
     * Extracts {@code rate=} from a MIME string such as
     * {@code audio/L16;codec=pcm;rate=24000}; returns {@code defaultRate} when absent or invalid.
     */
    public static int parseSampleRateFromMime(String mimeType, int defaultRate) {
        if (mimeType == null || mimeType.isBlank()) {
            return defaultRate;
        }
        Matcher m = MIME_RATE_PATTERN.matcher(mimeType);
        if (!m.find()) {
            return defaultRate;
        }
        try {
            // The value is parsed as a long so that rates above int range fall back instead of
            // wrapping. A digit run too long even for a long throws and also falls back.
            long parsed = Long.parseLong(m.group(1));
            if (parsed <= 0 || parsed > Integer.MAX_VALUE) {
                return defaultRate;
            }
            return (int) parsed;
        } catch (NumberFormatException e) {
            return defaultRate;
        }
    }

    /**
     * Extracts {@code channels=} from a MIME string; returns {@code defaultChannels} when absent or invalid.
     * Values above 2 are capped at 2; a value of 0 yields {@code defaultChannels}.
     */
    public static int parseChannelsFromMime(String mimeType, int defaultChannels) {
        if (mimeType == null || mimeType.isBlank()) {
            return defaultChannels;
        }
        Matcher m = MIME_CHANNELS_PATTERN.matcher(mimeType);
        if (!m.find()) {
            return defaultChannels;
        }
        try {
            long parsed = Long.parseLong(m.group(1));
            if (parsed == 1 || parsed == 2) {
                return (int) parsed;
            }
            // Zero falls back to the default, while 3 or more collapses to stereo. For example,
            // channels=6 yields 2.
            return parsed > 2 ? 2 : defaultChannels;
        } catch (NumberFormatException e) {
            return defaultChannels;
        }
    }

    /** Upmixes mono 16-bit PCM little-endian into interleaved stereo with linear panning. */
    public static byte[] upmixMonoToStereoAndPan(byte[] mono16Le, float pan) {
        // A trailing odd byte is ignored, and a lone byte yields an empty array.
        if (mono16Le == null || mono16Le.length < 2) {
            return new byte[0];
        }
        // A non-finite pan is treated as centre (0), where both gains are 1.
        float p = NumericGuard.clampFinite(pan, -1.0f, 1.0f, 0.0f);
        // Only the far side is attenuated, and both gains stay in [0, 1]. Pan 0.5 gives left 0.5
        // and right 1.0; pan -1 silences the right channel.
        float leftGain = 1.0f - Math.max(0.0f, p);
        float rightGain = 1.0f + Math.min(0.0f, p);
        int sampleCount = mono16Le.length / 2;
        // Each 2-byte mono sample becomes a 4-byte left/right frame, so the output is twice the
        // even part of the input.
        byte[] stereo = new byte[sampleCount * 4];
        for (int i = 0; i < sampleCount; i++) {
            int inIdx = i * 2;
            int lo = mono16Le[inIdx] & 0xFF;
            // The high byte is kept signed so the shift restores the sample's sign. The low byte
            // is masked so it does not sign-extend.
            int hi = mono16Le[inIdx + 1];
            short sample = (short) ((hi << 8) | lo);
            int l = clampPcm16(Math.round(sample * leftGain));
            int r = clampPcm16(Math.round(sample * rightGain));
            int outIdx = i * 4;
            stereo[outIdx] = (byte) (l & 0xFF);
            stereo[outIdx + 1] = (byte) ((l >> 8) & 0xFF);
            stereo[outIdx + 2] = (byte) (r & 0xFF);
            stereo[outIdx + 3] = (byte) ((r >> 8) & 0xFF);
        }
        return stereo;
    }

    /**
     * Returns null when the buffer is not RIFF/{@code WAVE}-prefixed or shorter than a minimal header,
     * when chunks do not expose a {@code fmt } and {@code data} section, when the {@code fmt } chunk
     * stores an unsupported AudioFormat (only PCM, WAVE_FORMAT_PCM == 1, is supported here), or when
     * channels or bits per sample are zero.
     */
    public static PcmAudio parseRiffWavePcm(byte[] bytes, int defaultRate) {
        // 44 bytes is the canonical header: 12 for RIFF, 8+16 for fmt and 8 for the data header.
        // Shorter buffers are rejected before any chunk is read.
        if (!isRiffWave(bytes) || bytes.length < 44) {
            return null;
        }
        // Chunks start after the 12-byte RIFF header. Each has a 4-byte id, a 4-byte little-endian
        // size, and then its payload.
        int offset = 12;
        boolean foundFmt = false;
        int audioFormat = 0;
        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        byte[] pcmData = null;
        while (offset + 8 <= bytes.length) {
            String chunkId = new String(bytes, offset, 4, StandardCharsets.US_ASCII);
            long chunkSize = readUint32Le(bytes, offset + 4);
            int dataStart = offset + 8;
            if ("fmt ".equals(chunkId)) {
                long availableBytes = (long) bytes.length - dataStart;
                // The 16 bytes read below must lie inside both the declared chunk and the buffer.
                // Any extra fmt bytes are skipped by the size-based advance.
                if (chunkSize < 16 || availableBytes < 16 || chunkSize > availableBytes) {
                    return null;
                }
                audioFormat = readUint16Le(bytes, dataStart);
                channels = readUint16Le(bytes, dataStart + 2);
                long rawRate = readUint32Le(bytes, dataStart + 4);
                // rawRate can reach 2^32-1. Zero or values beyond int range use defaultRate.
                sampleRate = rawRate > 0 && rawRate <= Integer.MAX_VALUE
                        ? (int) rawRate
                        : defaultRate;
                // Offset 14 skips the byte rate at 8 and the block align at 12.
                bitsPerSample = readUint16Le(bytes, dataStart + 14);
                foundFmt = true;
            } else if ("data".equals(chunkId)) {
                // A data chunk that declares more bytes than remain is truncated to what is
                // present rather than rejected.
                long end = Math.min(bytes.length, (long) dataStart + chunkSize);
                if (end < dataStart) {
                    return null;
                }
                pcmData = Arrays.copyOfRange(bytes, dataStart, (int) end);
                // If data precedes fmt, scanning continues. A later data chunk then replaces the
                // earlier copy and ends the loop.
                if (foundFmt) {
                    break;
                }
            }
            // RIFF chunks are padded to even length, so a size of 3 advances by 4 bytes.
            long paddedSize = chunkSize + (chunkSize & 1L);
            long nextOffset = (long) dataStart + paddedSize;
            // A next header beyond the buffer ends the scan quietly, and chunks already read are
            // kept.
            if (nextOffset <= offset || nextOffset > bytes.length) {
                break;
            }
            offset = (int) nextOffset;
        }
        if (!foundFmt || pcmData == null) {
            return null;
        }
        // Only format tag 1 is accepted. Bit depth is passed through unchecked, so it may be other
        // than 16.
        if (audioFormat != 1) {
            return null;
        }
        if (channels <= 0 || bitsPerSample <= 0) {
            return null;
        }
        int effectiveRate = sampleRate > 0 ? sampleRate : defaultRate;
        return new PcmAudio(pcmData, effectiveRate, channels, bitsPerSample);
    }

    private static int readUint16Le(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static long readUint32Le(byte[] b, int off) {
        return ((b[off] & 0xFFL))
                | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24);
    }

    private static int clampPcm16(int v) {
        return Math.max(-32768, Math.min(32767, v));
    }

    /** TTS default when MIME omits an explicit rate. */
    public static final int DEFAULT_GEMINI_TTS_SAMPLE_RATE = 24000;
}
