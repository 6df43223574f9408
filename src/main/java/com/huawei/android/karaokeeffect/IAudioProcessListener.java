/*
 * Callbacks through which the floating panel reports each user change to effect settings.
 */
package com.huawei.android.karaokeeffect;

public interface IAudioProcessListener {
    void onEffectModeChange(int effectMode);

    void onVocalVolumeChange(int volume);

    void onEqualizerModeChange(int equalizerMode);

    void onShakeModeChange(boolean is);
}
