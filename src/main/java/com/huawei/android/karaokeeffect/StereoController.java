/*
 * Drives an audio algorithm client entirely through reflection, so this class runs even when that
 * client class is absent. The constructor loads the class, creates one instance and looks up its
 * methods. bindService, unbindService and setParameter then invoke the matching method on that
 * instance, passing the stored context or the given string. Every failure is logged as a warning
 * and swallowed, so each call does nothing when the client could not be loaded.
 */
package com.huawei.android.karaokeeffect;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class StereoController {

    private static final String TAG = "karaokeeffect.StereoController";

    private Class<?> mAudioAlgoClientClass = null;

    private Method mUnbindServiceMethod = null;

    private Method mBindServiceMethod = null;

    private Object mAudioAlgoClientInstance = null;

    private Method mGetParameterMethod = null;

    private Method mSetParameterMethod = null;

    private Context mContext = null;

    public StereoController(Context context) {
        mContext = context;
        // The steps run in this order so the instance exists before any method is looked up. If an
        // early step throws, every later field stays null, so a non-null method field always comes
        // with a non-null instance.
        try {
            mAudioAlgoClientClass = Class.forName("com.huawei.audioalgo.AudioAlgoClient");
            Constructor<?> construct = mAudioAlgoClientClass.getConstructor();
            mAudioAlgoClientInstance = construct.newInstance();
            mBindServiceMethod = mAudioAlgoClientClass.getMethod("bindService", Context.class);
            mUnbindServiceMethod = mAudioAlgoClientClass.getMethod("unbindService", Context.class);
            mGetParameterMethod = mAudioAlgoClientClass.getMethod("getParameter", String.class);
            mSetParameterMethod = mAudioAlgoClientClass.getMethod("setParameter", String.class);
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }

    public void bindService() {
        try {
            if (mBindServiceMethod != null) {
                // The null check turns this into a no-op when the lookup failed. An exception
                // thrown inside the client arrives wrapped by invoke, is caught below, and skips
                // the success log.
                mBindServiceMethod.invoke(mAudioAlgoClientInstance, mContext);
                Log.i(TAG, "bind Stereo Service Success");
            }
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }

    public void unbindService() {
        try {
            if (mUnbindServiceMethod != null) {
                mUnbindServiceMethod.invoke(mAudioAlgoClientInstance, mContext);
                Log.i(TAG, "unbind Stereo Service Success");
            }
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }

    public void setParameter(String param) {
        try {
            if (mSetParameterMethod != null) {
                // The string goes to the client as is; nothing here checks its format.
                mSetParameterMethod.invoke(mAudioAlgoClientInstance, param);
                Log.i(TAG, "setParameter to Stereo");
            }
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }
}
