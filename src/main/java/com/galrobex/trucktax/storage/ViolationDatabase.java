package com.galrobex.trucktax.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import com.galrobex.trucktax.core.logging.ErrorLogger;

/**
 * Reads the violation table; onCreate and onUpgrade are empty, so this helper never creates or
 * migrates it.
 */
public class ViolationDatabase extends SQLiteOpenHelper {
    private final String tableName;
    /**
     * Create a new helper object to create, open, and/or manage a database.
     * This method always returns very quickly.  The database is not actually
     * created or opened until one of {@link #getWritableDatabase} or
     * {@link #getReadableDatabase} is called.
     *
     * @param context Context to use to open or create the database
     * @param name    of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database
     */
    public ViolationDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        tableName = "violation";
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
    }

    /**
     * Returns the first row for driverId as column name to string value, or null when nothing
     * matches or the query fails.
     */
    public JSONObject queryByDriverId(long driverId) {
        SQLiteDatabase db = this.getReadableDatabase();

        JSONObject item = null;

        Cursor cursor = null;

        try {
            String[] args = {String.valueOf(driverId)};

            // The id is bound as an argument, not concatenated, and the limit "1" caps the result
            // at one row.
            cursor = db.query(tableName, null, "driverId = ?", args, null, null, null, "1");

            // With that limit the count is 0 or 1; 0 leaves item null.
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    item = new JSONObject();
                    for (int c = 0; c < cursor.getColumnCount(); c++) {
                        // Every column, numeric ones too, is read as a string, so callers get "5"
                        // rather than 5.
                        item.put(cursor.getColumnName(c), cursor.getString(c));
                    }
                }
            }
        } catch (SQLException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            // Closed in finally so the cursor is released even after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }
}
