/*
 * Shows a floating overlay window for karaoke audio settings in one of two forms, a full panel and
 * a minimized strip. It reports each user change to an IAudioProcessListener and stores it in a
 * DataPortal.AppParams object. The constructor only picks a theme. create must run next: it builds
 * both views from the saved params, places the large one and attaches whichever form was last
 * shown. Click handlers swap forms through addView, which first detaches any attached view.
 * destroy detaches the view and writes the form and both window positions back through DataPortal,
 * so the next create can restore them.
 */
package com.huawei.android.karaokeeffect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.karaokeeffect.widget.FloatingLayout;
import com.huawei.android.karaokeeffect.widget.FloatingLayoutSmall;

import java.util.LinkedHashMap;

public class FloatingView {

    private static final String TAG = "karaokeeffect.FloatingView";

    /**
     * Themed context used to inflate every view and to read resources and display metrics.
     */
    private ContextThemeWrapper mContext;
    private WindowManager mWindowManager;
    /**
     * Shared settings object that the listeners below write user choices into and destroy
     * persists; it stays null until create runs, so the listeners and destroy rely on create
     * having been called.
     */
    private DataPortal.AppParams mAppParams = null;

    /**
     * Params of the form currently attached to the window manager; set by addView and paired with
     * mFloatingView.
     */
    private WindowManager.LayoutParams mParams = null;
    /**
     * View currently attached to the window manager; null before the first addView and after a
     * successful removeView.
     */
    private FloatingLayout mFloatingView = null;
    /**
     * Chooses which form addView attaches; the minimize button sets it false and tapping the
     * minimized strip sets it true.
     */
    private boolean mIsLargeView = true;

    private WindowManager.LayoutParams mParamsLarge;
    private FloatingLayout mFloatingViewLarge;

    private WindowManager.LayoutParams mParamsSmall;
    private FloatingLayoutSmall mFloatingViewSmall;

    private IAudioProcessListener mAudioProcessListener;
    /**
     * Maps effect mode numbers to their option views so the highlighted view can be found from the
     * stored mode; only get is used for lookups.
     */
    private LinkedHashMap<Integer, TextView> mEffectModeMap = new LinkedHashMap<Integer, TextView>();
    private LinkedHashMap<Integer, TextView> mEqualizerModeMap = new LinkedHashMap<Integer, TextView>();

    public FloatingView(Context context, IAudioProcessListener listener){
        // getIdentifier returns 0 when no resource has this name, which triggers the fallback to
        // the platform Theme.Light.
        int styleId = context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        if (styleId <= 0) {
            styleId = context.getResources().getIdentifier("android:style/Theme.Light", null, null);
        }
        mContext = new ContextThemeWrapper(context, styleId);
        mAudioProcessListener = listener;
    }

    public void create(DataPortal.AppParams appParams){
        Log.i(TAG, "create");

        mAppParams = appParams;

        try{
            mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

            mParamsLarge = new WindowManager.LayoutParams();
            mParamsSmall = new WindowManager.LayoutParams();

            mParamsLarge.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            mParamsLarge.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mParamsLarge.format = PixelFormat.TRANSPARENT;
            mParamsLarge.windowAnimations = android.R.style.Animation_Dialog;
            mParamsLarge.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParamsLarge.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mParamsLarge.gravity = Gravity.LEFT | Gravity.TOP;

            // copyFrom duplicates the shared window settings into the small params; positions are
            // assigned afterwards so each form keeps its own.
            mParamsSmall.copyFrom(mParamsLarge);

            // Any stored value other than 1 opens the large panel, so a settings object holding 0
            // starts expanded.
            mIsLargeView = mAppParams.mFvMinimized != 1;
            mParamsLarge.x = mAppParams.mFvBigParamX;
            mParamsLarge.y = mAppParams.mFvBigParamY;
            mParamsSmall.x = mAppParams.mFvSmallParamX;
            mParamsSmall.y = mAppParams.mFvSmallParamY;

            // Both views are built up front so that switching forms later only attaches an
            // existing view; the large view must exist before adjustViewPosition, which measures
            // it.
            createLargeView();
            createSmallView();

            adjustViewPosition();

            addView();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void createLargeView(){
        mFloatingViewLarge = new FloatingLayout(mContext);
        mFloatingViewLarge.setParams(mParamsLarge);

        View.inflate(mContext, R.layout.floating_view, mFloatingViewLarge);
        View minimizeBtn = mFloatingViewLarge.findViewById(R.id.MinimizeBtn);
        // Collapses to the minimized strip; addView detaches the large panel before attaching the
        // small one.
        minimizeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsLargeView = false;
                addView();
            }
        });

