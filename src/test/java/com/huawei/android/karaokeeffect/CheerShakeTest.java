/*
 * Feeds accelerometer samples through Robolectric's sensor shadow while recording is active, and
 * counts cheer and clap playbacks on the service's sound pool. The pool is reached by reflection
 * through three private fields. The test expects that jolts play nothing until the panel's shake
 * box is ticked, that a swing of x from 0 to 16 counts while 0 to 15 does not, and that after one
 * cheer the next jolt is ignored until two seconds of main-looper time pass.
 */
package com.huawei.android.karaokeeffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CheerShakeTest extends EffectTestBase {

    private static final int[] SOUNDS = {R.raw.cheer1, R.raw.cheer2, R.raw.clap1, R.raw.clap2};

    private SensorManager mSensors;
    private Sensor mAccelerometer;

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Only x varies between samples; y stays 0 and z stays 9, so the jolt is measured along x
     * alone.
     */
    private void sample(float x) {
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer).setValues(new float[] {x, 0, 9}).build());
    }

    /**
     * A jolt is a pair of samples, 0 then 16, so each call gives the listener a fresh swing of 16
     * along x.
     */
    private void jolt() {
        sample(0);
        sample(16);
    }

    private static int plays(SoundPool pool) {
        int plays = 0;
        for (int sound : SOUNDS) {
            plays += shadowOf(pool).getResourcePlaybacks(sound).size();
        }
        return plays;
    }

    @Test
    public void joltPlaysACheerThenWaitsTwoSeconds() throws Exception {
        mSensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(mSensors).addSensor(mAccelerometer);
        record("AudioRecord", 3);
        // The sound pool is nested three private fields deep: the service's cheer-shake object,
        // then its sound ring, then the pool.
        SoundPool pool = (SoundPool) field(field(field(mService.get(), "mCheerShake"), "mSoundRing"), "mSoundPool");
        for (int sound : SOUNDS) {
            // Each of the four sounds is marked as loaded so that a later play call on it is
            // recorded by the shadow.
            shadowOf(pool).notifyResourceLoaded(sound, true);
        }

        jolt();
        assertEquals(0, plays(pool));

        // Ticking the shake box on the first panel turns detection on; the jolt before this is
        // expected to play nothing.
        panels().get(0).findViewById(R.id.shake_check).performClick();
        sample(0);
        sample(15);
        assertEquals(0, plays(pool));
        jolt();
        assertEquals(1, plays(pool));
        jolt();
        assertEquals(1, plays(pool));
        // Two seconds on the main looper end the wait started by the first cheer. The jolt just
        // before this fell inside that wait and played nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        jolt();
        assertEquals(2, plays(pool));
    }
}
