/*
 * Checks how DataPortal builds and keeps its app lists. It covers which installed packages become
 * user apps, the preset whitelisted entry, how IntentReceiver's package broadcasts add, drop and
 * refresh user entries, and how per-app parameters start and are saved. setUp clears the singleton
 * so each test starts from a new portal; the first test clears it again mid-test to show that a
 * switched state survives a rebuild.
 */
package com.huawei.android.karaokeeffect;

import static com.huawei.android.karaokeeffect.AppTestSupport.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.huawei.android.karaokeeffect.DataPortal.AppInfo;
import com.huawei.android.karaokeeffect.DataPortal.AppParams;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataPortalTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppTestSupport.resetDataPortal();
    }

    /**
     * Each entry is written as package:name:type:enabled followed by a space, and the final space
     * is trimmed, so one entry gives exactly "pkg:name:3:0" and an empty list gives "".
     */
    private static String describe(List<AppInfo> apps) {
        StringBuilder text = new StringBuilder();
        for (AppInfo app : apps) {
            text.append(app.mPackageName).append(':').append(app.mAppName).append(':')
                    .append(app.mType).append(':').append(app.mEnabled).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * The package travels as the scheme-specific part of a "package:" URI with no fragment, as the
     * receiver is handed it.
     */
    private void broadcast(String action, String packageName) {
        new IntentReceiver().onReceive(mApp, new Intent(action, Uri.fromParts("package", packageName, null)));
    }

    @Test
    public void firstStartBuildsTheListsOnce() throws Exception {
        // Four apps are installed, but only the non-system one with RECORD_AUDIO is expected in
        // the user list. The system app, the app without that permission and the third recorder
        // are all expected to stay out.
        AppTestSupport.install("com.example.recorder", "Recorder", false, RECORD_AUDIO);
        AppTestSupport.install("com.example.system", "System", true, RECORD_AUDIO);
        AppTestSupport.install("com.whatsapp", "WhatsApp", false, RECORD_AUDIO);
        AppTestSupport.install("com.example.silent", "Silent", false, "android.permission.INTERNET");

        DataPortal portal = DataPortal.getInstance(mApp);
        // The whitelisted entry is expected with type 1 and enabled 1 although it is not installed
        // here. The recorder is type 3 and starts disabled, so the enabled list holds only the
        // whitelisted entry.
        assertEquals("com.smule.singandroid:Smule:1:1", describe(portal.getWhiteAppList()));
        assertEquals("com.example.recorder:Recorder:3:0", describe(portal.getUserAppList()));
        assertEquals("com.smule.singandroid:Smule:1:1", describe(portal.getEnabledAppList()));

        // Disabling the entry and then rebuilding the portal shows the new flag is read back from
        // storage, not only kept in the old instance.
        portal.switchAppState("com.smule.singandroid", false);
        AppTestSupport.resetDataPortal();
        assertEquals("com.smule.singandroid:Smule:1:0", describe(DataPortal.getInstance(mApp).getWhiteAppList()));
    }

    @Test
    public void packageBroadcastsAddAndRemoveRecordingApps() {
        DataPortal portal = DataPortal.getInstance(mApp);
        AppTestSupport.install("com.example.recorder", "Recorder", false, RECORD_AUDIO);
        AppTestSupport.install("com.example.silent", "Silent", false, "android.permission.INTERNET");

        // The portal exists before these installs, so any new entry can only come from the
        // broadcasts. The app without RECORD_AUDIO is expected to be ignored.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.recorder");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.silent");
        assertEquals("com.example.recorder:Recorder:3:0", describe(portal.getUserAppList()));

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.recorder");
        // Removing the whitelisted package is expected to leave its whitelist entry unchanged.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.smule.singandroid");
        assertEquals("", describe(portal.getUserAppList()));
        assertEquals("com.smule.singandroid:Smule:1:1", describe(portal.getWhiteAppList()));

        // Reinstalling under a new label and sending REPLACED is expected to bring the entry back
        // with the new name.
        AppTestSupport.install("com.example.recorder", "Recorder 2", false, RECORD_AUDIO);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.recorder");
        assertEquals("com.example.recorder:Recorder 2:3:0", describe(portal.getUserAppList()));
    }

    @Test
    public void appParamsStartAtTheDefaultsAndKeepUpdates() {
        DataPortal portal = DataPortal.getInstance(mApp);
        AppParams params = portal.getAppParams("com.example.recorder");
        // These are the defaults for a package with no stored row: effect mode 2, volume 50,
        // big-panel position -1/-1 and small-panel position 0/90. The service tests read a big X
        // other than -1 as a saved position.
        assertEquals("packageName=com.example.recorder mEffectMode=2 mVocalVolume=50 mFvMinimized=0"
                + " mFvBigParamX=-1 mFvBigParamY=-1 mFvSmallParamX=0 mFvSmallParamY=90"
                + " mEqualizerMode=0 mShakeCheck=0", params.toString());

        params.mEffectMode = 4;
        params.mShakeCheck = 1;
        // The same object is updated twice with different fields. This shows that later writes for
        // an existing package are stored too, not only the first one.
        portal.updateAppParams(params);
        assertEquals(params.toString(), portal.getAppParams("com.example.recorder").toString());

        params.mVocalVolume = 70;
        params.mFvSmallParamX = 1080;
        portal.updateAppParams(params);
        assertEquals(params.toString(), portal.getAppParams("com.example.recorder").toString());
    }
}
