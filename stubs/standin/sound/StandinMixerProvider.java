// 替身：本机没有声卡，这个 MixerProvider 代替声卡驱动，向 Java Sound 登记一个假的混音器。
// 经 stubs/META-INF/services/javax.sound.sampled.spi.MixerProvider 注册。
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StandinMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { StandinMixer.INFO };
    }

    // info 为 null 表示要默认混音器，本机只有这一个
    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || StandinMixer.INFO.equals(info)) return StandinMixer.INSTANCE;
        throw new IllegalArgumentException("不是替身混音器: " + info);
    }
}
