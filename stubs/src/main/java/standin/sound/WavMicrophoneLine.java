// Stand-in for the sound devices in this project: the microphone, a line that records the WAV file named by the setting lanrerex.mic.wav.
package standin.sound;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Each open reads the file again, converted to the line's format. From start() on the "sound"
 * arrives at the real rate: first the file, then silence (also when the setting is unset). A buffer
 * left unread overflows and loses its oldest frames, as a real device's does.
 */
final class WavMicrophoneLine extends StandInDataLine implements TargetDataLine {
    static final String WAV_PROPERTY = "lanrerex.mic.wav";

    private byte[] recording = new byte[0];
    private long readFrames;

    WavMicrophoneLine(StandInMixer mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    protected void onOpen() throws LineUnavailableException {
        readFrames = 0;
        resetClock(0);
        recording = new byte[0];
        String path = System.getProperty(WAV_PROPERTY, "").trim();
        if (path.isEmpty()) return;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
             AudioInputStream conv = in.getFormat().matches(format) ? in : AudioSystem.getAudioInputStream(format, in)) {
            recording = conv.readAllBytes();
        } catch (Exception ex) {
            LineUnavailableException e = new LineUnavailableException("Microphone WAV " + path + ": " + ex.getMessage());
            e.initCause(ex);
            throw e;
        }
    }

    @Override
    protected synchronized long queuedFrames() {
        long captured = clockFrames();
        long bufferFrames = bufferSize / frameSize();
        if (captured - readFrames > bufferFrames) readFrames = captured - bufferFrames;
        return captured - readFrames;
    }

    @Override
    protected long availableBytes() {
        return queuedFrames() * frameSize();
    }

    @Override
    protected void onFlush() {
        readFrames = clockFrames();
    }

    /** Blocks until len bytes were recorded; returns early with the count so far if stopped, flushed or closed. */
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len % frameSize() != 0) {
            throw new IllegalArgumentException("Illegal request to read non-integral number of frames ("
                    + len + " bytes, frameSize = " + frameSize() + " bytes)");
        }
        if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException(off + len);
        byte silence = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (byte) 0x80 : 0;
        int done = 0;
        while (done < len && open) {
            long queued = queuedFrames();
            if (queued > 0) {
                int n = (int) Math.min(queued * frameSize(), len - done);
                long from = readFrames * frameSize();
                for (int i = 0; i < n; i++) {
                    long p = from + i;
                    b[off + done + i] = p < recording.length ? recording[(int) p] : silence;
                }
                readFrames += n / frameSize();
                done += n;
            } else if (!running) {
                break;
            } else {
                waitFor((len - done) / frameSize());
            }
        }
        return done;
    }

    @Override
    public synchronized long getLongFramePosition() {
        return clockFrames();
    }
}