        TextView originalMode = (TextView)mFloatingViewLarge.findViewById(R.id.OriginalMode);
        TextView ktvMode = (TextView)mFloatingViewLarge.findViewById(R.id.KtvMode);
        TextView theatreMode = (TextView)mFloatingViewLarge.findViewById(R.id.TheatreMode);
        TextView concertMode = (TextView)mFloatingViewLarge.findViewById(R.id.ConcertMode);

        originalMode.setOnClickListener(mOnEffectModeClickListener);
        ktvMode.setOnClickListener(mOnEffectModeClickListener);
        theatreMode.setOnClickListener(mOnEffectModeClickListener);
        concertMode.setOnClickListener(mOnEffectModeClickListener);

        // effect modes: 1 original, 2 ktv, 3 theatre, 4 concert
        mEffectModeMap.put(1, originalMode);
        mEffectModeMap.put(2, ktvMode);
        mEffectModeMap.put(3, theatreMode);
        mEffectModeMap.put(4, concertMode);

        // Highlights the stored effect mode; a mode outside 1 to 4 has no view, so nothing is
        // highlighted.
        TextView tv = getViewByEffectMode(mAppParams.mEffectMode);
        if (tv != null){
            tv.setSelected(true);
        }

        SeekBar vocalVolume = (SeekBar)mFloatingViewLarge.findViewById(R.id.VocalVolume);
        // The listener is attached before setProgress, but it only reports values that differ from
        // mVocalVolume, so restoring an in-range saved value sends no callback.
        vocalVolume.setOnSeekBarChangeListener(mOnVocalVolumeChangeListener);
        vocalVolume.setProgress(mAppParams.mVocalVolume);

