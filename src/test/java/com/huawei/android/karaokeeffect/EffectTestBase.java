/*
 * Gives the service and panel tests a fixed starting state and helpers to drive
 * KaraokeEffectService without a real recorder. setUp clears the DataPortal singleton and installs
 * and enables the recorder app. It also blanks the four algorithm parameters, sets one SIM with no
 * call, reports a wired headset and puts an activity of the recorder on top. record delivers start
 * commands straight to one service instance, while plugHeadset and broadcast send intents and idle
 * the main looper so receivers run before the next assertion. param and panels read back what the
 * service produced.
 */
package com.huawei.android.karaokeeffect;

import static com.huawei.android.karaokeeffect.AppTestSupport.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioSystem;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.huawei.audioalgo.AudioAlgoClient;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A recording app enabled and on top, a wired headset plugged in, no call: the effect can start. */
@Config(shadows = ShadowWiredAudioSystem.class)
abstract class EffectTestBase {

    /**
     * Activity reported on top by default; the activity-state tests send pause and resume for it
     * by package and class name.
     */
    static final String APP = "com.example.recorder";
    static final ComponentName SING = new ComponentName(APP, APP + ".Sing");

    Application mApp;
    ServiceController<KaraokeEffectService> mService;

    @Before
    public void setUpEffect() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppTestSupport.resetDataPortal();
        AppTestSupport.install(APP, "Recorder", false, RECORD_AUDIO);
        DataPortal.getInstance(mApp).switchAppState(APP, true);
        // Each key is set to an empty value, so a test can tell a parameter the service never
        // wrote, read back as "", from one it set to "false".
        for (String key : new String[] {"Enable", "VocalVolume", "ReverbPreset", "EQPreset"}) {
            new AudioAlgoClient().setParameter("PLAY_KARAOKE_" + key + "=");
        }
        // the platform's default TelephonyManager outlives a test
        shadowOf(TelephonyManager.getDefault()).setPhoneCount(1);
        shadowOf(TelephonyManager.getDefault()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The shadow reports this output device to the service; tests switch it to the speaker or
        // wired headphones.
        ShadowWiredAudioSystem.sDevices = AudioSystem.DEVICE_OUT_WIRED_HEADSET;
        // The intent is sticky, so a receiver registered later, such as the service's on create,
        // still gets the plugged state.
        plugHeadset(1);
        setTopActivity(SING);
    }

    /** Recording stops; the service stops itself and the next record state starts a new one. */
    @After
    public void stopRecording() {
        // Tests also call this mid-test before recording again. Clearing the field lets the next
        // record build a new service and makes the After call do nothing unless that happened.
        if (mService != null) {
            record("AudioRecord", 1);
            mService.destroy();
            mService = null;
        }
    }

    void plugHeadset(int state) {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Idling runs the queued broadcast on the main looper before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setTopActivity(ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        // Exactly one task is reported, so this activity is the top of the only running task.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** What IntentReceiver forwards for a recorder state change; the first one creates the service. */
    void record(String sender, int state) {
        Intent intent = new Intent(mApp, KaraokeEffectService.class)
                .putExtra("sender", sender).putExtra("state", state);
        // Every command uses flags 0 and start id 1; after the first call, the same controller and
        // service instance receive them.
        if (mService == null) {
            mService = Robolectric.buildService(KaraokeEffectService.class, intent).create();
        }
        mService.withIntent(intent).startCommand(0, 1);
    }

    static String param(String key) {
        return new AudioAlgoClient().getParameter("PLAY_KARAOKE_" + key);
    }

    List<View> panels() {
        // The views come from the window manager shadow in the order they were added; tests treat
        // index 0 as the panel on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
