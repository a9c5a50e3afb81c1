// Stand-in for the sound devices in this project: what the microphone and speaker lines share (format, buffer, a real-time clock, events).
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * A line whose sound moves at the real rate of its format: while it runs, a clock counts frames
 * (frames at the last stop plus the time since the last start). Waiting methods wait on this object
 * and are woken by stop, flush and close.
 */
abstract class StandInDataLine implements DataLine {
    /** Half a second of audio when open() is given no buffer size. */
    private static final int DEFAULT_BUFFER_MILLIS = 500;

    private final StandInMixer mixer;
    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    protected AudioFormat format;
    protected int bufferSize;
    protected boolean open;
    protected boolean running;
    private long clockBaseFrames;
    private long clockStartNanos;

    StandInDataLine(StandInMixer mixer, DataLine.Info info, AudioFormat format) {
        this.mixer = mixer;
        this.info = info;
        this.format = format;
    }

    /** Bytes waiting in the buffer: unplayed for speakers, unread for a microphone. */
    protected abstract long queuedFrames();

    /** Called with the line's lock held when it opens. */
    protected abstract void onOpen() throws LineUnavailableException;

    /** Called with the line's lock held when it is flushed. */
    protected abstract void onFlush();

    public void open(AudioFormat fmt, int bufferBytes) throws LineUnavailableException {
        synchronized (this) {
            // A second open is silently ignored, even with another format, whereas the JDK's own
            // lines throw IllegalStateException when asked to reopen with a different format.
            if (open) return;
            if (fmt == null || fmt.getFrameSize() <= 0 || fmt.getFrameRate() <= 0) {
                throw new IllegalArgumentException("Unsupported format: " + fmt);
            }
            boolean supported = false;
            for (AudioFormat f : info.getFormats()) supported |= fmt.matches(f);
            if (!supported) throw new IllegalArgumentException("Unsupported format: " + fmt);
            format = fmt;
            int frameSize = fmt.getFrameSize();
            int size = bufferBytes > 0 ? bufferBytes
                    : (int) (fmt.getFrameRate() * DEFAULT_BUFFER_MILLIS / 1000) * frameSize;
            bufferSize = Math.max(frameSize, size / frameSize * frameSize);
            clockBaseFrames = 0;
            running = false;
            onOpen();
            open = true;
        }
        mixer.lineOpened(this);
        fire(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat fmt) throws LineUnavailableException {
        open(fmt, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) return;
            stopClock();
            open = false;
            notifyAll();
        }
        mixer.lineClosed(this);
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) return;
            clockStartNanos = System.nanoTime();
            running = true;
            notifyAll();
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) return;
            stopClock();
            notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    @Override
    public synchronized void flush() {
        if (!open) return;
        onFlush();
        notifyAll();
    }

    /** Waits while the line runs and still holds data; returns at once when stopped. */
    @Override
    public synchronized void drain() {
        // The DataLine contract has drain on a stopped line with queued data block until the line
        // is started and empties; here it returns at once instead.
        while (open && running && queuedFrames() > 0) {
            waitFor(queuedFrames());
        }
    }

    private void stopClock() {
        if (running) clockBaseFrames = clockFrames();
        running = false;
    }

    /** Frames the clock has counted since the line opened. */
    protected long clockFrames() {
        if (!running) return clockBaseFrames;
        long elapsed = System.nanoTime() - clockStartNanos;
        return clockBaseFrames + (long) (elapsed / 1e9 * format.getFrameRate());
    }

    /** Sets the clock to the given frame count from now on. */
    protected void resetClock(long frames) {
        clockBaseFrames = frames;
        clockStartNanos = System.nanoTime();
    }

    /** Waits (lock held) about as long as the given number of frames takes to play, at most 50 ms. */
    protected void waitFor(long frames) {
        long millis = Math.max(1, Math.min(50, (long) (frames * 1000 / format.getFrameRate())));
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopClock();
        }
    }

    protected int frameSize() {
        return format.getFrameSize();
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running && queuedFrames() > 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        return (int) Math.max(0, Math.min(bufferSize, availableBytes()));
    }

    /** For speakers: free room; for a microphone: bytes ready to read. */
    protected abstract long availableBytes();

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public javax.sound.sampled.Line.Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        // No controls at all, while the JDK's speaker lines usually offer gain and mute controls;
        // a caller that asks getControl for MASTER_GAIN gets IllegalArgumentException here.
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : listeners) l.update(event);
    }
}
