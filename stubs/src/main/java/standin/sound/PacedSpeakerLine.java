// Stand-in for the sound devices in this project: the speakers, a line that takes PCM and plays it out at the real rate of its format.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Nothing is heard: written frames wait in the buffer and leave it as the clock plays them, so a
 * write blocks while the buffer is full and drain waits until everything has been played.
 */
final class PacedSpeakerLine extends StandInDataLine implements SourceDataLine {
    private long writtenFrames;
    private long flushCount;

    PacedSpeakerLine(StandInMixer mixer, DataLine.Info info, AudioFormat format) {
        super(mixer, info, format);
    }

    @Override
    protected void onOpen() throws LineUnavailableException {
        writtenFrames = 0;
        resetClock(0);
    }

    /** Frames played so far; when the buffer runs dry the clock waits at the last written frame. */
    private long playedFrames() {
        long clock = clockFrames();
        if (clock >= writtenFrames) {
            resetClock(writtenFrames);
            return writtenFrames;
        }
        return clock;
    }

    @Override
    protected synchronized long queuedFrames() {
        return writtenFrames - playedFrames();
    }

    @Override
    protected long availableBytes() {
        return bufferSize - queuedFrames() * frameSize();
    }

    @Override
    protected void onFlush() {
        writtenFrames = playedFrames();
        flushCount++;
    }

    /** Blocks until all bytes are queued; returns early with the count so far if stopped, flushed or closed. */
    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (len % frameSize() != 0) {
            throw new IllegalArgumentException("Illegal request to write non-integral number of frames ("
                    + len + " bytes, frameSize = " + frameSize() + " bytes)");
        }
        if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException(off + len);
        long flushes = flushCount;
        int done = 0;
        while (done < len && open && flushCount == flushes) {
            int room = (int) (availableBytes() / frameSize() * frameSize());
            if (room > 0) {
                int n = Math.min(room, len - done);
                writtenFrames += n / frameSize();
                done += n;
            } else if (!running) {
                break;
            } else {
                waitFor(Math.min(len - done, bufferSize) / frameSize());
            }
        }
        return done;
    }

    @Override
    public synchronized long getLongFramePosition() {
        return playedFrames();
    }
}
