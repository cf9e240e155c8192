/*
 * Stores RouteDraft orders in the SQLite table orders through DatabaseHelper and reads them back.
 * Each public method opens its own helper and writable database and closes both before it returns,
 * so no connection is held between calls and the class keeps only the Context. saveOrder writes
 * named columns, while getOrders and findOrders rebuild drafts by column position. deleteOrder and
 * updateOrder find rows by orderid, which saveOrder fills from getMarker.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.RouteDraft;

import java.util.ArrayList;
import java.util.List;

public class OrderStore  {
	/**
	 * Only used to build a DatabaseHelper on each call; no database handle outlives a method.
	 */
	Context context;
	
	public OrderStore(Context context) {
		this.context = context;
	}
	
	/**
	 * Column names must match the table schema. Getters do not follow column names (price comes
	 * from getTag, orderid from getMarker), so keep this mapping in step with
	 * the positional reads in getOrders and findOrders.
	 */
	public void saveOrder(RouteDraft order) {
		// A fresh helper per call means callers need no open or close step; db and helper are both
		// closed at the end.
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Every column is filled from the draft; a getter that returns null leaves that column
		// NULL in the new row.
		ContentValues values = new ContentValues();
		values.put("cityfrom", order.getFromCity());
		values.put("cityto", order.getToCity());
		values.put("sourcefrom", order.getFromStreet());
		values.put("sourceto", order.getToStreet());
		values.put("housefrom", order.getFromHouse());
		values.put("houseto", order.getToHouse());
		values.put("housingfrom", order.getFromHousing());
		values.put("housingto", order.getToHousing());
		values.put("porchfrom", order.getFromPorch());
		values.put("porchto", order.getToPorch());
		values.put("lat", order.getFromLat());
		values.put("lon", order.getFromLon());
		values.put("tolat", order.getToLat());
		values.put("tolon", order.getToLon());
		values.put("price", order.getTag());
		values.put("currency", order.getAux12());
		values.put("isprior", order.getMemo());
		values.put("reverse", order.getAux4());
		values.put("auto", order.getAux6());
		values.put("namedriver", order.getAux7());
		values.put("driverphoto", order.getAux8());
		values.put("driverrating", order.getAux9());
		values.put("dop", order.getAux5());
		values.put("detailcost", order.getAux1());
		values.put("comment", order.getLabel());
		values.put("orderstatus", order.getOrderStatus());
		values.put("orderstatuslabel", order.getAux3());
		// orderid is the key deleteOrder and updateOrder match on, so getMarker must be set before
		// saving for those methods to find this row later.
		values.put("orderid", order.getMarker());
		values.put("fio", order.getFlag());
		values.put("phone", order.getNote());
		values.put("timereserve", order.getAux11());
		values.put("dateorder", order.getAux10());
		values.put("tariffid", order.getTariffId());
		values.put("tarifflabel", order.getTabTariffRadio());
		values.put("second1", order.getAux13());
		values.put("second2", order.getDateUnix());
		values.put("publicplacefrom", order.getPublicPlace());
		values.put("publicplaceto", order.getPublicPlaceTo());
		values.put("buildingfrom", order.getFromBuilding());
		values.put("buildingto", order.getToBuilding());
		values.put("apartfrom", order.getFromApart());
		values.put("apartto", order.getToApart());
		
		// insert reports a failed row by returning -1 rather than by throwing.
		db.insert("orders", null, values);
		db.close();
		helper.close();
	}
	
	
	public void deleteOrder(RouteDraft order) {
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Every row whose orderid equals getMarker is removed, so duplicates all go; no match
		// removes nothing and raises no error.
		String[] args = new String[] { order.getMarker() };
		db.delete("orders", "orderid = ?", args);
		
		
		db.close();
		helper.close();
	}
	
	
	public List<RouteDraft> getOrders() {
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		List<RouteDraft> orders = new ArrayList<RouteDraft>();
		// Rows with the highest _id come first; with no WHERE clause the whole table is loaded
		// into the list.
		String select_query = "SELECT * FROM orders ORDER BY _id DESC";
		Cursor cursor = db.rawQuery(select_query, null);
		// moveToFirst is false on an empty table, so the method then returns an empty list, never
		// null.
		if  (cursor.moveToFirst()) {
			do {
				RouteDraft order = new RouteDraft();
				// Reads go by index, not by column name: the first column is read as an int, and
				// every later index must line up with the table's column order.
				order.setMode(cursor.getInt(0));
				order.setFromCity(cursor.getString(1));
				order.setToCity(cursor.getString(2));
				order.setFromStreet(cursor.getString(3));
				order.setToStreet(cursor.getString(4));
				order.setFromHouse(cursor.getString(5));
				order.setToHouse(cursor.getString(6));
				order.setAux10(cursor.getString(7));
				order.setNote(cursor.getString(8));
				order.setFlag(cursor.getString(9));
				order.setFromHousing(cursor.getString(10));
				order.setToHousing(cursor.getString(11));
				order.setFromPorch(cursor.getString(12));
				order.setToPorch(cursor.getString(13));
				order.setFromLat(cursor.getString(14));
				order.setFromLon(cursor.getString(15));
				order.setMarker(cursor.getString(16));
				order.setStatus(cursor.getString(17));
				order.setAux11(cursor.getString(18));
				order.setAux7(cursor.getString(20));
				order.setTag(cursor.getString(21));
				order.setAux6(cursor.getString(22));
				order.setAux5(cursor.getString(24));
				order.setMemo(cursor.getString(25));
				order.setAux1(cursor.getString(26));
				order.setLabel(cursor.getString(27));
				order.setAux3(cursor.getString(28));
				order.setAux4(cursor.getString(30));
				order.setAux13(cursor.getString(31));
				order.setDateUnix(cursor.getString(32));
				order.setTariffId(cursor.getString(33));
				order.setTabTariffRadio(cursor.getString(34));
				order.setToLat(cursor.getString(35));
				order.setToLon(cursor.getString(36));
				order.setAux12(cursor.getString(37));
				order.setAux8(cursor.getString(38));
				order.setAux9(cursor.getString(39));
				order.setPublicPlace(cursor.getString(40));
				order.setPublicPlaceTo(cursor.getString(41));
				order.setFromBuilding(cursor.getString(42));
				order.setToBuilding(cursor.getString(43));
				order.setFromApart(cursor.getString(44));
				order.setToApart(cursor.getString(45));
				
				
				orders.add(order);
			} while (cursor.moveToNext());
			
		}
		// Cursor, database and helper are closed in that order before returning; the drafts keep
		// the strings copied out of the cursor.
		cursor.close();
		db.close();
		helper.close();
		return orders;
	}
	
	
	public void updateOrder(RouteDraft order) {
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Only these seven columns change; addresses, coordinates and every other stored field
		// keep their saved values.
		ContentValues values = new ContentValues();
		values.put("isprior", order.getMemo());
		values.put("price", order.getTag());
		values.put("auto", order.getAux6());
		values.put("namedriver", order.getAux7());
		values.put("orderstatus", order.getOrderStatus());
		values.put("orderstatuslabel", order.getAux3());
		values.put("second1", order.getAux13());
		// Matches on orderid as deleteOrder does; when no row matches, nothing changes and no row
		// is inserted.
		db.update("orders", values, "orderid = ?", new String[] {order.getMarker()});
		
		db.close();
		helper.close();
	}
	
	
	public List<RouteDraft> findOrders(String column, String columnValue) {
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		List<RouteDraft> orders = new ArrayList<RouteDraft>();
		// column is pasted into the SQL text as is, so it must name a real column of orders; only
		// columnValue goes through the ? binding. Example: findOrders("orderid", "42") runs SELECT
		// * FROM orders WHERE orderid=? with 42 bound.
		String select_query = "SELECT * FROM orders WHERE " + column + "=?";
		// String.valueOf turns a null columnValue into the text "null", which then matches only
		// that literal stored value.
		Cursor cursor = db.rawQuery(select_query, new String[] { String.valueOf(columnValue) });
		// No ORDER BY here, unlike getOrders, so row order is whatever SQLite returns; the
		// positional mapping below is the same as in getOrders.
		if  (cursor.moveToFirst()) {
			do {
				RouteDraft order = new RouteDraft();
				order.setMode(cursor.getInt(0));
				order.setFromCity(cursor.getString(1));
				order.setToCity(cursor.getString(2));
				order.setFromStreet(cursor.getString(3));
				order.setToStreet(cursor.getString(4));
				order.setFromHouse(cursor.getString(5));
				order.setToHouse(cursor.getString(6));
				order.setAux10(cursor.getString(7));
				order.setNote(cursor.getString(8));
				order.setFlag(cursor.getString(9));
				order.setFromHousing(cursor.getString(10));
				order.setToHousing(cursor.getString(11));
				order.setFromPorch(cursor.getString(12));
				order.setToPorch(cursor.getString(13));
				order.setFromLat(cursor.getString(14));
				order.setFromLon(cursor.getString(15));
				order.setMarker(cursor.getString(16));
				order.setStatus(cursor.getString(17));
				order.setAux11(cursor.getString(18));
				order.setAux7(cursor.getString(20));
				order.setTag(cursor.getString(21));
				order.setAux6(cursor.getString(22));
				order.setAux5(cursor.getString(24));
				order.setMemo(cursor.getString(25));
				order.setAux1(cursor.getString(26));
				order.setLabel(cursor.getString(27));
				order.setAux3(cursor.getString(28));
				order.setAux4(cursor.getString(30));
				order.setAux13(cursor.getString(31));
				order.setDateUnix(cursor.getString(32));
				order.setTariffId(cursor.getString(33));
				order.setTabTariffRadio(cursor.getString(34));
				order.setToLat(cursor.getString(35));
				order.setToLon(cursor.getString(36));
				order.setAux12(cursor.getString(37));
				order.setAux8(cursor.getString(38));
				order.setAux9(cursor.getString(39));
				order.setPublicPlace(cursor.getString(40));
				order.setPublicPlaceTo(cursor.getString(41));
				order.setFromBuilding(cursor.getString(42));
				order.setToBuilding(cursor.getString(43));
				order.setFromApart(cursor.getString(44));
				order.setToApart(cursor.getString(45));
				
				
				orders.add(order);
			} while (cursor.moveToNext());
			
		}
		cursor.close();
		db.close();
		helper.close();
		return orders;
	}
	
	

}
