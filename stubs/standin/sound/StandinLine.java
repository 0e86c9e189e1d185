// 替身：本机没有声卡，这条 SourceDataLine 代替声卡的输出线路。
// 按实时时钟“播放”：start() 起表、stop() 停表；写入超前时钟约半秒就阻塞；位置按时钟报已播放的量。
// 若设了系统属性 ncm.sound.recordDir，每次 open 录一个 WAV（line-001-<毫秒>.wav），按写入顺序原样记录，
// flush() 丢掉的未播数据仍留在录音里。
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.*;

/**
 * Unlike a line from a real Java Sound device, this one never sends a LineEvent: addLineListener
 * and removeLineListener ignore their argument, so code waiting for OPEN, START, STOP or CLOSE
 * events hears nothing. Opening it also replaces the requested format with a 16-bit signed
 * little-endian one at the same rate and channel count.
 */
public final class StandinLine implements SourceDataLine {
    public static final String RECORD_DIR = "ncm.sound.recordDir";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final StandinMixer mixer;
    private final int requestedSize;
    private AudioFormat format;
    private int bufferSize;          // 字节，也是写入可超前时钟的上限
    private boolean open, started;
    private long written;            // 已写入帧数
    private long playedBase;         // 起表时已播放的帧数
    private long startNanos;         // 起表时刻
    private int flushGen;            // 每次 flush 加一，让阻塞中的 write 返回
    private RandomAccessFile wav;
    private long wavBytes;

    StandinLine(StandinMixer mixer, AudioFormat fmt, int size) {
        this.mixer = mixer;
        this.format = fmt != null ? fmt : new AudioFormat(44100f, 16, 2, true, false);
        this.requestedSize = size;
        this.bufferSize = bytesFor(format, size);
    }

    // 缺省缓冲半秒
    private static int bytesFor(AudioFormat f, int size) {
        int fs = 2 * f.getChannels();
        int half = Math.max(1, Math.round(f.getSampleRate() / 2)) * fs;
        return size > 0 ? Math.max(fs, size / fs * fs) : half;
    }

    private int frameSize() { return 2 * format.getChannels(); }
    private double rate() { return format.getSampleRate(); }

    // 按时钟推算已播放帧数；追上写入量即欠载，时钟停在那里，下次写入时再接着走
    private long played() {
        if (!started) return playedBase;
        long now = System.nanoTime();
        long p = playedBase + (long) ((now - startNanos) * rate() / 1e9);
        if (p < written) return p;
        playedBase = written;
        startNanos = now;
        return written;
    }

    // 离 target 帧被播放到还要等多少毫秒；停表时 0 表示一直等到被唤醒
    private long waitMs(long frames) {
        return started ? Math.max(1, (long) Math.ceil(frames * 1000 / rate())) : 0;
    }

    // —— 打开 / 关闭 ——
    @Override public void open() throws LineUnavailableException { open(format, requestedSize); }
    @Override public void open(AudioFormat fmt) throws LineUnavailableException { open(fmt, requestedSize); }

    @Override
    public synchronized void open(AudioFormat fmt, int size) throws LineUnavailableException {
        if (open) {
            if (!fmt.matches(format)) throw new IllegalStateException("已按其他格式打开: " + format);
            return;
        }
        if (!StandinMixer.supports(fmt) || fmt.getSampleRate() <= 0)
            throw new IllegalArgumentException("替身声卡不支持格式: " + fmt);
        format = new AudioFormat(fmt.getSampleRate(), 16, fmt.getChannels(), true, false);
        bufferSize = bytesFor(format, size);
        written = playedBase = 0;
        started = false;
        open = true;
        startRecording();
        mixer.opened(this);
    }

    @Override
    public synchronized void close() {
        if (!open) return;
        playedBase = played();
        open = started = false;
        finishRecording();
        mixer.closed(this);
        notifyAll();
    }

