/*
 * An audio device that, for each written block of 16-bit samples, looks up the player's EQ gains
 * in EqualizerService and scales every sample by the product of the band gains whose magnitude is
 * over 0.1 dB and by a volume kept between 0 and 1. The modified buffer is then passed to the
 * parent writeImpl. Bands act as whole-sample gains with no frequency filtering.
 */
package celia.adwadg.ncm.audio;

import javazoom.jl.decoder.JavaLayerException;

import celia.adwadg.ncm.service.EqualizerService;

import net.minecraft.server.level.ServerPlayer;

public class EqualizerAudioDevice extends VolumeControlledAudioDevice {
    /**
     * Full volume by default; setVolume keeps the value in the range 0 to 1.
     */
    private float volume = 1.0f;
    private ServerPlayer player;
    
    public EqualizerAudioDevice(ServerPlayer player) {
        this.player = player;
    }
    
    public void setVolume(float volume) {
        // Out-of-range input is clamped, not rejected: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }
    
    public float getVolume() {
        return volume;
    }
    
    @Override
    protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
        // 获取该玩家的EQ设置
        float[] eqSettings = EqualizerService.getEQSettings(player);
        
        // 检查是否有任何EQ设置被启用
        boolean hasEQ = false;
        for (float gain : eqSettings) {
            if (Math.abs(gain) > 0.1f) { // 增益大于0.1dB被认为是启用的
                hasEQ = true;
                break;
            }
        }
        
        // 如果启用了EQ，打印调试信息
        if (hasEQ) {
            // The log line reads indexes 0 to 4, so it expects the settings array to hold at least
            // five bands.
            System.out.println("Applying EQ settings: BASS=" + eqSettings[0] + "dB, " +
                               "LOW_MID=" + eqSettings[1] + "dB, " +
                               "MID=" + eqSettings[2] + "dB, " +
                               "HIGH_MID=" + eqSettings[3] + "dB, " +
                               "TREBLE=" + eqSettings[4] + "dB");
        }
        
        // 应用音量调整和EQ效果
        for (int i = offs; i < offs + len; i++) {
            // The caller's array is changed in place; a full-scale input of -32768 becomes -1.0,
            // and after scaling by 32767 it is written back as -32767.
            float sample = samples[i] / 32768.0f; // 标准化到-1.0到1.0
            
            // 应用简单的EQ处理
            sample = applyEQ(sample, eqSettings);
            
            // 应用音量调整
            sample *= volume;
            
            // 转回短整型
            samples[i] = (short) (sample * 32767);
        }
        
        // The parent receives the already adjusted samples.
        super.writeImpl(samples, offs, len);
    }
    
    private float applyEQ(float sample, float[] eqSettings) {
        // 简化的实现：每个启用的频段增益都直接乘到整个样本上
        float processed = sample;
        
        for (int i = 0; i < eqSettings.length; i++) {
            float gainDB = eqSettings[i];
            if (Math.abs(gainDB) > 0.1f) {
                // dB转换为线性增益
                float linearGain = (float) Math.pow(10.0, gainDB / 20.0);
                processed *= linearGain;
            }
        }
        
        // 限制范围避免削波
        return Math.max(-1.0f, Math.min(1.0f, processed));
    }
}
