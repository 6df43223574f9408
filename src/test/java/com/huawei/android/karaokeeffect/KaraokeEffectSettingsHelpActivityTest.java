/*
 * Launches the help activity under Robolectric and checks that the dot indicator's selected child
 * follows the ViewPager's current page, first on start and then after a page change.
 */
package com.huawei.android.karaokeeffect;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KaraokeEffectSettingsHelpActivityTest {

    /**
     * Renders the indicator as one character per child, 'x' for selected and '-' otherwise, so
     * three dots with the first selected read "x--".
     */
    private static String selection(LinearLayout indicator) {
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            selected.append(indicator.getChildAt(i).isSelected() ? 'x' : '-');
        }
        return selected.toString();
    }

    @Test
    public void indicatorFollowsThePage() {
        KaraokeEffectSettingsHelpActivity activity =
                Robolectric.buildActivity(KaraokeEffectSettingsHelpActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.HelpViewPager);
        LinearLayout indicator = activity.findViewById(R.id.HelpViewPageIndicator);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("x--", selection(indicator));

        // Moving to page 1 should shift the selection to the middle dot.
        pager.setCurrentItem(1);
        assertEquals("-x-", selection(indicator));
    }
}
