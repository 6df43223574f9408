/*
 * A floating window that can be dragged up and down but always sits against the left or right
 * screen edge. Its updateViewPosition replaces the parent's horizontal step with a snap to x 0 or
 * the display width. When the window changes side, it switches the background to the left or right
 * resource. On configuration changes it rereads the display width and keeps the window on the same
 * side.
 */
package com.huawei.android.karaokeeffect.widget;

import android.content.Context;
import android.util.Log;

public class FloatingLayoutSmall extends FloatingLayout {
    private static final String TAG = "karaokeeffect.FloatingLayoutSmall";

    /**
     * -1 means no resource has been set, and updateBackground then leaves the current background
     * alone.
     */
    private int mBackgroundLeft = -1;

    private int mBackgroundRight = -1;

    int mDisplayWidth = -1;

    public FloatingLayoutSmall(Context context) {
        super(context);
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        Log.i(TAG, "mDisplayWidth=" + mDisplayWidth);
    }

    protected void updateViewPosition(int x, int y) {
        if (mStatusBarHeight == -1) {
            mStatusBarHeight = getStatusBarHeight();
        }

        updatePositionX(x);
        mParams.y = y - mStatusBarHeight;

        if (mIsActive) {
            mWindowManager.updateViewLayout(this, mParams);
        } else {
            Log.v(TAG, "floating layout small is inactive");
        }
    }

    /**
     * Snaps the window to the left or right screen edge.
     */
    private void updatePositionX(int x) {
        int oldx = mParams.x;
        // With a width of 1080, x 539 snaps to 0 and x 540 snaps to 1080.
        if (x < mDisplayWidth / 2) {
            mParams.x = 0;
        } else {
            mParams.x = mDisplayWidth;
        }

        // The background is reset only when the side changes, not on every move. updateBackground
        // is public, so it can also be called directly to set the first background.
        if (oldx != mParams.x) {
            updateBackground();
        }
    }

    public void updateBackground() {
        // The side is judged from the current x, so this works for any x, not only for the snapped
        // values.
        if (mParams.x < mDisplayWidth / 2) {
            if (mBackgroundLeft != -1) {
                setBackgroundResource(mBackgroundLeft);
            }
        } else {
            if (mBackgroundRight != -1) {
                setBackgroundResource(mBackgroundRight);
            }
        }
    }

    public void setBackgroundLeft(int d) {
        mBackgroundLeft = d;
    }

    public void setBackgroundRight(int d) {
        mBackgroundRight = d;
    }

    @Override
    public void checkConfiguration() {
        int oldWidth = mDisplayWidth;
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
        Log.i(TAG, "mDisplayWidth=" + mDisplayWidth);
        // Keeps the edge the window was on at the old width. For example, x 1080 at width 1080
        // moves to 2340 after rotating to width 2340.
        updatePositionX(mParams.x < oldWidth / 2 ? 0 : mDisplayWidth);
    }
}
