/*
 * Stand-in for the client of the phone's audio algorithm service, which StereoController reaches
 * by reflection. The service keeps each "KEY=value" parameter under its key; all clients talk to
 * that one service, so the values are shared by every instance.
 */
package com.huawei.audioalgo;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AudioAlgoClient {

    private static final Map<String, String> sParameters = new HashMap<String, String>();

    public AudioAlgoClient() {
    }

    public void bindService(Context context) {
    }

    public void unbindService(Context context) {
    }

    public void setParameter(String keyValue) {
        int split = keyValue.indexOf('=');
        sParameters.put(keyValue.substring(0, split), keyValue.substring(split + 1));
    }

    public String getParameter(String key) {
        return sParameters.get(key);
    }
}
