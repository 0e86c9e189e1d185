/*
 * Output device that multiplies each block of 16-bit samples by a volume clamped to 0..1 just
 * before JavaSound plays it. The volatile field lets another thread change the level while
 * playback is running.
 */
package celia.adwadg.ncm.audio;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.JavaSoundAudioDevice;

/**
 * 可实时调节音量的音频设备
 */
public class VolumeControlledAudioDevice extends JavaSoundAudioDevice {
    private volatile float volume = 1.0f;
    
    public void setVolume(float volume) {
        // Out-of-range input is clamped rather than rejected, so 1.5 becomes 1.0 and -0.2 becomes
        // 0.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }
    
    @Override
    protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
        // 每次写入时按当前音量缩放样本，音量变化立即生效
        float currentVolume = volume;
        for (int i = offs; i < offs + len; i++) {
            // Samples are scaled in place in the caller's buffer, so at 0.5 a sample of 20000
            // becomes 10000.
            samples[i] = (short) (samples[i] * currentVolume);
        }
        super.writeImpl(samples, offs, len);
    }
}
