/*
 * A LinearLayout shown as a floating window that the user can drag around the screen.
 * onInterceptTouchEvent records where a touch starts and takes the gesture away from child views
 * once the finger passes the system touch slop. onTouchEvent then moves the window so the grabbed
 * point stays under the finger. The new position is written into the WindowManager.LayoutParams
 * given by setParams, and the window is relaid out only while setActive(true) is in effect.
 * Subclasses can change positioning through updateViewPosition and react to configuration changes
 * through checkConfiguration.
 */
package com.huawei.android.karaokeeffect.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FloatingLayout extends LinearLayout {
    private static final String TAG = "karaokeeffect.FloatingLayout";

    WindowManager mWindowManager = null;

    WindowManager.LayoutParams mParams = null;

    boolean mIsActive = false;

    int mTouchSlop = -1;

    /**
     * -1 means not measured yet. updateViewPosition reads the height once, on the first drag, and
     * keeps it from then on.
     */
    int mStatusBarHeight = -1;

    /**
     * Touch start in view coordinates, which is the finger's offset from the view's top-left
     * corner.
     */
    float mTouchStartX = 0;

    float mTouchStartY = 0;

    /**
     * Touch start in screen coordinates, used to measure how far the finger has moved.
     */
    float mRawStartX = 0;

    float mRawStartY = 0;

    public FloatingLayout(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mTouchStartX = event.getX();
            mTouchStartY = event.getY();
            mRawStartX = event.getRawX();
            mRawStartY = event.getRawY();
            break;

        case MotionEvent.ACTION_MOVE:
            // take over the gesture once it moves beyond the touch slop
            float dx = event.getRawX() - mRawStartX;
            float dy = event.getRawY() - mRawStartY;
            // Returning true sends this event and the rest of the gesture to onTouchEvent and
            // cancels them in the children. Movement below the slop stays with the child, so a tap
            // still reaches it.
            if (Math.abs(dx) >= mTouchSlop || Math.abs(dy) >= mTouchSlop) {
                ret = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            break;

        default:
            break;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_MOVE:
            // Subtracting the offset recorded at ACTION_DOWN keeps the grabbed point under the
            // finger. Grabbed at (20, 30) and now at raw (500, 800), the window moves to (480,
            // 770).
            int x = (int) (event.getRawX() - mTouchStartX);
            int y = (int) (event.getRawY() - mTouchStartY);
            updateViewPosition(x, y);

            break;

        case MotionEvent.ACTION_UP:
            float dx = event.getRawX() - mRawStartX;
            float dy = event.getRawY() - mRawStartY;
            // The up event is reported as handled only when the finger ended at least the slop
            // away from where it went down.
            if (Math.abs(dx) >= mTouchSlop || Math.abs(dy) >= mTouchSlop) {
                ret = true;
            }
            break;

        default:
            break;
        }
        return ret;
    }

    protected void updateViewPosition(int x, int y) {
        if (mStatusBarHeight == -1) {
            mStatusBarHeight = getStatusBarHeight();
        }

        // mParams must be set through setParams before any drag. The status bar height is
        // subtracted from the screen y, so with a height of 63, 770 becomes 707.
        mParams.x = x;
        mParams.y = y - mStatusBarHeight;

        // The params change even while inactive, so a later updateViewLayout uses the latest
        // position.
        if (mIsActive) {
            mWindowManager.updateViewLayout(this, mParams);
        } else {
            Log.v(TAG, "floating layout is inactive");
        }
    }

    protected int getStatusBarHeight() {
        Rect r = new Rect();
        getRootView().getWindowVisibleDisplayFrame(r);
        // The top of the visible display frame is taken as the status bar height.
        return r.top;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
        // The hook runs first, so any params it adjusts are the ones pushed to the window manager.
        checkConfiguration();
        if (mIsActive) {
            mWindowManager.updateViewLayout(this, mParams);
        } else {
            Log.v(TAG, "floating layout is inactive");
		}
    }

    public void checkConfiguration() {

    }
}
