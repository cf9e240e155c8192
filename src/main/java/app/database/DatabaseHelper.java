/*
 * Defines the on-device SQLite database used by the DAOs: its file name, its schema version and
 * six tables, namely tariffs, orders, addresses, city, cards and date. SQLiteOpenHelper calls
 * onCreate when the database is first created and onUpgrade when the stored version is below the
 * one passed to the constructor. onUpgrade drops every table and rebuilds them through onCreate,
 * so stored rows do not survive an upgrade.
 */
package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising this version number makes the next open on an existing install run onUpgrade,
        // which wipes all six tables. The null CursorFactory means default cursors are used.
        super(context, "taxi.db", null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String sqlTariffs = "create table tariffs ( "
                + "_id integer primary key autoincrement, "
                + "name text, "
                + "tariffid text, "
                + "json text, "
                + "cityid text);";

        String sqlorders = "create table orders ( "
                + "_id integer primary key autoincrement, "
                + "cityfrom text, "
                + "cityto text, "
                + "sourcefrom text, "
                + "sourceto text, "
                + "housefrom text, "
                + "houseto text, "
                + "dateorder text, "
                + "phone text, "
                + "fio text, "
                + "housingfrom text, "
                + "housingto text, "
                + "porchfrom text, "
                + "porchto text, "
                + "lat text, "
                + "lon text, "
                + "orderid text, "
                + "orderstatus text, "
                + "timereserve text, "
                + "hash text, "
                + "namedriver text, "
                + "price text, "
                + "auto text, "
                + "tariff text, "
                + "dop text, "
                + "isprior text, "
                + "detailcost text, "
                + "comment text, "
                + "orderstatuslabel text, "
                + "userid integer, "
                + "reverse text, "
                + "second1 text, "
                + "second2 text, "
                + "tariffid text, "
                + "tarifflabel text, "
                + "tolat text, "
                + "tolon text, "
                + "currency text, "
                + "driverphoto text, "
                + "driverrating text, "
                + "publicplacefrom text, "
                + "publicplaceto text, "
                + "buildingfrom text, "
                + "buildingto text, "
                + "apartfrom text, "
                + "apartto text);";

        // AddressDao reads this table by column position: city at 1, street at 2, up to apart at
        // 15. Inserting or reordering columns here shifts every index those readers use.
        String sqladdresses = "create table addresses ( "
                + "_id integer primary key autoincrement, "
                + "city text, "
                + "street text, "
                + "house text, "
                + "housing text, "
                + "building text, "
                + "porch text, "
                + "hash text, "
                + "favorite text, "
                + "username text, "
                + "second text, "
                + "userid integer, "
                + "placecity text, "
                + "lat text, "
                + "lon text, "
                + "apart text);";

        // CityDao reads name, cityid and json at positions 1 to 3, so they must stay in this order
        // right after _id.
        String sqlcity = "create table city ( "
                + "_id integer primary key autoincrement, "
                + "name text, "
                + "cityid text, "
                + "json text);";

        String sqlcards = "create table cards ( "
                + "_id integer primary key autoincrement, "
                + "type text, "
                + "numbercard text, "
                + "holder text, "
                + "data text, "
                + "cvv text);";

        // DateDao reads saveddate at position 1 and updates the row with _id 1 as the single
        // stored date.
        String sqlDate = "create table date ( "
                + "_id integer primary key autoincrement, "
                + "saveddate text);";

        // execSQL throws on the first statement that fails, which stops the tables after it from
        // being created.
        sqLiteDatabase.execSQL(sqlTariffs);
        sqLiteDatabase.execSQL(sqlorders);
        sqLiteDatabase.execSQL(sqladdresses);
        sqLiteDatabase.execSQL(sqlcity);
        sqLiteDatabase.execSQL(sqlcards);
        sqLiteDatabase.execSQL(sqlDate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each drop sits in its own try block, so a table that is already missing only logs a
        // stack trace and the remaining drops still run.
        try {
            db.execSQL("DROP TABLE addresses");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE orders");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE tariffs");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE city");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE cards");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE date");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebuilds all tables with the current schema; by this point the old rows are gone,
        // whatever oldVersion was.
        onCreate(db);
    }
}