    @Override public synchronized boolean isOpen() { return open; }

    // —— 时钟 ——
    @Override
    public synchronized void start() {
        if (!open || started) return;
        started = true;
        startNanos = System.nanoTime();
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        if (!started) return;
        playedBase = played();
        started = false;
        notifyAll();
    }

    // 丢掉已写未播的数据（录音里不删）
    @Override
    public synchronized void flush() {
        if (!open) return;
        written = played();
        flushGen++;
        notifyAll();
    }

    @Override
    public synchronized void drain() {
        try {
            long left;
            while (open && (left = written - played()) > 0) wait(waitMs(left));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // —— 写入：全收下，再等到超前不到一个缓冲为止；关闭或 flush 时立即返回 ——
    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (len % frameSize() != 0) throw new IllegalArgumentException("长度不是整帧: " + len);
        if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException("越界: " + off + "+" + len);
        if (!open || len == 0) return 0;
        played();                    // 先让欠载的时钟对齐
        written += len / frameSize();
        record(b, off, len);
        int gen = flushGen;
        long limit = bufferSize / frameSize();
        try {
            long over;
            while (open && gen == flushGen && (over = written - played() - limit) > 0) wait(waitMs(over));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Java Sound documents that write stops blocking once the line is stopped, closed or
        // flushed, and then returns only the bytes written so far. Here all of len is counted as
        // written up front and is returned even after a close or flush. A stop only wakes the
        // loop, which then waits again with no timeout while the line is open and more than one
        // buffer ahead.
        return len;
    }

    // —— 状态 ——
    @Override public synchronized int available() {
        return open ? (int) Math.max(0, bufferSize - (written - played()) * frameSize()) : 0;
    }
    @Override public synchronized int getBufferSize() { return bufferSize; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public synchronized boolean isRunning() { return open && started; }
    @Override public synchronized boolean isActive() { return open && started && written > played(); }
    @Override public synchronized long getLongFramePosition() { return played(); }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public synchronized long getMicrosecondPosition() { return (long) (played() * 1e6 / rate()); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return StandinMixer.SOURCE_INFO; }

    // —— 其余从简 ——
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("无控件: " + type); }
    @Override public void addLineListener(LineListener l) {}
    @Override public void removeLineListener(LineListener l) {}

    // —— 录音：先写 44 字节头，关闭时补上长度 ——
    private void startRecording() {
        String dir = System.getProperty(RECORD_DIR);
        if (dir == null || dir.isBlank()) return;
        try {
            File d = new File(dir);
            d.mkdirs();
            File f = new File(d, String.format("line-%03d-%d.wav", COUNTER.incrementAndGet(), System.currentTimeMillis()));
            wav = new RandomAccessFile(f, "rw");
            wav.setLength(0);
            wav.write(header(0));
            wavBytes = 0;
        } catch (IOException e) {
            System.err.println("[standin.sound] 无法录音: " + e);
            wav = null;
        }
    }

    private void record(byte[] b, int off, int len) {
        if (wav == null) return;
        try {
            wav.write(b, off, len);
            wavBytes += len;
        } catch (IOException e) {
            System.err.println("[standin.sound] 录音写入失败: " + e);
            finishRecording();
        }
    }

    private void finishRecording() {
        if (wav == null) return;
        try (RandomAccessFile f = wav) {
            f.seek(0);
            f.write(header(wavBytes));
        } catch (IOException e) {
            System.err.println("[standin.sound] 录音收尾失败: " + e);
        }
        wav = null;
    }

    private byte[] header(long dataBytes) {
        int ch = format.getChannels(), sr = (int) format.getSampleRate(), data = (int) Math.min(dataBytes, 0xFFFFFFFFL - 36);
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch).putInt(sr)
         .putInt(sr * ch * 2).putShort((short) (ch * 2)).putShort((short) 16)
         .put("data".getBytes()).putInt(data);
        return h.array();
    }
}