        loadEqualizerView(mFloatingViewLarge);
        loadCheerView(mFloatingViewLarge);
    }

    /**
     * Binds the equalizer mode views and selects the current mode.
     * @param fl: view
     */
    private void loadEqualizerView(FloatingLayout fl) {
        // A null layout leaves the equalizer options unbound and the map empty.
        if (fl != null) {
            TextView tvFull = (TextView) fl.findViewById(R.id.equalizer_mode_full);
            TextView tvDefault = (TextView) fl.findViewById(R.id.equalizer_mode_default);
            TextView tvBright = (TextView) fl.findViewById(R.id.equalizer_mode_bright);
            tvFull.setOnClickListener(mOnEqualizerModeClickListener);
            tvDefault.setOnClickListener(mOnEqualizerModeClickListener);
            tvBright.setOnClickListener(mOnEqualizerModeClickListener);

            // equalizer modes: 0 default, 1 full, 2 bright
            mEqualizerModeMap.put(0, tvDefault);
            mEqualizerModeMap.put(1, tvFull);
            mEqualizerModeMap.put(2, tvBright);
            // Highlights the stored equalizer mode; a value outside 0 to 2 finds no view.
            TextView tv = getViewByEqualizerMode(mAppParams.mEqualizerMode);
            if (tv != null){
                tv.setSelected(true);
            }
        }
    }

    /**
     * Binds the shake (cheer) switch.
     *
     * @param fl: view
     */
    private void loadCheerView(FloatingLayout fl) {
        Switch cb = (Switch) fl.findViewById(R.id.shake_check);
        if (cb != null) {
            // The listener is attached before setChecked, so if setChecked changes the switch
            // state the listener fires, rewriting mShakeCheck to the same value and calling
            // onShakeModeChange.
            cb.setOnCheckedChangeListener(mShakeCheck);
            cb.setChecked(mAppParams.mShakeCheck == 1);
        }

    }

    private void createSmallView(){
        mFloatingViewSmall = new FloatingLayoutSmall(mContext);
        mFloatingViewSmall.setParams(mParamsSmall);

        mFloatingViewSmall.setBackgroundLeft(R.drawable.btn_window_minimize_left);
        mFloatingViewSmall.setBackgroundRight(R.drawable.btn_window_minimize_right);
        mFloatingViewSmall.updateBackground();

        View.inflate(mContext, R.layout.floating_view_minimized, mFloatingViewSmall);
        LinearLayout floatingViewMinimized = (LinearLayout)mFloatingViewSmall.findViewById(R.id.floating_view_minimized);
        // Tapping the minimized strip re-expands to the large panel.
        floatingViewMinimized.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsLargeView = true;
                addView();
            }
        });
    }

    private void adjustViewPosition(){
        // A value of -1 in either coordinate marks an unset position; only the large panel is
        // placed here, and the small form keeps its stored coordinates.
        if (mParamsLarge.x == -1 || mParamsLarge.y == -1){
            int orientation = mContext.getResources().getConfiguration().orientation;
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

            // Measuring before the view is attached gives the size used to centre it.
            mFloatingViewLarge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int viewWidth = mFloatingViewLarge.getMeasuredWidth();
            int viewHeight = mFloatingViewLarge.getMeasuredHeight();

            if (orientation == Configuration.ORIENTATION_PORTRAIT){
                mParamsLarge.y = 90;
                // In portrait the panel sits 90 px from the top and is centred horizontally; for
                // example, a screen width of 1080 and a view width of 600 give x = 240.
                mParamsLarge.x = (displayMetrics.widthPixels - viewWidth) / 2;
                Log.i(TAG, "Initialize floating view param, viewWidth="
                        + viewWidth + " x=" + mParamsLarge.x);
            }else{
                mParamsLarge.x = 30;
                // In landscape the panel sits 30 px from the left and is centred in the height
                // left after the status bar; for example, height 1080, view 400 and status bar 60
                // give y = (1080 - 400 - 60) / 2 = 310.
                mParamsLarge.y = (displayMetrics.heightPixels - viewHeight - getStatusBarHeight()) / 2;
                Log.i(TAG, "Initialize floating view paramX, viewHeight="
                        + viewHeight + " y=" + mParamsLarge.y);
            }
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // When the platform dimension is not found the result stays 0, so the centring then
        // ignores the status bar.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        Log.i(TAG, "getStatusBarHeight:" + result);
        return result;
    }

    private TextView getViewByEffectMode(int effectMode){
        return mEffectModeMap.get(effectMode);
    }

    private TextView getViewByEqualizerMode(int equalizerMode) {
        return mEqualizerModeMap.get(equalizerMode);
    }

    private int getEffectModeByView(View v){
        // An unrecognised view id falls back to 2, the ktv mode.
        int effectMode = 2;
        switch(v.getId()){
        case R.id.OriginalMode:
            effectMode = 1;
            break;
        case R.id.KtvMode:
            effectMode = 2;
            break;
        case R.id.TheatreMode:
            effectMode = 3;
            break;
        case R.id.ConcertMode:
            effectMode = 4;
            break;
        }
        return effectMode;
    }

    private int getEqualizerModeByView(View v) {
        // An unrecognised view id falls back to 0, the default equalizer mode.
        int equalizerMode = 0;
        switch(v.getId()) {
        case R.id.equalizer_mode_full:
            equalizerMode = 1;
            break;
        case R.id.equalizer_mode_default:
            equalizerMode = 0;
            break;
        case R.id.equalizer_mode_bright:
            equalizerMode = 2;
            break;
        }
        return equalizerMode;
    }
    private View.OnClickListener mOnEffectModeClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            if (tv != null){
                Log.i(TAG, "Effect Mode is clicked, view=" + tv.getText());
                TextView oldtv = getViewByEffectMode(mAppParams.mEffectMode);
                // Clicking the option that is already selected does nothing; otherwise the
                // highlight moves, the new mode is stored and the listener is told.
                if (tv != oldtv){
                    if (oldtv != null){
                        oldtv.setSelected(false);
                    }
                    tv.setSelected(true);
                    mAppParams.mEffectMode = getEffectModeByView(v);
                    if (mAudioProcessListener != null){
                        mAudioProcessListener.onEffectModeChange(mAppParams.mEffectMode);
                    }
                }
            }
        }
    };

    private View.OnClickListener mOnEqualizerModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View curSelectedView) {
            // The previous selection is looked up before the new mode is stored, so a repeated
            // click on the same option is ignored.
            TextView preSelectedView = getViewByEqualizerMode(mAppParams.mEqualizerMode);
            if (curSelectedView != null && curSelectedView != preSelectedView) {
                curSelectedView.setSelected(true);
                if (preSelectedView != null) {
                    preSelectedView.setSelected(false);
                }
                mAppParams.mEqualizerMode = getEqualizerModeByView(curSelectedView);
                if (mAudioProcessListener != null) {
                    mAudioProcessListener.onEqualizerModeChange(mAppParams.mEqualizerMode);
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mShakeCheck = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.i(TAG, "isChecked=" + isChecked);

            // Stores the switch state as 1 or 0, the same encoding loadCheerView reads back.
            if(isChecked){
                mAppParams.mShakeCheck = 1;
            }else{
                mAppParams.mShakeCheck = 0;
            }

            if (mAudioProcessListener != null) {
                mAudioProcessListener.onShakeModeChange(isChecked);
            }


        }
    };

    private SeekBar.OnSeekBarChangeListener mOnVocalVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.i(TAG, "sound volume progress changed, progress=" + progress);

            // Unchanged values are skipped, so repeated progress reports send no duplicate
            // callback.
            if (mAppParams.mVocalVolume != progress){
                mAppParams.mVocalVolume = progress;

                if (mAudioProcessListener != null){
                    mAudioProcessListener.onVocalVolumeChange(progress);
                }
            }
        }
    };

    /**
     * Detaching first keeps at most one form attached; afterwards mFloatingView and mParams point
     * at the form chosen by mIsLargeView.
     */
    private void addView(){
        removeView();
        if (mIsLargeView){
            mFloatingView = mFloatingViewLarge;
            mParams = mParamsLarge;
        }else{
            mFloatingView = mFloatingViewSmall;
            mParams = mParamsSmall;
        }

        mFloatingView.checkConfiguration();
        mWindowManager.addView(mFloatingView, mParams);
        mFloatingView.setActive(true);
    }

    private void removeView(){
        try{
            if (mFloatingView != null){
                mWindowManager.removeView(mFloatingView);
                mFloatingView.setActive(false);
                mFloatingView = null;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void destroy(){
        removeView();

        // Encodes the form as the inverse of create's check: 1 for minimized, 0 for large.
        mAppParams.mFvMinimized = mIsLargeView ? 0 : 1;
        mAppParams.mFvBigParamX = mParamsLarge.x;
        mAppParams.mFvBigParamY = mParamsLarge.y;
        mAppParams.mFvSmallParamX = mParamsSmall.x;
        mAppParams.mFvSmallParamY = mParamsSmall.y;

        Log.i(TAG, "destroy, mAppParams=" + mAppParams.toString());
        // Persists the settings so the next create restores the same form and positions.
        DataPortal.getInstance(mContext).updateAppParams(mAppParams);
    }
}
