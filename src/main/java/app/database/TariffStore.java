/*
 * Keeps tariff rows in the SQLite table tariffs, mapping the four values of a ValueQuad to name,
 * tariffid, json and cityid. Each method opens and closes its own DatabaseHelper and database.
 * clearTariffs empties the table, saveTariff adds one row, and findTariffs rebuilds ValueQuads
 * from matching rows by column position.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.ValueQuad;

import java.util.ArrayList;
import java.util.List;

public class TariffStore {
    Context context;

    public TariffStore(Context context) {
        this.context = context;
    }

    public void saveTariff(ValueQuad tariff) {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", tariff.getFirstValue());
        values.put("tariffid", tariff.getSecondValue());
        values.put("json", tariff.getThirdValue());
        values.put("cityid", tariff.getFourthValue());
        db.insert("tariffs", null, values);
        db.close();
        helper.close();
    }

    public void clearTariffs() {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause deletes every row in tariffs.
        db.delete("tariffs", null, null);
        db.close();
        helper.close();
    }

    public List<ValueQuad> findTariffs(String column, String columnValue) {
        SQLiteOpenHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<ValueQuad> tariffs = new ArrayList<ValueQuad>();
        // column is pasted into the SQL as is and must name a real column; only columnValue is
        // bound through ?.
        String select_query = "SELECT * FROM tariffs WHERE " + column + "=?";
        Cursor cursor = db.rawQuery(select_query, new String[] { String.valueOf(columnValue) });
        if  (cursor.moveToFirst()) {
            do {
                ValueQuad tariff = new ValueQuad();
                // Column 0 is not read; positions 1 to 4 must follow the table's column order for
                // the values to land in the right slots.
                tariff.setFirstValue(cursor.getString(1));
                tariff.setSecondValue(cursor.getString(2));
                tariff.setThirdValue(cursor.getString(3));
                tariff.setFourthValue(cursor.getString(4));
                tariffs.add(tariff);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        helper.close();
        return tariffs;
    }
}
