/*
 * Checks the settings screen. Its list shows the whitelisted app first, as a download entry with
 * no switch, then each installed recording app with an enable switch. The switch writes the flag
 * that IntentReceiver reads before forwarding recording state. Tapping the download entry asks the
 * app market first and falls back to a web search. A guide dialog shows on each start until it is
 * confirmed, the help menu item opens the help screen and home finishes the activity. setUp clears
 * the DataPortal singleton and installs one recording app, so the list has exactly two rows.
 */
package com.huawei.android.karaokeeffect;

import static com.huawei.android.karaokeeffect.AppTestSupport.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KaraokeEffectSettingsActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppTestSupport.resetDataPortal();
        AppTestSupport.install("com.example.recorder", "Recorder", false, RECORD_AUDIO);
    }

    /**
     * setup takes the activity through create, start and resume to visible, so its list and its
     * guide dialog exist when the test reads them.
     */
    private static KaraokeEffectSettingsActivity start() {
        return Robolectric.buildActivity(KaraokeEffectSettingsActivity.class).setup().get();
    }

    /**
     * populateItems makes the ListView build its row views from the adapter, so getChildAt returns
     * a row without a layout pass.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void listsWhitelistedAppsThenRecordingApps() {
        KaraokeEffectSettingsActivity activity = start();
        ListView list = activity.findViewById(R.id.EnabledAppList);

        assertEquals(2, list.getAdapter().getCount());
        View smule = row(list, 0);
        assertEquals("Smule", ((TextView) smule.findViewById(R.id.app_name)).getText().toString());
        // The whitelisted row shows the download text and hides its switch as INVISIBLE. The
        // recorder row hides its description as GONE and shows an unchecked switch.
        TextView download = smule.findViewById(R.id.app_description);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(activity.getText(R.string.text_app_download), download.getText());
        assertEquals(View.INVISIBLE, smule.findViewById(R.id.app_switch).getVisibility());

        View recorder = row(list, 1);
        assertEquals("Recorder", ((TextView) recorder.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.GONE, recorder.findViewById(R.id.app_description).getVisibility());
        Switch appSwitch = recorder.findViewById(R.id.app_switch);
        assertEquals(View.VISIBLE, appSwitch.getVisibility());
        assertFalse(appSwitch.isChecked());
    }

    @Test
    public void switchStoresTheEnabledFlagThatTheReceiverReads() {
        ListView list = start().findViewById(R.id.EnabledAppList);
        Switch appSwitch = row(list, 1).findViewById(R.id.app_switch);
        DataPortal portal = DataPortal.getInstance(mApp);
        Intent recording = new Intent("android.media.AUDIO_RECORD_STATE_CHANGED_ACTION")
                .putExtra("packagename", "com.example.recorder");

        // Each click flips the stored flag. The receiver then starts the service only while the
        // flag is on, and each getNextStartedService call removes the intent it returns.
        appSwitch.performClick();
        assertTrue(portal.isRunningInReverbEnabledApp("com.example.recorder"));
        new IntentReceiver().onReceive(mApp, recording);
        assertEquals(KaraokeEffectService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        appSwitch.performClick();
        assertFalse(portal.isRunningInReverbEnabledApp("com.example.recorder"));
        new IntentReceiver().onReceive(mApp, recording);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void downloadAsksTheMarketThenTheBrowser() {
        ListView list = start().findViewById(R.id.EnabledAppList);

        // Clicking the download row starts the market detail request for its package; clicking a
        // recording-app row is expected to start nothing.
        list.performItemClick(row(list, 0), 0, 0);
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.huawei.appmarket.intent.action.AppDetail", market.getAction());
        assertEquals("com.smule.singandroid", market.getStringExtra("APP_PACKAGENAME"));

        list.performItemClick(row(list, 1), 1, 1);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // market request cannot go through. With a browser registered for http VIEW, the click is
        // expected to start only a web search whose wd parameter is the app name.
        shadowOf(mApp).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, filter);
        list.performItemClick(row(list, 0), 0, 0);
        Intent search = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("Smule", search.getData().getQueryParameter("wd"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void guideShowsUntilConfirmed() {
        start();
        // Cancelling does not confirm, so the second start shows the guide again and two dialogs
        // have been shown. The positive button confirms, and after it the third start shows none.
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(mApp.getText(R.string.introduction_title), shadowOf(guide).getTitle());
        guide.cancel();

        start();
        guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isShowing());

        start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensHelpAndHomeFinishes() {
        KaraokeEffectSettingsActivity activity = start();

        // clickMenuItem returns true when the activity handled the item; help must start the help
        // activity, found by its class name.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_help));
        assertEquals(KaraokeEffectSettingsHelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
