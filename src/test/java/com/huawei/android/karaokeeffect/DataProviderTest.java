/*
 * Exercises the content provider through the application's ContentResolver. It checks that unknown
 * paths are rejected by all four operations and that a row URI returned by insert deletes just
 * that row in both tables. It also checks that a batch of more than 500 operations fails as a
 * whole, and that a database left at schema version 1 gains the equalizer and shake columns
 * without losing its values.
 */
package com.huawei.android.karaokeeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.huawei.android.karaokeeffect.provider.DataProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * The authority is also passed on its own to applyBatch, which routes by authority rather than
     * by URI.
     */
    private static final String AUTHORITY = "com.huawei.android.karaokeeffect.dataprovider";
    private static final Uri APPPARAMS = Uri.parse("content://" + AUTHORITY + "/appparams");

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
    }

    /**
     * A null projection, selection and sort order return every row, so the count is the table's
     * row count; try-with-resources closes the cursor.
     */
    private int count(Uri uri) {
        try (Cursor cursor = mResolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Each package name holds the batch size and the index, for example "app501.0" to "app501.500"
     * and "app500.0" to "app500.499", so rows from the failed batch and the later one never share
     * a package name.
     */
    private static ArrayList<ContentProviderOperation> inserts(int count) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < count; i++) {
            operations.add(ContentProviderOperation.newInsert(APPPARAMS)
                    .withValue("package_name", "app" + count + "." + i).build());
        }
        return operations;
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://" + AUTHORITY + "/settings");
        ContentValues values = new ContentValues();
        values.put("package_name", "x");

        // Every operation on a path the provider does not match is expected to throw
        // IllegalArgumentException rather than return null or zero.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.insert(unknown, values));
        assertThrows(IllegalArgumentException.class, () -> mResolver.update(unknown, values, null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.delete(unknown, null, null));
    }

    @Test
    public void idUriDeletesTheInsertedRow() {
        // Each table gets the same check: insert two rows, delete the second through the URI that
        // insert returned, and expect one deleted row with only the first left.
        for (String table : new String[] {"appinfo", "appparams"}) {
            Uri tableUri = Uri.parse("content://" + AUTHORITY + "/" + table);
            ContentValues values = new ContentValues();
            values.put("package_name", "com.example.kept");
            mResolver.insert(tableUri, values);
            values.put("package_name", "com.example.deleted");
            Uri row = mResolver.insert(tableUri, values);

            assertEquals(1, mResolver.delete(row, null, null));
            try (Cursor cursor = mResolver.query(tableUri, new String[] {"package_name"}, null, null, null)) {
                cursor.moveToFirst();
                // Table name, surviving package and row count are joined into one string, so a
                // failure shows which table broke.
                assertEquals(table + " com.example.kept 1", table + " " + cursor.getString(0) + " " + cursor.getCount());
            }
        }
    }

    @Test
    public void batchPastFiveHundredRollsBackWhole() throws Exception {
        // With 501 operations the batch is expected to throw OperationApplicationException and
        // leave zero rows, so none of the first 500 inserts are kept. A batch of exactly 500 is
        // accepted in full.
        assertThrows(OperationApplicationException.class, () -> mResolver.applyBatch(AUTHORITY, inserts(501)));
        assertEquals(0, count(APPPARAMS));

        mResolver.applyBatch(AUTHORITY, inserts(500));
        assertEquals(500, count(APPPARAMS));
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        // Deleting any existing file first makes sure the provider opens the version-1 database
        // written here, not one made earlier.
        mApp.deleteDatabase("karaokeeffect.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath("karaokeeffect.db"), null);
        // The version-1 tables have no equalizer_mode or shake_check columns. Marking the file as
        // version 1 makes the provider open it through its upgrade path.
        old.execSQL("CREATE TABLE appinfo (package_name TEXT PRIMARY KEY, app_name TEXT, type INTEGER, enabled INTEGER)");
        old.execSQL("CREATE TABLE appparams (package_name TEXT PRIMARY KEY, effect_mode INTEGER, vocal_volume INTEGER,"
                + " fv_minimized INTEGER, fv_big_paramx INTEGER, fv_big_paramy INTEGER, fv_small_paramx INTEGER,"
                + " fv_small_paramy INTEGER)");
        old.execSQL("INSERT INTO appparams (package_name, effect_mode, vocal_volume) VALUES ('com.example.recorder', 3, 60)");
        old.setVersion(1);
        old.close();

        // A new provider instance is created for the authority, so it opens the file written above
        // instead of a database already open.
        Robolectric.buildContentProvider(DataProvider.class).create(AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("equalizer_mode", 2);
        values.put("shake_check", 1);
        // The update writes the two new columns, which works only if the upgrade added them. The
        // query then shows that the old values 3 and 60 survived beside the new 2 and 1.
        mResolver.update(APPPARAMS, values, "package_name=?", new String[] {"com.example.recorder"});

        try (Cursor cursor = mResolver.query(APPPARAMS,
                new String[] {"effect_mode", "vocal_volume", "equalizer_mode", "shake_check"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("3 60 2 1", cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
        }
    }
}
