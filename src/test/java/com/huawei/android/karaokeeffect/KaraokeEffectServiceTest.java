/*
 * Checks when KaraokeEffectService turns the effect on and off. Running means the algorithm's
 * Enable reads "true" with one panel shown; stopped means Enable "false", no panel and a saved
 * big-panel position. Recording states reach the service through record (3 start, 2 pause, 4
 * resume, 1 stop). Headset, call and activity changes arrive as broadcasts or shadow state
 * changes, so each test mixes the two paths and checks the result after each step.
 */
package com.huawei.android.karaokeeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioSystem;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaraokeEffectServiceTest extends EffectTestBase {

    /**
     * Passing null leaves out the package extra entirely, to test a recording broadcast that names
     * no package.
     */
    private Intent recordState(String packageName) {
        Intent intent = new Intent("android.media.AUDIO_RECORD_STATE_CHANGED_ACTION")
                .putExtra("sender", "AudioRecord").putExtra("state", 3);
        return packageName == null ? intent : intent.putExtra("packagename", packageName);
    }

    private void assertRunning() {
        assertEquals("true", param("Enable"));
        assertEquals(1, panels().size());
    }

    private void assertStopped() {
        assertEquals("false", param("Enable"));
        assertTrue(panels().isEmpty());
        // A big-panel X other than the default -1 shows the panel's place was stored when the
        // effect stopped.
        assertTrue(DataPortal.getInstance(mApp).getAppParams(APP).mFvBigParamX != -1);
    }

    private void activityState(ComponentName activity, String state) {
        broadcast(new Intent("android.ActivityState.CHANGE")
                .putExtra("currentProcess", activity.getPackageName())
                .putExtra("currentClass", activity.getClassName())
                .putExtra("activityState", state));
    }

    @Test
    public void recordStateIsForwardedForEnabledApps() {
        // Three recording broadcasts go out, but only two forwarded service intents are expected,
        // each carrying sender and state; the remaining broadcast is not forwarded.
        broadcast(recordState(APP));
        broadcast(recordState("com.example.other"));
        broadcast(recordState(null));

        Intent forwarded = shadowOf(mApp).getNextStartedService();
        assertEquals(KaraokeEffectService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("AudioRecord", forwarded.getStringExtra("sender"));
        assertEquals(3, forwarded.getIntExtra("state", 0));
        assertEquals(3, shadowOf(mApp).getNextStartedService().getIntExtra("state", 0));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void recordingStartsTheEffectWithTheAppsSettings() {
        DataPortal.AppParams params = DataPortal.getInstance(mApp).getAppParams(APP);
        // Stored volume 70, mode 4 and equalizer 2 are expected to reach the algorithm as "70",
        // "Concert" and "Bright" when recording starts.
        params.mVocalVolume = 70;
        params.mEffectMode = 4;
        params.mEqualizerMode = 2;
        DataPortal.getInstance(mApp).updateAppParams(params);

        record("AudioRecord", 3);

        assertRunning();
        assertEquals("70", param("VocalVolume"));
        assertEquals("Concert", param("ReverbPreset"));
        assertEquals("Bright", param("EQPreset"));
    }

    @Test
    public void pauseAndResumeToggleProcessing() {
        record("MediaRecorder", 3);
        record("MediaRecorder", 2);
        // Pause only sets Enable to "false"; a resume with state 4 brings back the full running
        // state.
        assertEquals("false", param("Enable"));
        record("MediaRecorder", 4);
        assertRunning();
    }

    @Test
    public void recordStopEndsTheEffectAndTheService() {
        record("AudioRecord", 3);
        record("AudioRecord", 1);
        assertStopped();
        // After state 1 the service stops itself, unlike the activity case below, where the effect
        // stops but the service stays.
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void unpluggedHeadsetOrOtherOutputStopsTheEffect() {
        record("AudioRecord", 3);
        // Unplugging stops the effect. After replugging, a start with the speaker as the reported
        // device stays stopped, while wired headphones count like a headset.
        plugHeadset(0);
        assertStopped();

        plugHeadset(1);
        ShadowWiredAudioSystem.sDevices = AudioSystem.DEVICE_OUT_SPEAKER;
        record("AudioRecord", 3);
        assertStopped();
        ShadowWiredAudioSystem.sDevices = AudioSystem.DEVICE_OUT_WIRED_HEADPHONE;
        record("AudioRecord", 3);
        assertRunning();
    }

    @Test
    public void callStopsTheEffectOnSingleSim() {
        record("AudioRecord", 3);
        // With one SIM, a call state change on TelephonyManager is enough to stop the effect.
        shadowOf(TelephonyManager.getDefault()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertStopped();
    }

    @Test
    public void callStopsTheEffectOnMultiSim() {
        // With two SIMs, the same call state change alone is expected to leave the effect running.
        // Only the phone-state broadcast with a ringing state stops it.
        shadowOf(TelephonyManager.getDefault()).setPhoneCount(2);
        record("AudioRecord", 3);
        shadowOf(TelephonyManager.getDefault()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertRunning();

        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertStopped();
    }

    @Test
    public void appNotEnabledOrNoTaskNeverStartsTheEffect() {
        // A disabled app, or no task reported at all, leaves Enable at the blank "" from setUp, so
        // the service never wrote it, and no panel is added.
        DataPortal.getInstance(mApp).switchAppState(APP, false);
        record("AudioRecord", 3);
        assertEquals("", param("Enable"));
        assertTrue(panels().isEmpty());

        DataPortal.getInstance(mApp).switchAppState(APP, true);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        record("AudioRecord", 3);
        assertEquals("", param("Enable"));
        assertTrue(panels().isEmpty());
    }

    @Test
    public void reverbActivityPauseAndResumeFollowTheEffect() {
        record("AudioRecord", 3);
        // Pause and resume of the top activity stop and restart the effect. A resume in another
        // package stops it too, but the service does not stop itself.
        activityState(SING, "pause");
        assertStopped();
        activityState(SING, "resume");
        assertRunning();

        activityState(new ComponentName("com.example.other", "com.example.other.Main"), "resume");
        assertStopped();
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void reverbActivityResumeFollowsRecordingAndHeadset() {
        // A resume restores only what the other state allows. While recording is paused it shows
        // the panel with Enable "false", and with the headset unplugged it stays fully stopped.
        record("MediaRecorder", 3);
        activityState(SING, "pause");
        record("MediaRecorder", 2);
        activityState(SING, "resume");
        assertEquals("false", param("Enable"));
        assertEquals(1, panels().size());
        record("MediaRecorder", 4);
        assertRunning();

        activityState(SING, "pause");
        plugHeadset(0);
        activityState(SING, "resume");
        assertStopped();
    }
}
