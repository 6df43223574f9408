/*
 * Checks the floating panel the service shows while recording. Mode and equalizer buttons select
 * one entry and write the matching algorithm preset, the volume bar writes its value, and these
 * choices are saved per app and restored on the next recording. The panel minimizes to the small
 * layout and back, and the big panel moves freely. The small one snaps to the left or right screen
 * edge and keeps that edge across restarts and rotation. selection renders a button group as x for
 * selected and - for not.
 */
package com.huawei.android.karaokeeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.huawei.android.karaokeeffect.widget.FloatingLayoutSmall;
import com.huawei.audioalgo.AudioAlgoClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest extends EffectTestBase {

    /**
     * The order fixes the selection strings: the default "-x--" is the second button, and effect
     * mode 4 matches the fourth, so the stored mode is the index plus one.
     */
    private static final int[] MODES = {R.id.OriginalMode, R.id.KtvMode, R.id.TheatreMode, R.id.ConcertMode};
    private static final int[] EQUALIZERS = {R.id.equalizer_mode_default, R.id.equalizer_mode_full, R.id.equalizer_mode_bright};

    private static String selection(View panel, int[] ids) {
        StringBuilder selected = new StringBuilder();
        for (int id : ids) {
            selected.append(panel.findViewById(id).isSelected() ? 'x' : '-');
        }
        return selected.toString();
    }

    /**
     * The gesture starts at (5,5) and ends at the target, so the panel is expected to move by the
     * target minus 5 on each axis; for example, (205,305) places it at 200,300.
     */
    private static void drag(View view, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static WindowManager.LayoutParams place(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void panelSettingsReachTheAlgorithmAndAreKept() {
        record("AudioRecord", 3);
        View panel = panels().get(0);
        assertEquals("-x--", selection(panel, MODES));

        // A click selects only the clicked mode and writes its preset name.
        panel.findViewById(R.id.ConcertMode).performClick();
        assertEquals("---x", selection(panel, MODES));
        assertEquals("Concert", param("ReverbPreset"));
        // After the parameter is cleared, clicking the mode that is already selected is expected
        // to leave it empty, so reselecting writes nothing.
        new AudioAlgoClient().setParameter("PLAY_KARAOKE_ReverbPreset=");
        panel.findViewById(R.id.ConcertMode).performClick();
        assertEquals("", param("ReverbPreset"));

        panel.findViewById(R.id.equalizer_mode_bright).performClick();
        assertEquals("--x", selection(panel, EQUALIZERS));
        assertEquals("Bright", param("EQPreset"));
        ((SeekBar) panel.findViewById(R.id.VocalVolume)).setProgress(80);
        assertEquals("80", param("VocalVolume"));

        stopRecording();
        DataPortal.AppParams params = DataPortal.getInstance(mApp).getAppParams(APP);
        // After the stop the stored values are mode 4 for the fourth button, equalizer 2 for the
        // third button and volume 80.
        assertEquals("4 2 80", params.mEffectMode + " " + params.mEqualizerMode + " " + params.mVocalVolume);

        record("AudioRecord", 3);
        panel = panels().get(0);
        assertEquals("---x", selection(panel, MODES));
        assertEquals("--x", selection(panel, EQUALIZERS));
        assertEquals(80, ((SeekBar) panel.findViewById(R.id.VocalVolume)).getProgress());
    }

    @Test
    public void panelMinimizesRestoresAndMoves() {
        record("AudioRecord", 3);
        View large = panels().get(0);

        // Minimizing is expected to swap the large view for a small one, keeping a single window.
        // Restoring puts back the same large instance, not a new one.
        large.findViewById(R.id.MinimizeBtn).performClick();
        View small = panels().get(0);
        assertEquals(1, panels().size());
        assertTrue(small instanceof FloatingLayoutSmall);
        small.findViewById(R.id.floating_view_minimized).performClick();
        assertSame(large, panels().get(0));

        drag(large, 205, 305);
        assertEquals("200 300", place(large).x + " " + place(large).y);

        large.findViewById(R.id.MinimizeBtn).performClick();
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        // Dropping 5 px left of the screen middle snaps x to 0, and dropping 5 px right of it
        // snaps x to the full width. y still follows the drag, so 105 gives 100.
        drag(small, width / 2 - 5, 205);
        assertEquals(0, place(small).x);
        drag(small, width / 2 + 5, 105);
        assertEquals(width + " 100", place(small).x + " " + place(small).y);

        // On the next recording the panel is expected to come back minimized, on the same edge and
        // at the same height.
        stopRecording();
        record("AudioRecord", 3);
        small = panels().get(0);
        assertTrue(small instanceof FloatingLayoutSmall);
        assertEquals(width + " 100", place(small).x + " " + place(small).y);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void smallPanelKeepsItsEdgeWhenTheDisplayRotates() {
        record("AudioRecord", 3);
        panels().get(0).findViewById(R.id.MinimizeBtn).performClick();
        View small = panels().get(0);
        // At 360dp the target 185 is 5 px right of the middle, so the panel snaps to x 360. After
        // turning to landscape the width becomes 800, and x is expected to follow the right edge
        // there.
        drag(small, 185, 105);
        assertEquals(360, place(small).x);

        RuntimeEnvironment.setQualifiers("+land");
        small.dispatchConfigurationChanged(mApp.getResources().getConfiguration());
        assertEquals(800, place(small).x);
    }
}
