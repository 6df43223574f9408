/*
 * Updates DataPortal's app records when packages are installed, updated or removed, and forwards
 * audio recording state changes to KaraokeEffectService. A recording broadcast that names an app
 * is forwarded only when DataPortal reports that app as reverb-enabled; a broadcast with no
 * package name is forwarded regardless.
 */
package com.huawei.android.karaokeeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.i("karaokeeffect.IntentReceiver", "Intent received, action=" + action);

                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // The package name is the scheme-specific part of the data URI; for example,
                    // package:com.example.app gives com.example.app.
                    String packageName = intent.getData().getSchemeSpecificPart();

                    DataPortal.getInstance(context).checkAndRemoveApp(packageName);
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                        || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    String packageName = intent.getData().getSchemeSpecificPart();

                    DataPortal.getInstance(context).checkAndAddApp(packageName);
                } else if(action.equals("android.media.AUDIO_RECORD_STATE_CHANGED_ACTION")){
                    Intent serviceIntent = new Intent(context, KaraokeEffectService.class);

                    String sender = intent.getStringExtra("sender");
                    String packageName = intent.getStringExtra("packagename");

                    // only forward recording state for apps with reverb enabled
                    if (packageName != null
                            && !packageName.equals("")
                            && !DataPortal.getInstance(context).isRunningInReverbEnabledApp(packageName)) {
                        return;
                    }

                    // A missing state extra defaults to 0; sender is copied unchanged and may be
                    // null.
                    int state = intent.getIntExtra("state", 0);
                    serviceIntent.putExtra("sender", sender);
                    serviceIntent.putExtra("state", state);
                    context.startService(serviceIntent);
                }
            }
        }
    }

}
