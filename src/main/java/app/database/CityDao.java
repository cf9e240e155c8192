/*
 * Caches city entries in the city table as ValueTriple objects, storing primary as name, secondary
 * as cityid and tertiary as json. Each method opens and closes its own DatabaseHelper.
 * deleteAllCities followed by insertCity calls lets a caller replace the whole stored list.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.ValueTriple;

import java.util.ArrayList;
import java.util.List;

public class CityDao {

    Context context;

    public CityDao(Context context) {
        this.context = context;
    }

    public void insertCity(ValueTriple item) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("name", item.getPrimary());
        values.put("cityid", item.getSecondary());
        values.put("json", item.getTertiary());

        // Each call adds a new row; nothing here stops two rows from sharing a cityid.
        db.insert("city", null, values);

        db.close();
        databaseHelper.close();
    }

    public void deleteAllCities() {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A null where clause deletes every row of city; the table itself stays.
        db.delete("city", null, null);

        db.close();
        databaseHelper.close();
    }

    public List<ValueTriple> getCities() {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        List<ValueTriple> cities = new ArrayList<>();

        // There is no ORDER BY, so the list comes back in whatever order SQLite returns.
        String selectQuery = "SELECT * FROM " + "city";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ValueTriple item = new ValueTriple();
                // Position 0 (_id) is not read, so the ValueTriple carries no row id; positions 1
                // to 3 are name, cityid and json as created in DatabaseHelper.
                item.setPrimary(cursor.getString(1));
                item.setSecondary(cursor.getString(2));
                item.setTertiary(cursor.getString(3));

                cities.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        databaseHelper.close();
        return cities;
    }

    /**
     * column is pasted into the SQL text, so it has to be one of name, cityid or json. Any other
     * name fails the query. No match gives an empty list.
     */
    public List<ValueTriple> findCities(String column, String filter) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        List<ValueTriple> cities = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + "city"+
                " WHERE " + column + "=?";

        // the filter is bound as an argument instead of being pasted into the SQL
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(filter) });

        if (cursor.moveToFirst()) {
            do {
                ValueTriple item = new ValueTriple();
                // Same positional mapping as getCities.
                item.setPrimary(cursor.getString(1));
                item.setSecondary(cursor.getString(2));
                item.setTertiary(cursor.getString(3));

                cities.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        databaseHelper.close();
        return cities;
    }
}
