/*
 * Checks AudioStreamUtil's WAV parsing, its reading of MIME parameters and its mono-to-stereo
 * panning on small byte arrays built for each case. The wav helper puts an odd-sized LIST chunk
 * before fmt, so the parser must skip that chunk and its pad byte to find the format and data
 * chunks.
 */
package com.lanrerex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class AudioStreamUtilTest {

    private static byte[] wav(int format, int channels, int rate, int bits, int declaredData, byte[] data) {
        // The file is a 12-byte RIFF header, a LIST chunk of 10 bytes (one data byte plus one pad
        // byte), a 24-byte fmt chunk and an 8-byte data header. With the samples that makes 44 +
        // 10 + data.length bytes. declaredData may differ from data.length, so a short data chunk
        // can be tested.
        ByteBuffer b = ByteBuffer.allocate(44 + 10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(1).put((byte) 0).put((byte) 0);
        // The byte rate and block align follow from the other fields: 16000 Hz with 2 channels of
        // 16 bits gives 64,000 bytes a second and 4 bytes a frame.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) format)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(declaredData).put(data);
        return b.array();
    }

    @Test
    void parsesRiffWaveSkippingPaddedChunksAndTruncatingShortData() {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        AudioStreamUtil.PcmAudio audio = AudioStreamUtil.parseRiffWavePcm(wav(1, 2, 16000, 16, 6, pcm), 24000);
        assertArrayEquals(pcm, audio.pcmBytes());
        assertEquals(16000, audio.sampleRate());
        assertEquals(2, audio.channels());
        assertEquals(16, audio.bitsPerSample());

        // The data chunk claims 1000 bytes but holds only 6, so just those 6 are returned. A rate
        // of 0 falls back to the 24000 that was passed in.
        AudioStreamUtil.PcmAudio truncated = AudioStreamUtil.parseRiffWavePcm(wav(1, 1, 0, 16, 1000, pcm), 24000);
        assertArrayEquals(pcm, truncated.pcmBytes());
        assertEquals(24000, truncated.sampleRate());

        // Format 3 with 32-bit samples gives null, and so does input that is not RIFF at all.
        assertNull(AudioStreamUtil.parseRiffWavePcm(wav(3, 1, 16000, 32, 6, pcm), 24000));
        assertNull(AudioStreamUtil.parseRiffWavePcm("not a wave file at all, plainly not one......".getBytes(), 24000));
    }

    @Test
    void mimeParametersGiveRateAndChannels() {
        assertEquals(24000, AudioStreamUtil.parseSampleRateFromMime("audio/L16;codec=pcm;rate=24000", 1));
        // Only the rate key is read, so samplerate is ignored and the fallback 1 comes back; a
        // number too big for an int also gives the fallback.
        assertEquals(1, AudioStreamUtil.parseSampleRateFromMime("audio/L16;samplerate=24000", 1));
        assertEquals(1, AudioStreamUtil.parseSampleRateFromMime("audio/L16;rate=99999999999", 1));
        // Six channels are capped at 2, while zero channels and a null MIME type both fall back.
        assertEquals(2, AudioStreamUtil.parseChannelsFromMime("audio/L16; channels=6", 1));
        assertEquals(1, AudioStreamUtil.parseChannelsFromMime("audio/L16;channels=0", 1));
        assertEquals(2, AudioStreamUtil.parseChannelsFromMime(null, 2));
    }

    @Test
    void monoUpmixPansTheFarSideOnly() {
        byte[] mono = {(byte) 0xE8, 0x03, 0x18, (byte) 0xFC, 7}; // 1000, -1000, stray odd byte
        // With pan 0.5 the left side is halved and the right side kept, so a sample of 1000
        // becomes 500 on the left and 1000 on the right. The odd last byte is dropped, so two
        // samples give 8 bytes.
        byte[] stereo = AudioStreamUtil.upmixMonoToStereoAndPan(mono, 0.5f);
        ByteBuffer s = ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(8, stereo.length);
        assertEquals(500, s.getShort());
        assertEquals(1000, s.getShort());
        assertEquals(-500, s.getShort());
        assertEquals(-1000, s.getShort());
        // A pan of -1.0 keeps the left side and silences the right.
        byte[] hardLeft = AudioStreamUtil.upmixMonoToStereoAndPan(new byte[]{(byte) 0xE8, 0x03}, -1.0f);
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03, 0, 0}, hardLeft);
        // A single byte holds no whole sample, so the output is empty.
        assertEquals(0, AudioStreamUtil.upmixMonoToStereoAndPan(new byte[]{1}, 0f).length);
    }
}
