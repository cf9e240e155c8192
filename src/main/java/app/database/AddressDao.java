/*
 * Stores saved addresses in the addresses table and reads them back as AddressDetails objects.
 * Each method opens its own DatabaseHelper, does one insert, delete, update or query, and closes
 * both the database and the helper before returning, so no connection is shared between calls.
 * Rows are matched by the _id column, which the readers copy into the object's number. An object
 * therefore needs its number filled by getAddresses or findAddresses before deleteAddress or
 * updateAddress can reach its row.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.AddressDetails;

import java.util.ArrayList;
import java.util.List;

public class AddressDao {

    /**
     * Context used to build a new DatabaseHelper on every call; it is held for the life of this
     * object.
     */
    Context context;

    public AddressDao(Context context) {
        this.context = context;
    }

    public void insertAddress(AddressDetails address) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Fields are written to columns with different names: street goes to "city", city to
        // "street", note to "hash", checked to "favorite" and region to
        // "placecity". The readers below apply the same mapping in reverse, so the pairs
        // must be changed together.
        values.put("city", address.getStreet());
        values.put("street", address.getCity());
        values.put("house", address.getHouse());
        values.put("housing", address.getHousing());
        values.put("building", address.getBuilding());
        values.put("porch", address.getPorch());
        values.put("hash", address.getNote());
        values.put("favorite", address.getChecked());
        values.put("placecity", address.getRegion());
        values.put("lat", address.getLat());
        values.put("lon", address.getLon());
        values.put("apart", address.getApart());



        // _id is left out of values, so SQLite assigns the next autoincrement id; the row id that
        // insert returns is not stored back into address.
        db.insert("addresses", null, values);

        db.close();
        databaseHelper.close();
    }

    public void deleteAddress(AddressDetails address) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Removes the row whose _id equals the object's number; if no row matches, nothing is
        // removed and no error is raised.
        db.delete("addresses", "_id = ?",
                new String[] { String.valueOf(address.getNumber()) });

        db.close();
        databaseHelper.close();
    }

    public List<AddressDetails> getAddresses() {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        List<AddressDetails> addresses = new ArrayList<>();
        // Descending _id puts the most recently inserted rows first, since autoincrement ids only
        // grow.
        String selectQuery = "SELECT * FROM " + "addresses" + " ORDER BY " + "_id" +" DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                AddressDetails address = new AddressDetails();
                // Columns are read by position in the order DatabaseHelper creates them: 0 _id, 1
                // city, 2 street and so on up to 8 favorite, then 12 placecity to 15 apart;
                // positions 9 to 11 (username, second, userid) are skipped. Position 1 holds the
                // value written from getStreet, so it goes back to setStreet.
                address.setNumber(cursor.getInt(0));
                address.setStreet(cursor.getString(1));
                address.setCity(cursor.getString(2));
                address.setHouse(cursor.getString(3));
                address.setHousing(cursor.getString(4));
                address.setBuilding(cursor.getString(5));
                address.setPorch(cursor.getString(6));
                address.setNote(cursor.getString(7));
                address.setChecked(cursor.getString(8));
                address.setRegion(cursor.getString(12));
                address.setLat(cursor.getString(13));
                address.setLon(cursor.getString(14));
                address.setApart(cursor.getString(15));

                addresses.add(address);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        databaseHelper.close();
        return addresses;
    }

    public void updateAddress(AddressDetails address) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Only these nine columns are written, so placecity, lat and lon keep whatever the row
        // already holds.
        values.put("city", address.getStreet());
        values.put("street", address.getCity());
        values.put("house", address.getHouse());
        values.put("housing", address.getHousing());
        values.put("building", address.getBuilding());
        values.put("porch", address.getPorch());
        values.put("hash", address.getNote());
        values.put("favorite", address.getChecked());
        values.put("apart", address.getApart());

        // If no row has this _id, update changes nothing.
        db.update("addresses", values, "_id = ?",
                new String[] { String.valueOf(address.getNumber()) });

        db.close();
        databaseHelper.close();
    }

    public List<AddressDetails> findAddresses(String field, String value) {
        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        List<AddressDetails> addresses = new ArrayList<>();
        // field is pasted into the SQL text, so it must be a column name of addresses; any other
        // name makes rawQuery throw. Because of the swapped mapping, searching by the street value
        // means passing "city". No match gives an empty list.
        String selectQuery = "SELECT * FROM " + "addresses" + " WHERE " + field + "=?";

        // the value is bound as an argument instead of being pasted into the SQL
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(value) });

        if (cursor.moveToFirst()) {
            do {
                AddressDetails address = new AddressDetails();
                // Same positional mapping as getAddresses; the two readers have to be changed
                // together.
                address.setNumber(cursor.getInt(0));
                address.setStreet(cursor.getString(1));
                address.setCity(cursor.getString(2));
                address.setHouse(cursor.getString(3));
                address.setHousing(cursor.getString(4));
                address.setBuilding(cursor.getString(5));
                address.setPorch(cursor.getString(6));
                address.setNote(cursor.getString(7));
                address.setChecked(cursor.getString(8));
                address.setRegion(cursor.getString(12));
                address.setLat(cursor.getString(13));
                address.setLon(cursor.getString(14));
                address.setApart(cursor.getString(15));

                addresses.add(address);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        databaseHelper.close();
        return addresses;
    }
}
