/*
 * Keeps a content provider's two tables, one of per-app list entries and one of per-app audio
 * effect parameters, in step with the installed apps and a white/black list config. It also caches
 * four lists of list entries in memory. The constructor of the single shared instance compares the
 * config file's modification time with the one stored in shared preferences. On a change it reads
 * the white and black lists and scans installed non-system apps that request RECORD_AUDIO. It
 * drops scanned apps that are already in either list and rebuilds the list table in one batch.
 * Each later method that changes the list table (switchAppState, checkAndAddApp,
 * checkAndRemoveApp) requeries the cached lists afterwards, so readers of the getters see the
 * table's current state.
 */
package com.huawei.android.karaokeeffect;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataPortal {
    public static String TAG = "karaokeeffect.DataPortal";

    //projections for query database
    private static final String[] PROJECTION_PACKAGE= {
        "package_name"
    };

    /**
     * Used by checkAndRemoveApp and checkAndAddApp, which need only the stored type of a single
     * package.
     */
    private static final String[] PROJECTION_TYPE= {
        "type"
    };

    /**
     * Column set for building AppInfo objects in queryAppList; columns are looked up by name, so
     * their order here does not matter.
     */
    private static final String[] PROJECTION_APPINFO= {
        "package_name",
        "app_name",
        "type",
        "enabled"
    };

    /**
     * All ten columns that getAppParams copies into an AppParams and that
     * buildContentValuesForAppParams writes back.
     */
    private static final String[] PROJECTION_APPPARAMS = {
        "package_name",
        "effect_mode",
        "vocal_volume",
        "fv_minimized",
        "fv_big_paramx",
        "fv_big_paramy",
        "fv_small_paramx",
        "fv_small_paramy",
        "equalizer_mode",
        "shake_check"
    };

    /**
     * Created lazily by getInstance; the context given on the first call is the one kept for the
     * life of the instance.
     */
    private static DataPortal sDataPortal = null;
    Context mContext = null;
    Uri mAppInfoUri = null;
    Uri mAppParamsUri = null;

    /**
     * Receives one insert or update per white, black and scanned app while the table is rebuilt;
     * it is applied with a single applyBatch call.
     */
    private ArrayList<ContentProviderOperation> mOperationList = new ArrayList<ContentProviderOperation>();
    /**
     * Filled only by updateAppLists, which clears and refills these same objects, so a list
     * returned by a getter earlier changes its contents in place.
     */
    List<AppInfo> mBlackAppList = new LinkedList<AppInfo>();
    List<AppInfo> mWhiteAppList = new LinkedList<AppInfo>();
    List<AppInfo> mUserAppList = new LinkedList<AppInfo>();
    List<AppInfo> mEnabledAppList = new LinkedList<AppInfo>();

    private DataPortal(Context context) {
        Log.i(TAG, "DataPortal");

        mContext = context;
        // Both table URIs share this authority, the same string that updateDatabase passes to
        // applyBatch.
        Uri uri = Uri.parse("content://com.huawei.android.karaokeeffect.dataprovider");
        mAppInfoUri = Uri.withAppendedPath(uri, "appinfo");
        mAppParamsUri = Uri.withAppendedPath(uri, "appparams");

        //check whether the config file is modified since last time boot
        File configFile = new File("/data/cust/xml/hw_karaokeeffect_app_config.xml");
        // File.lastModified returns 0 when the file does not exist, so a missing config file is
        // stored as 0 and only triggers a rebuild again when a file appears.
        long newModified = configFile.lastModified();
        SharedPreferences pref = mContext.getSharedPreferences("karaokeeffect", Context.MODE_PRIVATE);
        // The -1 default means no rebuild has ever been recorded, so the first construction on a
        // device always rebuilds.
        long lastModified = pref.getLong("config_file_last_modified", -1);
        //update the App Information if the config file is modified
        if ((newModified != lastModified) || (lastModified == -1)) {
            Log.i(TAG, "DataPortal config file updated");
            List<String> whiteAppList = new LinkedList<String>();
            List<String> whiteAppNameList = new LinkedList<String>();
            List<String> blackAppList = new LinkedList<String>();
            // The white package and name lists come back in parallel, with the same index for the
            // same app.
            getAppInWhiteBlackList(whiteAppList, whiteAppNameList, blackAppList);
            List<PackageInfo> recordAppList = new LinkedList<PackageInfo>();
            queryInstalledRecordApps(mContext, recordAppList);
            // Removes scanned apps named in either list, so each package gets one table entry from
            // the list that names it rather than also being added as type 3.
            filterWhiteBlackApp(recordAppList, whiteAppList, blackAppList);
            updateDatabase(whiteAppList, whiteAppNameList, blackAppList, recordAppList);
            SharedPreferences.Editor editor = pref.edit();
            // updateDatabase catches its own exceptions, so the timestamp is stored even if the
            // rebuild stopped part way. The rebuild then does not run again until the file's
            // modification time changes, or the file is added or removed.
            editor.putLong("config_file_last_modified", newModified);
            editor.commit();
        }

        //prepare the App info list
        updateAppLists();
    }

    /**
     * The flag counts as unset while the stored int is still the -1 default; only
     * setNotFirstTimeUse writes a value.
     */
    protected boolean isFirstTimeUse() {
        SharedPreferences pref = mContext.getSharedPreferences("karaokeeffect", Context.MODE_PRIVATE);
        return pref.getInt("first_time_use", -1) == -1;
    }

    protected void setNotFirstTimeUse() {
        SharedPreferences pref = mContext.getSharedPreferences("karaokeeffect", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("first_time_use", 1);
        editor.commit();
    }

    /**
     * The null check and the assignment are not synchronized.
     */
    public static DataPortal getInstance(Context context) {
        if (sDataPortal == null) {
            sDataPortal = new DataPortal(context);
        }

        return sDataPortal;
    }

    //initalize database when the config file is updated
    private void updateDatabase(List<String> whiteAppList, List<String> whiteAppNameList, List<String> blackAppList,
                                List<PackageInfo> recordAppList){
        // Rebuilds the appinfo table using type values 1 (white), 2 (black) and 3 (scanned record
        // apps), with 0 as a temporary mark. Rows of type 4 are not touched by step 1, so they
        // survive step 5. Any exception aborts the remaining steps and is only printed.
        String WHERE_BY_TYPE1 = "type=?";
        String WHERE_BY_TYPE3 = "type=? OR type=? OR type=?";

        /**
         * Algorithm:
         * 1. move the white apps/black apps/user apps to other values
         * 2. add white apps in the white app list
         * 3. add black apps in the black app list
         * 4. add record apps in the other app list
         * 5. remove other apps
         */

        //step 1
        String[] wherestrings = {String.valueOf(1),
                                 String.valueOf(2),
                                 String.valueOf(3)};
        try {
            ContentValues cv = new ContentValues();
            cv.put("type", 0);
            // Marks every white, black and scanned row as 0; rows re-added in the next steps get
            // their type back, and rows still at 0 after the batch are deleted.
            mContext.getContentResolver().update(mAppInfoUri, cv, WHERE_BY_TYPE3, wherestrings);
            //step2
            for (int i = 0; i < whiteAppList.size(); i++) {
                String packageName = whiteAppList.get(i);
                String appName = whiteAppNameList.get(i);
                // Relies on whiteAppNameList having an entry at every index of whiteAppList, which
                // parseXmlForWhiteBlackList keeps by adding to both or neither.
                addAppOperation(packageName, appName, 1, mOperationList);
            }

            //step3
            for (int i = 0; i < blackAppList.size(); i++) {
                String packageName = blackAppList.get(i);
                // Black entries get an empty name, and addAppOperation gives them enabled 0.
                addAppOperation(packageName, "", 2, mOperationList);
            }

            //step4
            PackageManager pm = mContext.getPackageManager();
            CharSequence appName;
            for (PackageInfo pi : recordAppList) {
                // The label comes from the package manager. Apps whose package name or label is
                // null or empty are skipped and then removed as type 0 in step 5.
                appName = pm.getApplicationLabel(pi.applicationInfo);
                if (!isValidCharSequence(pi.packageName) || !isValidCharSequence(appName)) {
                    continue;
                }
                addAppOperation(pi.packageName, appName, 3, mOperationList);
            }
            // The batch runs before the delete of type-0 rows, so an app that is still listed is
            // updated back to a real type rather than deleted and inserted again.
            mContext.getContentResolver().applyBatch("com.huawei.android.karaokeeffect.dataprovider", mOperationList);

            //step5

            mContext.getContentResolver().delete(mAppInfoUri, WHERE_BY_TYPE1, new String[]{String.valueOf(0)});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an insert or an update for one package to operationList without running it. Existence
     * is checked with a query against the table as it is now, before the batch runs. An existing
     * row keeps its stored app_name and gets only type and enabled, so its enabled value is reset
     * as well. For example, an existing type-3 row with enabled 1 is set back to enabled 0.
     */
    protected void addAppOperation(CharSequence packageName, CharSequence appName, int type, ArrayList<ContentProviderOperation> operationList) {
        String WHERE_BY_PACKAGE = "package_name=?";
        Cursor cursor = null;
        ContentProviderOperation.Builder builder;

        try {
            String[] wherestrings = {packageName.toString()};
            cursor = mContext.getContentResolver().query(mAppInfoUri,
                                                         PROJECTION_PACKAGE,
                                                         WHERE_BY_PACKAGE,
                                                         wherestrings,
                                                         null);

            //enable the new white application
            int enabled = 0;
            // Only white-list apps start enabled; black (2) and scanned (3) apps start or are
            // reset to disabled.
            if (type == 1) {
                enabled = 1;
            }
            //if the app exists in the table, update it, otherwise insert it
            if ((cursor == null) || (cursor.getCount() == 0)) {
                // New rows take the given name; for black apps this is the empty string.
                AppInfo appInfo = new AppInfo(packageName, appName, type, enabled);
                builder = ContentProviderOperation.newInsert(mAppInfoUri);
                builder.withValues(buildContentValuesForAppInfo(appInfo));
            } else {
                builder = ContentProviderOperation.newUpdate(mAppInfoUri);
                builder.withValue("type", type);
                builder.withValue("enabled", enabled);
                builder.withSelection(WHERE_BY_PACKAGE, wherestrings);
            }

            operationList.add(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs four separate queries; the enabled list is selected by the enabled column alone, so it
     * holds enabled rows of any type.
     */
    private void updateAppLists() {
        mEnabledAppList.clear();
        queryAppList(mEnabledAppList,
                     "enabled=?",
                     new String[]{String.valueOf(1)});

        mBlackAppList.clear();
        queryAppList(mBlackAppList,
                     "type=?",
                     new String[]{String.valueOf(2)});

        mWhiteAppList.clear();
        queryAppList(mWhiteAppList,
                     "type=?",
                     new String[]{String.valueOf(1)});

        mUserAppList.clear();
        queryAppList(mUserAppList,
                     "type=?",
                     new String[]{String.valueOf(3)});
    }

    //get cached enabled app list
    public List<AppInfo> getEnabledAppList() {
        // Returns the cached list object itself, not a copy.
        return mEnabledAppList;
    }

    //get cached white app list
    public List<AppInfo> getWhiteAppList() {
        return mWhiteAppList;
    }

    //get cached user app list
    public List<AppInfo> getUserAppList() {
        return mUserAppList;
    }

    //query with where string for app info
    public void queryAppList(List<AppInfo> appList, String selection, String[] selectionArgs){
        // Appends to appList without clearing it; updateAppLists clears first. If a query fails
        // part way, the rows read so far stay in the list.
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(mAppInfoUri,
                                                         PROJECTION_APPINFO,
                                                         selection,
                                                         selectionArgs,
                                                         null);

            // A null or empty result leaves appList unchanged.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                return;
            }

            int packageNameIndex = cursor.getColumnIndex("package_name");
            int appNameIndex = cursor.getColumnIndex("app_name");
            int typeIndex = cursor.getColumnIndex("type");
            int enabledIndex = cursor.getColumnIndex("enabled");

            // Walks every row from first to last, building one AppInfo per row with the stored
            // type and enabled values.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String packageName = cursor.getString(packageNameIndex);
                String appName = cursor.getString(appNameIndex);
                int type = cursor.getInt(typeIndex);
                int enabled = cursor.getInt(enabledIndex);
                AppInfo appInfo = new AppInfo(packageName, appName, type, enabled);
                appList.add(appInfo);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the config file when it exists and otherwise the bundled XML resource. Results are
     * added to the caller's lists, and any exception leaves the lists with whatever was parsed
     * before it.
     */
    private void getAppInWhiteBlackList(List<String> whiteAppList, List<String> whiteAppNameList, List<String> blackAppList) {
        InputStream is = null;
        File configFile = new File("/data/cust/xml/hw_karaokeeffect_app_config.xml");
        XmlPullParser parser = null;

        try {
            if (!configFile.exists()) {
                parser = mContext.getResources().getXml(R.xml.app_blackwhitelist);
            } else {
                is = new FileInputStream("/data/cust/xml/hw_karaokeeffect_app_config.xml");
                parser = Xml.newPullParser();
                // A null encoding lets the pull parser detect the encoding from the document
                // itself.
                parser.setInput(is, null);
            }

            if (parser != null) {
                parseXmlForWhiteBlackList(parser, whiteAppList, whiteAppNameList, blackAppList);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch  (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch(IOException e) {
                }
            }
            // Only the resource parser needs closing; the file-based parser has no close method,
            // and its stream is closed above.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }
    }

    /**
     * Pulls events until END_DOCUMENT and looks only at start tags named exactly whiteapp or
     * blackapp; all other tags and text are ignored.
     */
    private void parseXmlForWhiteBlackList(XmlPullParser parser, List<String> whiteAppList, List<String> whiteAppNameList,List<String> blackAppList) {
        boolean done = false;
        String tag = "";

        try {
            while (!done) {
                // Each call advances the parser; a parse error leaves the loop through the catch,
                // keeping the entries added so far.
                int type = parser.next();
                switch (type) {
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("whiteapp")) {
                            String packageName = parser.getAttributeValue(null, "package");
                            String appName = parser.getAttributeValue(null, "name");
                            // This break only leaves the switch, so an entry with a missing or
                            // empty package or name is skipped and parsing goes on. For example, a
                            // whiteapp tag with a package but no name adds nothing to either list.
                            if (!isValidCharSequence(packageName) || !isValidCharSequence(appName)) {
                                break;
                            }
                            whiteAppList.add(packageName);
                            whiteAppNameList.add(appName);
                        } else if (tag.equals("blackapp")) {
                            String packageName = parser.getAttributeValue(null, "package");
                            if (!isValidCharSequence(packageName)) {
                                // A blackapp tag needs only the package attribute; any name
                                // attribute is ignored.
                                break;
                            }
                            blackAppList.add(packageName);
                        }
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests permissions so that requestedPermissions is filled in for each package.
     */
    public void queryInstalledRecordApps(Context context, List<PackageInfo> recordAppList) {
        List<PackageInfo> pi = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);

        try {
            for (PackageInfo p : pi) {
                // A package is skipped when it is flagged as a system app or requests no
                // permissions at all.
                if (((p.applicationInfo != null) &&
                     ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
                    || (p.requestedPermissions == null)) {
                    continue;
                }

                // Matches the permission string exactly; the package is added once no matter how
                // many times the permission appears.
                if (Arrays.asList(p.requestedPermissions).contains("android.permission.RECORD_AUDIO")) {
                    recordAppList.add(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a non-null sequence with at least one character; an empty string counts as
     * invalid.
     */
    public static boolean isValidCharSequence(CharSequence cs) {
        return (cs != null) && (cs.length() != 0);
    }

    //filter out the white apps and black apps
    private void filterWhiteBlackApp(List<PackageInfo> recordAppList, List<String> whiteAppList, List<String>blackAppList) {
        // The iterator's remove is used so the list can be changed while it is being walked.
        Iterator<PackageInfo> iter = recordAppList.iterator();
        while (iter.hasNext()) {
            PackageInfo packageInfo = iter.next();
            if (blackAppList.contains(packageInfo.packageName) || whiteAppList.contains(packageInfo.packageName)) {
                iter.remove();
            }
        }
    }

    /**
     * Expects a non-null package name; a null app name is stored as an empty string.
     */
    private ContentValues buildContentValuesForAppInfo(AppInfo appInfo) {
        ContentValues values = new ContentValues();

        values.put("package_name", appInfo.mPackageName.toString());
        values.put("app_name", appInfo.mAppName != null ? appInfo.mAppName.toString() : "");
        values.put("type", appInfo.mType);
        values.put("enabled", appInfo.mEnabled);

        return values;
    }

    //switches the enable state for the app
    public void switchAppState(CharSequence packageName, boolean isChecked) {
        // Changes only the enabled column of an existing row. An unknown package is only logged,
        // and no row is created for it.
        Log.i(TAG, "switchAppState, package=" + packageName + " enable=" + isChecked);
        String WHERE_BY_PACKAGE = "package_name=?";
        Cursor cursor = null;

        try {
            String[] wherestrings = {packageName.toString()};
            cursor = mContext.getContentResolver().query(mAppInfoUri,
                                                         PROJECTION_PACKAGE,
                                                         WHERE_BY_PACKAGE,
                                                         wherestrings,
                                                         null);

            // The query only checks whether a row exists; no column of it is read.
            if ((cursor != null) && (cursor.getCount() != 0)) {
                ContentValues cv = new ContentValues();
                cv.put("enabled", (isChecked ? 1 : 0));
                mContext.getContentResolver().update(mAppInfoUri, cv, WHERE_BY_PACKAGE, wherestrings);
            } else {
                Log.e(TAG, "package doesn't exist when enable app.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs even when nothing was updated or the update failed, so the cached lists are
        // reloaded from the table every time.
        updateAppLists();
    }

    //checks if the app needs to be removed
    protected void checkAndRemoveApp(String packageName) {
        // Handles a package being removed. White (1) and black (2) rows are left as they are. A
        // type-3 row becomes type 4 and keeps its name and enabled value. Any other type, or a
        // missing row, changes nothing.
        Log.i(TAG, "checkAndRemoveApp, packageName=" + packageName);
        String WHERE_BY_PACKAGE = "package_name=?";
        Cursor cursor = null;

        try {
            String[] wherestrings = {packageName.toString()};
            cursor = mContext.getContentResolver().query(mAppInfoUri,
                                                         PROJECTION_TYPE,
                                                         WHERE_BY_PACKAGE,
                                                         wherestrings,
                                                         null);

            //do not insert or delete the entry, we just use update
            if ((cursor == null) || (cursor.getCount() == 0)) {
            } else {
                int typeIndex = cursor.getColumnIndex("type");

                cursor.moveToFirst();
                int type = cursor.getInt(typeIndex);
                // These early returns also skip updateAppLists, since no row was changed.
                if (type == 2) {
                    return;
                } else if (type == 1) {
                    return;
                } else if (type == 3) {
                    // Type 4 is not among the types step 1 of updateDatabase marks, so such rows
                    // outlive later rebuilds; checkAndAddApp turns them back into type 3.
                    ContentValues cv = new ContentValues();
                    cv.put("type", 4);
                    mContext.getContentResolver().update(mAppInfoUri, cv, WHERE_BY_PACKAGE, wherestrings);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        updateAppLists();
    }

    //checks if the app needs to be added
    protected void checkAndAddApp(String packageName) {
        // Handles a package being added. Only packages that request RECORD_AUDIO are considered,
        // and unlike queryInstalledRecordApps, the system flag is not checked here.
        Log.i(TAG, "checkAndAddApp, packageName=" + packageName);
        String WHERE_BY_PACKAGE = "package_name=?";
        PackageManager pm = mContext.getPackageManager();
        Cursor cursor = null;
        boolean bRecordAudioPermission = false;
        PackageInfo pi = null;
        CharSequence appName = null;

        try {
            // An unknown package lands in the catch, leaves bRecordAudioPermission false, and the
            // method returns below.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if ((pi != null) && (pi.requestedPermissions != null)) {
                for (int i = 0; i < pi.requestedPermissions.length; i++) {
                    if (pi.requestedPermissions[i].equals("android.permission.RECORD_AUDIO")) {
                        bRecordAudioPermission = true;
                        appName = pm.getApplicationLabel(pi.applicationInfo);
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label is read only once the permission has been found, so appName stays null when
        // the permission is absent.
        if (!bRecordAudioPermission) {
            return;
        }

        if (!isValidCharSequence(appName)) {
            Log.w(TAG, "app name is invalid, app=" + appName);
            return;
        }

        try {
            String[] wherestrings = {packageName.toString()};
            cursor = mContext.getContentResolver().query(mAppInfoUri,
                                                         PROJECTION_TYPE,
                                                         WHERE_BY_PACKAGE,
                                                         wherestrings,
                                                         null);
            // if no row, add it into db
            if ((cursor == null) || (cursor.getCount() == 0)){
                // A new package goes in as a disabled type-3 row.
                AppInfo appInfo = new AppInfo(packageName, appName, 3, 0);
                ContentValues cv = buildContentValuesForAppInfo(appInfo);
                mContext.getContentResolver().insert(mAppInfoUri, cv);
            } else {
                //refresh the type
                int typeIndex = cursor.getColumnIndex("type");
                cursor.moveToFirst();
                int type = cursor.getInt(typeIndex);
                // Only a type-4 row is restored to type 3 with a fresh name. Its enabled value is
                // kept, so an app that was enabled before removal is enabled again once
                // reinstalled. Rows of types 1, 2 and 3 are left unchanged.
                if (type == 4) {
                    ContentValues cv = new ContentValues();
                    cv.put("type", 3);
                    cv.put("app_name", appName.toString());
                    mContext.getContentResolver().update(mAppInfoUri, cv, WHERE_BY_PACKAGE, wherestrings);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        updateAppLists();
    }

    /**
     * Linear search through the list; the first match returns true.
     */
    protected static boolean isAppInList(CharSequence packageName, List<AppInfo> appList) {
        for (AppInfo app : appList) {
            // String.equals matches only another String with the same characters, so packageName
            // must be a String for a match against names read from the cursor.
            if (app.mPackageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    //[begin] Application Parameters Database Operation

    //get params for a specific app
    public AppParams getAppParams(CharSequence packageName) {
        // Starts from the defaults in AppParams and overwrites them with the stored row when there
        // is one. If there is no row or the query fails, the caller gets the defaults with the
        // given package name.
        Cursor cursor = null;
        AppParams params = new AppParams();
        params.mPackageName = packageName;

        try {
            String WHERE_BY_PACKAGE = "package_name=?";
            String[] wherestrings = {packageName.toString()};
            cursor = mContext.getContentResolver().query(mAppParamsUri,
                                                         PROJECTION_APPPARAMS,
                                                         WHERE_BY_PACKAGE,
                                                         wherestrings,
                                                         null);
            // Package names are queried by equality, and only the first row is read.
            if ((cursor != null) && (cursor.getCount() != 0)) {
                int effectModeIndex = cursor.getColumnIndex("effect_mode");
                int vocalVolumeIndex = cursor.getColumnIndex("vocal_volume");
                int fvMinimizedIndex = cursor.getColumnIndex("fv_minimized");
                int fvBigParamXIndex = cursor.getColumnIndex("fv_big_paramx");
                int fvBigParamYIndex = cursor.getColumnIndex("fv_big_paramy");
                int fvSmallParamXIndex = cursor.getColumnIndex("fv_small_paramx");
                int fvSmallParamYIndex = cursor.getColumnIndex("fv_small_paramy");
                int equalizerModeIndex = cursor.getColumnIndex("equalizer_mode");
                int shakeCheckIndex = cursor.getColumnIndex("shake_check");

                cursor.moveToFirst();

                params.mEffectMode = cursor.getInt(effectModeIndex);
                params.mVocalVolume = cursor.getInt(vocalVolumeIndex);
                params.mFvMinimized = cursor.getInt(fvMinimizedIndex);
                params.mFvBigParamX = cursor.getInt(fvBigParamXIndex);
                params.mFvBigParamY = cursor.getInt(fvBigParamYIndex);
                params.mFvSmallParamX = cursor.getInt(fvSmallParamXIndex);
                params.mFvSmallParamY = cursor.getInt(fvSmallParamYIndex);
                params.mEqualizerMode = cursor.getInt(equalizerModeIndex);
                params.mShakeCheck = cursor.getInt(shakeCheckIndex);

                // Returns from inside the try; the finally block still closes the cursor. Only the
                // default path reaches the log line below.
                return params;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Logged only when no stored row was found or reading it failed.
        Log.i(TAG, "getAppParams, params=" + params.toString());
        return params;
    }


    /**
     * Holds one app's effect settings. The initial values are what getAppParams returns for an app
     * with no stored row, and every field maps to one appparams column.
     */
    public static class AppParams {
        CharSequence mPackageName;
        int mEffectMode = 2;
        int mVocalVolume = 50;
        int mFvMinimized = 0;
        int mFvBigParamX = -1;
        int mFvBigParamY = -1;
        int mFvSmallParamX = 0;
        int mFvSmallParamY = 90;
        int mEqualizerMode = 0;
        int mShakeCheck = 0;

        public String toString() {
            return "packageName=" + mPackageName + " mEffectMode=" + mEffectMode
                   + " mVocalVolume=" + mVocalVolume + " mFvMinimized=" + mFvMinimized
                   + " mFvBigParamX=" + mFvBigParamX + " mFvBigParamY=" + mFvBigParamY
                   + " mFvSmallParamX=" + mFvSmallParamX + " mFvSmallParamY=" + mFvSmallParamY
                   + " mEqualizerMode=" + mEqualizerMode + " mShakeCheck=" + mShakeCheck;
        }
    }

    //insert or update the params of an app
    public void updateAppParams(AppParams appParams) {
        // Upsert keyed on package name: a query decides between insert and update, and all ten
        // columns are written either way.
        Log.i(TAG, "updateAppParams, params=" + appParams.toString());
        // A null or empty package name makes the whole call do nothing apart from the log line
        // above.
        if (isValidCharSequence(appParams.mPackageName)) {
            Cursor cursor = null;
            try {
                String WHERE_BY_PACKAGE = "package_name=?";
                String[] wherestrings = {appParams.mPackageName.toString()};
                cursor = mContext.getContentResolver().query(mAppParamsUri,
                                                             PROJECTION_PACKAGE,
                                                             WHERE_BY_PACKAGE,
                                                             wherestrings,
                                                             null);

                ContentValues values = buildContentValuesForAppParams(appParams);
                // A failed query that returns null is treated like "no row", so an insert is
                // attempted.
                if ((cursor == null) || (cursor.getCount() == 0)){
                    mContext.getContentResolver().insert(mAppParamsUri, values);
                } else {
                    mContext.getContentResolver().update(mAppParamsUri, values, WHERE_BY_PACKAGE, wherestrings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Expects a non-null package name, which updateAppParams checks before calling.
     */
    private ContentValues buildContentValuesForAppParams(AppParams appParams) {
        ContentValues values = new ContentValues();

        values.put("package_name", appParams.mPackageName.toString());
        values.put("effect_mode", appParams.mEffectMode);
        values.put("vocal_volume", appParams.mVocalVolume);
        values.put("fv_minimized", appParams.mFvMinimized);
        values.put("fv_big_paramx", appParams.mFvBigParamX);
        values.put("fv_big_paramy", appParams.mFvBigParamY);
        values.put("fv_small_paramx", appParams.mFvSmallParamX);
        values.put("fv_small_paramy", appParams.mFvSmallParamY);
        values.put("equalizer_mode", appParams.mEqualizerMode);
        values.put("shake_check", appParams.mShakeCheck);

        return values;
    }

    //[end] Application Parameters Database Operation

    public boolean isRunningInReverbEnabledApp(String packageName) {
        // Reads the cached enabled list rather than the table, so it reflects the table as of the
        // last updateAppLists call.
        return isAppInList(packageName, getEnabledAppList());
    }

    /**
     * One appinfo row. Type uses the values written in this class (1 white, 2 black, 3 scanned, 4
     * set on removal), and enabled is 1 or 0.
     */
    public static class AppInfo {
        public AppInfo(CharSequence packageName, CharSequence appName, int type) {
            this.mPackageName = packageName;
            this.mAppName = appName;
            this.mType = type;
        }

        /**
         * Sets the enabled flag on top of the three-argument form, which leaves it at 0.
         */
        public AppInfo(CharSequence packageName, CharSequence appName, int type, int enabled) {
            this(packageName, appName, type);
            this.mEnabled = enabled;
        }

        CharSequence mPackageName;
        CharSequence mAppName;
        int mType = 0;
        int mEnabled = 0;

        public String toString() {
            return "packageName=" + this.mPackageName + " appName=" + this.mAppName + " type=" + this.mType + " enabled=" + this.mEnabled;
        }
    }
}
