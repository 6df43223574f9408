package com.huawei.android.karaokeeffect;

import static com.huawei.android.karaokeeffect.AppTestSupport.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaraokeEffectSettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDataPortal();
        AppTestSupport.install("com.example.recorder", "Recorder", false, RECORD_AUDIO);
    }

    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void listsWhitelistedAppsThenRecordingApps() {
        KaraokeEffectSettingsActivity activity =
                Robolectric.buildActivity(KaraokeEffectSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.EnabledAppList);

        assertEquals(2, list.getAdapter().getCount());
        View smule = row(list, 0);
        assertEquals("Smule", ((TextView) smule.findViewById(R.id.app_name)).getText().toString());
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
}
