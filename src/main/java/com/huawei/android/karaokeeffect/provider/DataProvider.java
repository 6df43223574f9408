/*
 * Stores per-package karaoke settings in a two-table SQLite database and exposes them through
 * content URIs. A static UriMatcher maps each table name, with or without a numeric id segment, to
 * a code. Every CRUD method switches on that code to pick the table and throws
 * IllegalArgumentException for any other URI. Writes that change rows notify observers of the
 * request URI. applyBatch wraps a batch in one transaction, so its operations, which call back
 * into insert, update and delete, commit or roll back together.
 */
package com.huawei.android.karaokeeffect.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {
    private static final String TAG = "KaraokeEffectDataProvider";

    private static final String AUTHORITY = "com.huawei.android.karaokeeffect.dataprovider";

    private static final String DATABASE_NAME = "karaokeeffect.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. onCreate already
     * builds the newest schema, so the two must change together.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String APPINFO_TABLE = "appinfo";

    private static final String APPPARAMS_TABLE = "appparams";

    private static final int APPINFO_PATH = 1;

    private static final int APPINFO_PATH_FOR_ID = 2;

    private static final int APPPARAMS_PATH = 10;

    private static final int APPPARAMS_PATH_FOR_ID = 11;

    /**
     * Caps the operations in one applyBatch call. The counter is never reset, so the cap covers
     * the whole batch.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // package_name is the primary key, so a second row for the same package fails to
            // insert.
            db.execSQL("CREATE TABLE IF NOT EXISTS appinfo (package_name TEXT PRIMARY KEY, app_name TEXT, type INTEGER, enabled INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS appparams (package_name TEXT PRIMARY KEY, effect_mode INTEGER, vocal_volume INTEGER, fv_minimized INTEGER, fv_big_paramx INTEGER, fv_big_paramy INTEGER, fv_small_paramx INTEGER, fv_small_paramy INTEGER, equalizer_mode INTEGER, shake_check INTEGER );");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
            if (oldVersion > newVersion) {
                // not allowed
                Log.e(TAG, "Illegal update: from " + oldVersion + " to " + newVersion);
                throw new IllegalArgumentException();
            }
            if (oldVersion < 2) {
                // Version 1 tables lack these two columns. They are added without a declared type,
                // so SQLite stores whatever values arrive.
                db.execSQL("ALTER TABLE " + APPPARAMS_TABLE + " ADD COLUMN " + "equalizer_mode");
                db.execSQL("ALTER TABLE " + APPPARAMS_TABLE + " ADD COLUMN " + "shake_check");

            }
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
            // Only logs and leaves the schema as it is. Because this override exists,
            // SQLiteOpenHelper calls it instead of failing when the stored version is higher.
            Log.d(TAG, "oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        }
    }

    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // A "#" segment matches only digits, so a URI such as appinfo/abc gets NO_MATCH and the
        // methods below throw.
        sUriMatcher.addURI(AUTHORITY, APPINFO_TABLE, APPINFO_PATH);
        sUriMatcher.addURI(AUTHORITY, APPINFO_TABLE + "/#", APPINFO_PATH_FOR_ID);

        sUriMatcher.addURI(AUTHORITY, APPPARAMS_TABLE, APPPARAMS_PATH);
        sUriMatcher.addURI(AUTHORITY, APPPARAMS_TABLE + "/#", APPPARAMS_PATH_FOR_ID);

    }

    private DatabaseHelper mDatabaseHelper = null;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade when the provider starts rather
        // than on the first request.
        if (mDatabaseHelper.getWritableDatabase() == null) {
            return false;
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        if (db == null) {
            Log.w(TAG, "can't get the database!");
            return count;
        }

        String rowId = "";
        switch (sUriMatcher.match(uri)) {
        case APPINFO_PATH:
            count = db.delete(APPINFO_TABLE, selection, selectionArgs);
            break;

        case APPINFO_PATH_FOR_ID:
            rowId = uri.getLastPathSegment();
            try {
                // For an id URI, the caller's selection and selectionArgs are ignored. The id is
                // the row id that insert appends to the URI.
                count = db.delete(APPINFO_TABLE, "rowid=?", new String[] {rowId});
            } catch (NumberFormatException e) {
                Log.w(TAG, "uri rowId is in bad format, uri=" + uri);
                count = db.delete(APPINFO_TABLE, selection, selectionArgs);
            }
            break;

        case APPPARAMS_PATH:
            count = db.delete(APPPARAMS_TABLE, selection, selectionArgs);
            break;

        case APPPARAMS_PATH_FOR_ID:
            rowId = uri.getLastPathSegment();
            try {
                count = db.delete(APPPARAMS_TABLE, "rowid=?", new String[] {rowId});
            } catch (NumberFormatException e) {
                Log.w(TAG, "uri rowId is in bad format, uri=" + uri);
                count = db.delete(APPPARAMS_TABLE, selection, selectionArgs);
            }
            break;

        default:
            throw new IllegalArgumentException("Invalid URI " + uri);
        }

        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (db == null) {
            Log.w(TAG, "can't get the database!");
            return null;
        }
        Uri retUri = uri;
        long newRecordId = 0;

        switch (sUriMatcher.match(uri)) {
        // An id URI inserts exactly like the plain table URI; its id segment is not used.
        case APPINFO_PATH:
        case APPINFO_PATH_FOR_ID:
            newRecordId = db.insert(APPINFO_TABLE, null, values);
            break;

        case APPPARAMS_PATH:
        case APPPARAMS_PATH_FOR_ID:
            newRecordId = db.insert(APPPARAMS_TABLE, null, values);
            break;

        default:
            throw new IllegalArgumentException("Invalid URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, for example on a duplicate package_name,
        // and the request URI is then returned unchanged rather than null. On success the new row
        // id is appended: appparams with row 7 gives appparams/7, while appparams/5 gives
        // appparams/5/7.
        if (newRecordId > 0) {
            retUri = Uri.withAppendedPath(retUri, String.valueOf(newRecordId));
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            Log.w(TAG, "insert failed! uri=" + uri);
        }

        return retUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        if (db == null) {
            Log.w(TAG, "can't get the database!");
            return null;
        }
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
        // For an id URI the id segment is ignored, and only the caller's selection filters rows.
        case APPINFO_PATH:
        case APPINFO_PATH_FOR_ID:
            cursor = db.query(APPINFO_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case APPPARAMS_PATH:
        case APPPARAMS_PATH_FOR_ID:
            cursor = db.query(APPPARAMS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            break;

        default:
            throw new IllegalArgumentException("Invalid URI " + uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (db == null) {
            Log.w(TAG, "can't get the database!");
            return 0;
        }
        int ret = 0;

        switch (sUriMatcher.match(uri)) {
        case APPINFO_PATH:
        // As in query, an id URI updates whatever the caller's selection matches, not the row
        // named by the id.
        case APPINFO_PATH_FOR_ID:
            ret = db.update(APPINFO_TABLE, values, selection, selectionArgs);
            break;

        case APPPARAMS_PATH:
        case APPPARAMS_PATH_FOR_ID:
            ret = db.update(APPPARAMS_TABLE, values, selection, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Invalid URI " + uri);
        }

        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    @Override
    public ContentProviderResult[]
            applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int ypCount = 0;
        int opCount = 0;
        // SQLiteOpenHelper returns the same database object each time, so the insert, update and
        // delete calls made by each operation run inside this transaction.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // With the limit of 500, a batch of 501 throws before applying its last operation.
                // setTransactionSuccessful is then skipped, and endTransaction rolls back the 500
                // operations already applied. ypCount stays 0 and is reported as the number of
                // completed yield points.
                if (++opCount > MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException(
                            "Too many content provider operations between yield points. "
                                    + "The maximum number of operations per yield point is " + MAX_OPERATIONS_PER_YIELD_POINT,
                            ypCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // Passing results lets an operation use the results of earlier operations in the
                // same batch, such as a row id just inserted.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on every exit. Without setTransactionSuccessful it discards every change made
            // by the batch.
            db.endTransaction();
        }
    }
}
