/*
 * Runs an audio reverb effect for singing while another app records, driven by intents whose
 * "sender" and "state" extras report recorder state changes. Headset plug broadcasts, call state
 * events and each start command all funnel into handleReverberationOnEvent. That method combines
 * the shared fields mHeadsetState, mRecordState and the foreground app to start, pause, resume or
 * stop the effect. mReverbState tracks the effect itself, and mReverbActivity with
 * mIsOnActivityPause lets a pause and resume of the reverb activity restart it. The service is
 * started, never bound, and stops itself once a stopped recording has been handled.
 */
package com.huawei.android.karaokeeffect;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class KaraokeEffectService extends Service
{
    private static final String TAG = "KaraokeEffectService";

    /**
     * Internal recording states set by processRecordState; only STARTED starts the effect, while
     * PAUSED and RESUMED only pause or resume one already running.
     */
    private static final int RECORD_STATE_STOPPED = 1;
    private static final int RECORD_STATE_PAUSED = 2;
    private static final int RECORD_STATE_STARTED = 3;
    private static final int RECORD_STATE_RESUMED = 4;

    /**
     * Effect lifecycle: IDLE allows a start, RUNNING and PAUSED allow a stop, and pause and resume
     * move between RUNNING and PAUSED.
     */
    private static final int REVERB_STATE_IDLE = 1;
    private static final int REVERB_STATE_PAUSED = 2;
    private static final int REVERB_STATE_RUNNING = 3;

    /**
     * Compared with the "state" extra of the headset plug broadcast; any other value, including a
     * missing extra read as 0, counts as unplugged.
     */
    private static final int HEADSET_WIRED_PLUG_IN = 1;

    /**
     * Broadcast and extras carrying activity pause and resume events; the receiver for them is
     * registered only while an effect is tied to an activity.
     */
    private static final String ACTION_ACTIVITY_STATE = "android.ActivityState.CHANGE";
    private static final String EXTRA_PROCESS_NAME = "currentProcess";
    private static final String EXTRA_ACTIVITY_STATE = "activityState";
    private static final String EXTRA_ACTIVITY_NAME = "currentClass";
    private static final String STATE_ACTIVITY_PAUSED = "pause";
    private static final String STATE_ACTIVITY_RESUMED = "resume";

    private DataPortal mDataPortal = null;
    private AudioProcessPortal mAudioProcessPortal = null;
    private FloatingView mFloatingView = null;

    /**
     * Starts at -1, which never matches HEADSET_WIRED_PLUG_IN, so no effect starts until a headset
     * broadcast has been seen.
     */
    private int mHeadsetState = -1;
    private int mRecordState = RECORD_STATE_STOPPED;
    private int mReverbState = REVERB_STATE_IDLE;
    private AudioTrackThread mAudioTrackThread = null;

    private ComponentName mReverbActivity = null;
    /**
     * Set while the reverb activity is paused; the effect is stopped then, but the activity and
     * its state receiver are kept so a resume can restart it.
     */
    private boolean mIsOnActivityPause = false;
    private CheerShake mCheerShake = null;

    private MSimTelephonyManager mTelephonyManager = null;

    /**
     * Used only on multi-SIM devices; events whose state extra is missing or empty are ignored.
     */
    private BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent || null == intent.getAction()) {
                return;
            }

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (null != state && !state.isEmpty()) {
                Log.i(TAG, "mPhoneReceiver->onReceive : state = " + state);
                handleReverberationOnEvent();
            }
        }
    };

    /**
     * Used on single-SIM devices; the passed state is ignored because handleReverberationOnEvent
     * rereads the call state itself.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            handleReverberationOnEvent();
        }
    };

    /**
     * Stores the new plug state before re-evaluating, so handleReverberationOnEvent sees the
     * current headset.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action received, action:" + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                mHeadsetState = intent.getIntExtra("state", 0);
                String name = intent.getStringExtra("name");
                int mic = intent.getIntExtra("microphone", 0);

                Log.i(TAG, "headset plug action, state=" + mHeadsetState + " name=" + name + " mic=" + mic);

                handleReverberationOnEvent();
            }
        }
    };

    private final BroadcastReceiver mActivityStateReceiver = new BroadcastReceiver() {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "action received, action:" + action);
                if (action.equals(ACTION_ACTIVITY_STATE)) {
                    String currentProcess = intent.getStringExtra(EXTRA_PROCESS_NAME);
                    String activityState = intent.getStringExtra(EXTRA_ACTIVITY_STATE);
                    String currentComponent = intent.getStringExtra(EXTRA_ACTIVITY_NAME);
                    Log.i(TAG, "activity state changed, process=" + currentProcess + " class=" + currentComponent + " state=" + activityState);

                    // Both the process and the state are required; the component name is passed on
                    // as it came.
                    if (currentProcess != null && activityState != null) {
                        onActivityStateChanged(currentProcess, currentComponent, activityState);
                    }
                }
            }
    };

    /**
     * Applies changes made in the floating control view straight to the running audio process or
     * to the shake detector.
     */
    private IAudioProcessListener mAudioProcessListener = new IAudioProcessListener() {
        public void onEffectModeChange(int mode) {
            mAudioProcessPortal.setAudioEffectMode(mode);
        }

        public void onVocalVolumeChange(int level) {
            mAudioProcessPortal.setVocalVolume(level);
        }

        public void onEqualizerModeChange(int mode) {
            mAudioProcessPortal.setEqualzierMode(mode);
        }

        public void onShakeModeChange(boolean shakeState) {
            setShakeMode(shakeState);
        }
    };

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "KaraokeEffectService onCreate");

        mDataPortal = DataPortal.getInstance(getApplicationContext());

        mAudioProcessPortal = new AudioProcessPortal(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registering for the sticky headset broadcast returns its last value, so the plug state
        // is known before any change arrives.
        Intent intent = registerReceiver(mIntentReceiver, intentFilter);
        if (null != intent) {
            mHeadsetState = intent.getIntExtra("state", 0);
            Log.v(TAG, "mHeadsetState is:" + mHeadsetState);
        }

        mTelephonyManager = MSimTelephonyManager.getDefault();
        if (null != mTelephonyManager) {
            // The call events come from a broadcast receiver on multi-SIM devices and from a
            // listener otherwise; onDestroy undoes whichever was chosen.
            if (mTelephonyManager.isMultiSimEnabled()) {
                registerPhoneListener();
            } else {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // Created once per service; its view is shown and removed by the start and stop of the
        // effect.
        mFloatingView = new FloatingView(getApplicationContext(), mAudioProcessListener);
    }

    private void registerPhoneListener() {
        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mPhoneReceiver, phoneFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStartCommand");

        if (intent == null) {
            Log.w(TAG, "intent is null");
        } else {
            // Each start command overwrites mRecordState; an unknown sender or state maps to
            // STOPPED.
            String recorder = intent.getStringExtra("sender");
            int state = intent.getIntExtra("state", 0);
            Log.i(TAG, "audio record state changed, recorder=" + recorder + " state=" + state);
            mRecordState = processRecordState(recorder, state);

            ComponentName topActivity = getTopRunningActivity();
            String topRunningPackage = (null != topActivity) ? topActivity.getPackageName() : null;
            Log.i(TAG, "onStartCommand topRunningPackage=" + topRunningPackage);

            // The shake detector is created at most once, on the first start while an enabled app
            // is in front, and reused for later starts.
            if (RECORD_STATE_STARTED == mRecordState && null == mCheerShake) {
                if (isRunningInReverbEnabledApp(topRunningPackage)) {
                    mCheerShake = new CheerShake(getApplicationContext());
                    Log.i(TAG, "onStartCommand mCheerShake" + mCheerShake);
                }
            }

            // Runs before the stop check below, so a STOPPED state first tears the effect down
            // through stopReverberation.
            handleReverberationOnEvent();

            if (mRecordState == RECORD_STATE_STOPPED) {
                stopSelf();
                Log.i(TAG, "service stopped due to record stop");
            }
        }
        // A killed service is not restarted; a new recorder event must start it again.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // Undoes the registrations of onCreate in the same multi-SIM or single-SIM branch;
        // mPhoneReceiver is cleared so it is unregistered only once.
        unregisterReceiver(mIntentReceiver);
        if (null != mTelephonyManager) {
            if (mTelephonyManager.isMultiSimEnabled()) {
                if (null != mPhoneReceiver) {
                    unregisterReceiver(mPhoneReceiver);
                    mPhoneReceiver = null;
                }
            } else {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            mTelephonyManager = null;
        }

        mAudioProcessPortal.close();

        // mReverbActivity is set exactly while the activity state receiver is registered.
        if (null != mReverbActivity) {
            unregisterActivityStateListener();
        }

        if (null != mCheerShake) {
            mCheerShake.onDestory();
        }

        mFloatingView = null;
    }

    private void registerActivityStateListener() {
        Log.d(TAG, "registerActivityStateListener");
        IntentFilter intentFilter = new IntentFilter(ACTION_ACTIVITY_STATE);
        registerReceiver(mActivityStateReceiver, intentFilter);
    }

    private void unregisterActivityStateListener() {
        Log.d(TAG, "unregisterActivityStateListener");
        unregisterReceiver(mActivityStateReceiver);
    }


    /**
     * Maps a recorder class name and its state code to an internal record state. For example,
     * "AudioRecord" with RECORDSTATE_RECORDING gives STARTED, and "MediaRecorder" with 2 gives
     * PAUSED. A null or other sender, or a code not listed, gives STOPPED.
     */
    private int processRecordState(String recorder, int recordState) {

        int state = RECORD_STATE_STOPPED;

        if (recorder != null) {
            if (recorder.equals(AudioRecord.class.getSimpleName())) {
                if (recordState == AudioRecord.RECORDSTATE_RECORDING) {
                    state = RECORD_STATE_STARTED;
                } else if (recordState == AudioRecord.RECORDSTATE_STOPPED) {
                    state = RECORD_STATE_STOPPED;
                }
            } else if (recorder.equals(MediaRecorder.class.getSimpleName())) {
                // These codes match the internal constants one to one: 3 started, 1 stopped, 2
                // paused, 4 resumed.
                if (recordState == 3) {
                    state = RECORD_STATE_STARTED;
                } else if (recordState == 1) {
                    state = RECORD_STATE_STOPPED;
                } else if (recordState == 2) {
                    state = RECORD_STATE_PAUSED;
                } else if (recordState == 4) {
                    state = RECORD_STATE_RESUMED;
                }

            }
        }

        return state;
    }

    //true: no call
    @SuppressWarnings("deprecation")
    private boolean isCallStateIdle() {
        // With no telephony manager the call state counts as idle.
        boolean callIdle = true;

        if (null != mTelephonyManager) {
            if (mTelephonyManager.isMultiSimEnabled()) {
                // Any SIM slot not idle makes the result false, and the loop stops at the first
                // such slot.
                for (int i = 0; i < mTelephonyManager.getPhoneCount(); i++) {
                    if (MSimTelephonyManager.getDefault().getCallState(i) != TelephonyManager.CALL_STATE_IDLE) {
                        callIdle = false;
                        break;
                    }
                }
            } else {
                if (TelephonyManager.getDefault().getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    callIdle = false;
                }
            }
        }
        return callIdle;
    }

    /**
     * Each path that neither starts, pauses nor resumes falls through to stopReverberation. This
     * covers an active call, an unplugged headset, a stopped recording, a foreground app not
     * enabled, and output not routed to a wired device.
     */
    private void handleReverberationOnEvent() {

        if (isCallStateIdle()
                && mHeadsetState == HEADSET_WIRED_PLUG_IN) {
            if (mRecordState == RECORD_STATE_STARTED) {
                ComponentName topActivity = getTopRunningActivity();
                String topRunningPackage;
                if (null != topActivity) {
                    topRunningPackage = topActivity.getPackageName();
                } else {
                    // With no top activity, a fixed non-null string is checked instead of a
                    // package name.
                    topRunningPackage = "#**#$?";
                }
                Log.i(TAG, "topRunningPackage=" + topRunningPackage);
                if (isRunningInReverbEnabledApp(topRunningPackage)) {
                    // Only here is topActivity passed on, and it is non-null whenever this branch
                    // is reached from a found activity.
                    if (isAudioOutputOnWiredAccessory()) {
                        startReverberationInActivity(topActivity);
                        return;
                    } else {
                        Log.i(TAG, "Audio output not on wired accessory");
                    }
                } else {
                    Log.i(TAG, "package is not enabled for reverb effect");
                }
            } else if (mRecordState == RECORD_STATE_PAUSED) {
                pauseReverberation();
                return;
            } else if (mRecordState == RECORD_STATE_RESUMED) {
                resumeReverberation();
                return;
            }
        }

        stopReverberation();
    }

    private boolean isAudioOutputOnWiredAccessory() {
        int devices = AudioSystem.getDevicesForStream(AudioManager.STREAM_MUSIC);
        Log.i(TAG, "audio output device is:" + devices);
        // Compares the whole device mask for equality, so the result is true only when music plays
        // on exactly one of these two wired devices.
        return devices == AudioSystem.DEVICE_OUT_WIRED_HEADPHONE || devices == AudioSystem.DEVICE_OUT_WIRED_HEADSET;
    }

    /**
     * Looks up the current list of enabled apps from DataPortal on every call, so changes made in
     * the settings screen take effect at the next event.
     */
    private boolean isRunningInReverbEnabledApp(String packageName) {
        List<DataPortal.AppInfo> appList = mDataPortal.getEnabledAppList();
        return DataPortal.isAppInList(packageName, appList);
    }

    private ComponentName getTopRunningActivity() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // Asks for at most one task, the one in front; an empty list yields null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        return !runningTaskInfos.isEmpty() ? runningTaskInfos.get(0).topActivity : null;
    }

    /**
     * Starts only from IDLE, so repeated STARTED events while the effect runs or is paused do
     * nothing.
     */
    private void startReverberationInActivity(ComponentName activity) {
        Log.i(TAG, "startReverberationInActivity, activity=" + activity);

        if (mReverbState == REVERB_STATE_IDLE) {
            DataPortal.AppParams appParams = mDataPortal.getAppParams(activity.getPackageName());
            // The audio process is started before the per-app vocal volume, effect mode and
            // equalizer mode are applied to it.
            mAudioProcessPortal.startAudioProcess();
            mAudioProcessPortal.setVocalVolume(appParams.mVocalVolume);
            mAudioProcessPortal.setAudioEffectMode(appParams.mEffectMode);
            mAudioProcessPortal.setEqualzierMode(appParams.mEqualizerMode);

            // Shake mode comes from the per-app setting, where 1 means enabled.
            if (mCheerShake != null) {
                mCheerShake.start();
                boolean shakeEnabled = appParams.mShakeCheck == 1;
                setShakeMode(shakeEnabled);
            } else {
                Log.e(TAG, "Cheer shake init failed");
            }

            if (mFloatingView != null) {
                mFloatingView.create(appParams);
            }

            // After a pause of the reverb activity the state receiver is still registered, so it
            // is registered again only when no pause is pending.
            if (!mIsOnActivityPause) {
                registerActivityStateListener();
            }

            // These fields are set after the receiver step above, which reads mIsOnActivityPause
            // before it is cleared here.
            mReverbState = REVERB_STATE_RUNNING;
            mReverbActivity = activity;
            mIsOnActivityPause = false;

            // Any earlier track thread is destroyed first, so at most one runs.
            startAudioTrackThread();
        }
    }

    /**
     * Does nothing when no shake detector was created.
     */
    public void setShakeMode(boolean mode) {
        Log.i(TAG, "mode=" + mode);
        if (mCheerShake != null) {
            mCheerShake.setShakeMode(mode);
        }
    }

    private void stopReverberation() {
        Log.i(TAG, "stopReverberation, current reverb activity=" + mReverbActivity);
        try {
            // Acts only on an effect that is running or paused; an IDLE effect is left as it is.
            if (mReverbState == REVERB_STATE_RUNNING || mReverbState == REVERB_STATE_PAUSED) {
                mAudioProcessPortal.stopAudioProcess();
                if (mFloatingView != null) {
                    mFloatingView.destroy();
                }
                // During a pause of the reverb activity the receiver and mReverbActivity are kept,
                // so the later resume event can still be matched and the effect restarted.
                if (!mIsOnActivityPause) {
                    unregisterActivityStateListener();
                    mReverbActivity = null;
                }
                mReverbState = REVERB_STATE_IDLE;

                stopAudioTrackThread();

                if (mCheerShake != null) {
                    mCheerShake.stop();
                }
            }
        } catch (Exception e) {
            // An exception from any step is printed, and the steps after it in this block do not
            // run.
            e.printStackTrace();
        }
    }

    /**
     * Only the audio process stops; the floating view, track thread and shake detector keep
     * running.
     */
    private void pauseReverberation() {
        if (mReverbState == REVERB_STATE_RUNNING) {
            mAudioProcessPortal.stopAudioProcess();
            mReverbState = REVERB_STATE_PAUSED;
        }
    }

    /**
     * Restarts only the audio process, with the modes set when the effect was started.
     */
    private void resumeReverberation() {
        if (mReverbState == REVERB_STATE_PAUSED) {
            mAudioProcessPortal.startAudioProcess();
            mReverbState = REVERB_STATE_RUNNING;
        }
    }

    /**
     * A pause of the reverb activity stops the effect but remembers the activity, and its resume
     * restarts it (paused again if the recording is paused) when the headset, call and recording
     * still allow it; otherwise the remembered activity is released. A resume of any other
     * activity, outside such a pause, means the reverb activity left without a pause event, so
     * the effect stops fully.
     */
    private void onActivityStateChanged(String currentProcess, String currentComponent, String activityState) {
        // Only the activity recorded at the start of the effect is matched, by class name.
        if (currentComponent.equals(mReverbActivity.getClassName())) {
            if (activityState.equals(STATE_ACTIVITY_PAUSED)) {
                mIsOnActivityPause = true;
                stopReverberation();
            } else if (activityState.equals(STATE_ACTIVITY_RESUMED)) {
                // The resume restarts the effect only while the headset is plugged in, no call is
                // active and recording is not stopped. The effect starts from IDLE, since the
                // pause had stopped it.
                if (isCallStateIdle() && mHeadsetState == HEADSET_WIRED_PLUG_IN && mRecordState != RECORD_STATE_STOPPED) {
                    startReverberationInActivity(mReverbActivity);
                    if (mRecordState == RECORD_STATE_PAUSED) {
                        pauseReverberation();
                    }
                } else {
                    // When the restart is not allowed, the activity is released here because
                    // stopReverberation kept it during the pause.
                    unregisterActivityStateListener();
                    mReverbActivity = null;
                }
                mIsOnActivityPause = false;
            }
        } else {
            // Pause events of other activities are ignored.
            if (activityState.equals(STATE_ACTIVITY_RESUMED)) {
                if (!mIsOnActivityPause) {
                    Log.w(TAG, "Reverb activity was not exited correctly, stop reverberation.");
                    stopReverberation();
                }
            }
        }
    }

    /**
     * Destroys and replaces any existing track thread; exceptions are printed and not passed on.
     */
    private void startAudioTrackThread() {
        Log.d(TAG, "startAudioTrack");

        try {
            if (mAudioTrackThread != null) {
                mAudioTrackThread.destory();
                mAudioTrackThread = null;
            }
            mAudioTrackThread = new AudioTrackThread();
            mAudioTrackThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field after destroying the thread, so a second stop does nothing.
     */
    private void stopAudioTrackThread() {
        Log.d(TAG, "stopAudioTrack");

        try {
            if (mAudioTrackThread != null) {
                mAudioTrackThread.destory();
                mAudioTrackThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
