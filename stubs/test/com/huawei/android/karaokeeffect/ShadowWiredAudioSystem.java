/*
 * Robolectric shadow standing in for the phone's audio output routing: AudioSystem's
 * getDevicesForStream answers the device mask that a test sets.
 */
package com.huawei.android.karaokeeffect;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowWiredAudioSystem extends ShadowAudioSystem {

    static int sDevices;

    @Implementation
    protected static int getDevicesForStream(int stream) {
        return sDevices;
    }
}
