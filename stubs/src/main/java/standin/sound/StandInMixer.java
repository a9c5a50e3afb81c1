// Stand-in for the sound devices in this project: one mixer holding the microphone (a WAV file) and the speakers (paced, silent).
package standin.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Hands out a new line for each request: speakers for a SourceDataLine, the microphone for a TargetDataLine. */
final class StandInMixer implements Mixer {
    private static final Mixer.Info INFO = new StandInInfo();
    /** Used by a line opened without a format. */
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 1, true, false);
    /** PCM of any rate: 8-bit signed/unsigned and 16-bit in either byte order, mono or stereo. */
    private static final AudioFormat[] FORMATS = formats();

    private final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private final List<Line> sourceLines = new CopyOnWriteArrayList<>();
    private final List<Line> targetLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private static final class StandInInfo extends Mixer.Info {
        StandInInfo() {
            super("Lanrerex stand-in devices", "Lanrerex", "Microphone from a WAV file, paced silent speakers", "1.0");
        }
    }

    private static AudioFormat[] formats() {
        List<AudioFormat> list = new ArrayList<>();
        int any = AudioSystem.NOT_SPECIFIED;
        for (int ch = 1; ch <= 2; ch++) {
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, ch, ch * 2, any, false));
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, ch, ch * 2, any, true));
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 8, ch, ch, any, false));
            list.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, any, 8, ch, ch, any, false));
        }
        return list.toArray(new AudioFormat[0]);
    }

    void lineOpened(Line line) {
        open = true;
        (line instanceof SourceDataLine ? sourceLines : targetLines).add(line);
    }

    void lineClosed(Line line) {
        sourceLines.remove(line);
        targetLines.remove(line);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[]{sourceInfo};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[]{targetInfo};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(sourceInfo) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(targetInfo) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && (info.matches(sourceInfo) || info.matches(targetInfo));
    }

    @Override
    public Line getLine(Line.Info info) {
        AudioFormat fmt = DEFAULT_FORMAT;
        if (info instanceof DataLine.Info dl) {
            for (AudioFormat f : dl.getFormats()) {
                if (f.getSampleRate() > 0 && f.getFrameSize() > 0) {
                    fmt = f;
                    break;
                }
            }
        }
        if (info != null && info.matches(sourceInfo)) return new PacedSpeakerLine(this, sourceInfo, fmt);
        if (info != null && info.matches(targetInfo)) return new WavMicrophoneLine(this, targetInfo, fmt);
        throw new IllegalArgumentException("Line unsupported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return sourceLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return targetLines.toArray(new Line[0]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        for (Line line : getSourceLines()) line.close();
        for (Line line : getTargetLines()) line.close();
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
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

    /**
     * Listeners are ignored here, so opening or closing this mixer or its lines never sends an
     * OPEN or CLOSE LineEvent, unlike Java Sound lines, which notify their listeners of such
     * status changes.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    /**
     * Has nothing to remove, since addLineListener keeps no listeners.
     */
    @Override
    public void removeLineListener(LineListener listener) {
    }
}
