/*
 * Shows the apps that can use the karaoke effect, built from DataPortal's white list followed by
 * its user list, with a switch per app that writes the enabled state back to DataPortal. The list
 * is rebuilt in onResume, so it shows installed state and settings each time the screen returns.
 * Tapping an app that shows a download description opens its app-market page, falling back to a
 * web search. On first use a guide dialog is shown until confirmed, which records that the guide
 * was seen.
 */
package com.huawei.android.karaokeeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.huawei.android.karaokeeffect.AppListAdapter.AppItem;
import com.huawei.android.karaokeeffect.AppListAdapter.ListItemSwitchCallback;
import com.huawei.android.karaokeeffect.DataPortal.AppInfo;

import java.util.LinkedList;
import java.util.List;

public class KaraokeEffectSettingsActivity extends Activity
{
    private static final String TAG = "KaraokeEffectSettingsActivity";

    /**
     * Backs the adapter; it is cleared and refilled in place, so the adapter keeps the same list
     * object.
     */
    List<AppItem> mAppItemList = null;
    AppListAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getIdentifier returns 0 when the style is absent, and then the platform light theme is
        // used; setTheme runs before setContentView so the layout picks it up.
        int themeId = getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (themeId <= 0) {
            themeId = getResources().getIdentifier("android:style/Theme.Light", null, null);
        }

        setTheme(themeId);

        setContentView(R.layout.activity_karaoke_effect_settings);

        if (null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAppItemList = new LinkedList<AppItem>();

        ListView appListView = (ListView) findViewById(R.id.EnabledAppList);
        mAdapter = new AppListAdapter(this, mAppItemList, R.layout.app_list_item, mListItemSwitchCallback);
        mAdapter.setMode(0);
        appListView.setAdapter(mAdapter);
        appListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only items with a description are downloaded; buildAppItemList sets it to null
                // for installed apps.
                AppItem currentItem = mAppItemList.get(position);
                if (currentItem != null && currentItem.mDescription != null) {
                    downloadApp(currentItem.mPackageName, currentItem.mLabel);
                }
            }
        });

        // The dialog cannot be dismissed by touching outside it, and the first-use flag is cleared
        // only through its confirm button.
        boolean isFirstTimeUse = DataPortal.getInstance(this).isFirstTimeUse();
        if (isFirstTimeUse) {
            View guideView = View.inflate(this, R.layout.activity_guide, null);
            AlertDialog guideDialog = new AlertDialog.Builder(KaraokeEffectSettingsActivity.this)
            .setTitle(R.string.introduction_title)
            .setView(guideView)
            .setPositiveButton(R.string.introduction_btn_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DataPortal.getInstance(getApplicationContext()).setNotFirstTimeUse();
                }
            }).create();
            guideDialog.setCanceledOnTouchOutside(false);
            guideDialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so apps installed or removed while the screen was away are
        // shown correctly.
        mAppItemList.clear();
        buildAppItemList(mAppItemList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one item per app with a valid package name, white-list apps first, then user apps;
     * invalid names are logged and skipped.
     */
    private void buildAppItemList(List<AppItem> appItemList) {
        DataPortal dataPortal = DataPortal.getInstance(getApplicationContext());
        List<AppInfo> showAppInfoList = new LinkedList<AppInfo>();

        showAppInfoList.addAll(dataPortal.getWhiteAppList());
        showAppInfoList.addAll(dataPortal.getUserAppList());

        PackageManager pm = getPackageManager();
        for (AppInfo appInfo : showAppInfoList) {
            if (DataPortal.isValidCharSequence(appInfo.mPackageName)) {
                AppItem item = new AppItem();
                ApplicationInfo applicationInfo = null;
                String packageName = appInfo.mPackageName.toString();
                // A missing package leaves applicationInfo null, which marks the app as not
                // installed below.
                try {
                    applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (NameNotFoundException e) {
                    Log.i(TAG, "package not installed:" + packageName);
                }

                item.mPackageName = packageName;
                item.mLabel = appInfo.mAppName;
                item.mType = appInfo.mType;

                if (applicationInfo != null) {
                    item.mDescription = null;
                } else {
                    // Only uninstalled apps of type 1 get the download text; for other uninstalled
                    // types mDescription is left as the new item has it.
                    if (item.mType == 1) {
                        item.mDescription = getText(R.string.text_app_download);
                    }

                }

                // An enabled value of 1 turns the switch on; any other value leaves it off.
                item.mChecked = appInfo.mEnabled == 1;
                appItemList.add(item);
            } else {
                Log.w(TAG, "invalid packageName:" + appInfo.mPackageName);
            }
        }
    }

    private ListItemSwitchCallback mListItemSwitchCallback = new ListItemSwitchCallback() {
        @Override
        public void onListItemSwitchChanged(AppItem currentItem) {
            DataPortal dataPortal = DataPortal.getInstance(getApplicationContext());
            // The switch state is saved right away, and the service reads the enabled list again
            // at its next event.
            dataPortal.switchAppState(currentItem.mPackageName, currentItem.mChecked);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_karaoke_effect_settings_options, menu);
        return true;
    }

    /**
     * Help opens the help pager; the home button finishes this screen; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.menu_help:
                startActivity(new Intent(this, KaraokeEffectSettingsHelpActivity.class));
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void downloadApp(CharSequence packageName, CharSequence appName) {
        try {
            // First tries the app-market detail screen for the package name.
            Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
            intent.putExtra("APP_PACKAGENAME", packageName);
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            // With no app-market activity, a browser search by the encoded app name is tried; if
            // that also fails, the error is only logged.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://a.vmall.com/search?wd=" + Uri.encode(String.valueOf(appName))));
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "No Activity found to handle Intent " + Intent.ACTION_VIEW);
            }

        }
    }
}
