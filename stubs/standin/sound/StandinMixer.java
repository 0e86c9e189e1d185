// 替身：本机没有声卡，这个混音器代替声卡，只提供 16 位有符号小端 PCM（1–2 声道、任意采样率）的 SourceDataLine。
// 目标线、端口、控件、同步等一概不支持。
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.*;

/**
 * Line listeners are ignored here, so opening or closing this mixer sends no LineEvent. A real
 * Mixer sends OPEN and CLOSE events to its registered listeners.
 */
public final class StandinMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Standin Sound", "ncm standin",
            "替身声卡：按实时时钟消费 PCM，可录成 WAV（ncm.sound.recordDir）", "1.0") {};
    static final StandinMixer INSTANCE = new StandinMixer();

    // 支持的格式：采样率不限，单声道或立体声
    static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false) };
    static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final List<StandinLine> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    private StandinMixer() {}

    static boolean supports(AudioFormat f) {
        return f != null && AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) && f.getSampleSizeInBits() == 16
                && (f.getChannels() == 1 || f.getChannels() == 2) && !f.isBigEndian()
                && (f.getFrameSize() == AudioSystem.NOT_SPECIFIED || f.getFrameSize() == 2 * f.getChannels());
    }

    // 只认 SourceDataLine（或更宽的 DataLine/Line 接口）且所要格式都支持
    static boolean supports(Line.Info info) {
        if (info == null || !info.getLineClass().isAssignableFrom(StandinLine.class)) return false;
        if (info instanceof DataLine.Info d) for (AudioFormat f : d.getFormats()) if (!supports(f)) return false;
        return true;
    }

    void opened(StandinLine l) { open = true; openLines.add(l); }
    void closed(StandinLine l) { openLines.remove(l); }

    // —— 真正干活的部分 ——
    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE_INFO }; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
        return supports(info) ? new Line.Info[] { SOURCE_INFO } : new Line.Info[0];
    }
    @Override public boolean isLineSupported(Line.Info info) { return supports(info); }
    // 不限条数：AudioSystem 挑混音器时要 NOT_SPECIFIED 或 >0
    @Override public int getMaxLines(Line.Info info) { return supports(info) ? AudioSystem.NOT_SPECIFIED : 0; }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!supports(info)) throw new IllegalArgumentException("替身声卡不支持: " + info);
        AudioFormat fmt = null;
        int size = AudioSystem.NOT_SPECIFIED;
        if (info instanceof DataLine.Info d) {
            for (AudioFormat f : d.getFormats()) if (f.getSampleRate() > 0) { fmt = f; break; }
            size = d.getMaxBufferSize();
        }
        return new StandinLine(this, fmt, size);
    }
    @Override public Line[] getSourceLines() { return openLines.toArray(new Line[0]); }

    // —— 其余从简 ——
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("不支持同步"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("不支持同步"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { open = true; }
    @Override public void close() { open = false; for (StandinLine l : openLines) l.close(); }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("无控件: " + type); }
    @Override public void addLineListener(LineListener l) {}
    @Override public void removeLineListener(LineListener l) {}
}
