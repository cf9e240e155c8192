/*
 * Keeps one saved date string in the date table. saveDate inserts the first row and after that
 * overwrites the row with _id 1. getSavedDate reads the value back, and saveDate calls
 * getDateCount to choose between insert and update.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DateDao {

    Context context;

    public DateDao(Context context) {
        this.context = context;
    }

    public void saveDate(String date) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("saveddate", date);


        // getDateCount opens and closes its own helper before the insert or update runs. On a
        // fresh table the insert gets _id 1 from autoincrement, so later saves update that row.
        if (getDateCount() == 0) db.insert("date", null, values);
        else db.update("date", values, "_id = ?",
                new String[] { "1" });

        db.close();
        databaseHelper.close();
    }

    public int getDateCount() {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Loads every row only to count them with getCount; an empty table gives 0.
        String countQuery = "SELECT  * FROM date";
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        db.close();
        databaseHelper.close();
        return cnt;
    }

    public String getSavedDate() {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Returned unchanged when the table has no rows or the query throws SQLiteException, for
        // example when the date table does not exist.
        String date = "";
        try {
            String selectQuery = "SELECT * FROM " + "date";

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // If several rows exist, the loop keeps overwriting date, so the last row
                    // returned wins.
                    date = cursor.getString(1);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {

        }
        db.close();
        databaseHelper.close();
        return date;
    }
}
