/*
 * Plays a randomly chosen cheer or clap sound when the accelerometer reports a sharp shake. start
 * registers this object as a sensor listener and stop unregisters it, but readings only count
 * while setShakeMode has been given true. onSensorChanged compares each reading with the previous
 * one. A large jump plays a sound through the inner SoundRing and blocks further hits until a
 * delayed handler message clears the block two seconds later. onDestory releases the sound pool.
 */
package com.huawei.android.karaokeeffect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Random;

public class CheerShake implements SensorEventListener {

  private SensorManager mSensorManager = null;
  private Sensor mAccelerometer = null;
  private SoundRing mSoundRing = null;
  private Context mContext = null;

  /**
   * While true, the next reading only seeds pre_X, pre_Y and pre_Z and is not compared against
   * them.
   */
  private boolean mIsFirstShake = true;
  private boolean mIsReg = false;
  private int pre_X = 0;
  private int pre_Y = 0;
  private int pre_Z = 0;
  private boolean mCanShake = false;
  private boolean mIsShakeBlocked = false;

  /**
   * Built without a Looper argument, so it runs on the looper of the thread that creates this
   * object; message 1 ends the two-second block.
   */
  private Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
          switch (msg.what) {
            case 1: 
              mIsShakeBlocked = false;
              break;
          }
      }
  };

  public CheerShake(Context context) {
      mContext = context;
      mSensorManager = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
      if (mSensorManager != null) {
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      } else {
        Log.e("CheerShake", "CheerShake initial failed!");
      }
      mSoundRing = new SoundRing();
  }

  public void setShakeMode(boolean shakemode) {
      mCanShake = shakemode;
  }

  public void start() {
      if ((mSensorManager != null) && (mAccelerometer != null) && (!mIsReg)) {
        // mIsReg keeps the listener from being registered twice.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mIsReg = true;
        mIsFirstShake = true;
      } else {
        Log.e("CheerShake", "register AccelerSensor failed!");
      }
  }

  public void stop() {
      if ((mSensorManager != null) && (mIsReg)) {
        try {
          mSensorManager.unregisterListener(this, mAccelerometer);
          mIsReg = false;
        }catch (Exception e) {
        }
      }
      // Clearing the block lets detection work at the next start even if the timed message has not
      // arrived yet.
      mIsShakeBlocked = false;
  }

  public void onDestory() {
      if (mSoundRing != null)
        mSoundRing.release();
  }

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {
}

@Override
public void onSensorChanged(SensorEvent se) {
      // Resetting the first-shake flag while disabled or blocked keeps a stale previous reading
      // from counting as a jump once readings resume.
      if ((!mCanShake) || (mIsShakeBlocked)) {
          mIsFirstShake = true;
          return;
	  }
      // 取得各个方向上的加速度值 X,Y,Z
      int x = (int)se.values[0];
      int y = (int)se.values[1];
      int z = (int)se.values[2];
      if (mIsFirstShake) {
        mIsFirstShake = false;
      } else {
        // 变化量 = 当前方向上的加速度值 - 上一次方向上的加速度值
        int diff_x = Math.abs(x - pre_X);
        int diff_y = Math.abs(y - pre_Y);
        int diff_z = Math.abs(z - pre_Z);
        // Example: x going from 2 to 19 gives diff_x 17, above 15, so a sound plays; z needs a
        // change above 20.
        if ((diff_x > 15) || (diff_y > 15) || (diff_z > 20)) {
            // 当前方向加速度变化超过阈值，表示有摇晃，播放音效。
            mSoundRing.ring();
            mIsShakeBlocked = true;
            this.mHandler.sendEmptyMessageDelayed(1, 2000L);
        }
      }
      // 将当前方向上的加速度值赋给 pre_X,pre_Y,pre_Z 表示对上一次方向的记录。
      this.pre_X = x;
      pre_Y = y;
      pre_Z = z;
}

private class SoundRing implements SoundPool.OnLoadCompleteListener{
    private SoundPool mSoundPool = null;
    private boolean mLoaded = false;
    /**
     * Zero marks a slot with no loaded sample; ring and release only use IDs above zero.
     */
    private int[] mSoundIDs = { 0, 0, 0, 0 };
    private int[] mSoundResources = { R.raw.cheer1, R.raw.cheer2, R.raw.clap1, R.raw.clap2 };
    private final Object mSoundPoolLock = new Object();

    public SoundRing() {
        // Up to 4 streams can play at once.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        if (mSoundPool != null) {
          mSoundPool.setOnLoadCompleteListener(this);
        }
        init();
    }

    private void init() {
        this.mLoaded = false;
        if (this.mSoundPool == null) {
          return;
        }
        synchronized (this.mSoundPoolLock) {
          for (int i = 0; i < this.mSoundResources.length; i++) {
            if (this.mSoundResources[i] > 0) {
              this.mSoundIDs[i] = this.mSoundPool.load(mContext, this.mSoundResources[i], 0);
            } else {
              Log.e("CheerShake", "load: error sound id = " + i);
            }
          }
        }
    }
    public void release() {
        if (this.mSoundPool == null) {
          return;
        }
        synchronized (this.mSoundPoolLock) {
          for (int i = 0; i < this.mSoundResources.length; i++) {
            if (this.mSoundIDs[i] > 0) {
              this.mSoundPool.unload(this.mSoundIDs[i]);
            }
          }
          this.mSoundPool.release();
          // Nulling the pool makes a later ring return early instead of touching a released pool.
          this.mSoundPool = null;
        }
    }

    public void ring() {
        int rawID;
        Log.i("CheerShake", "mLoaded = " + mLoaded);
        if (!this.mLoaded) {
          Log.i("CheerShake", "sound resource not loaded");
          return;
        }
        rawID = rand();
        if ((rawID < 0) || (rawID >= 4)) {
          Log.e("CheerShake", "rand num not the scope of RING_NUM");
          return;
        }
        if (this.mSoundPool == null)
          return;
        if (this.mSoundIDs[rawID] > 0) {
          this.mSoundPool.play(this.mSoundIDs[rawID], 1.0F, 1.0F, 0, 0, 1.0F);
        } else {
          Log.e("CheerShake", "play: error sound id = " + rawID);
        }
    }

    private int rand() {
        Random rnd = new Random();
        // nextInt() % 4 lies in -3..3, so its absolute value is always 0..3, a valid index into
        // mSoundIDs.
        return Math.abs(rnd.nextInt() % 4);
    }

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // ring stays silent until the sample loaded into the last slot reports completion,
        // whatever its status value.
        if (sampleId == mSoundIDs[3]) {
            mLoaded = true;
          }
    }
  }
}
