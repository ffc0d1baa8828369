/*
 * Reads and writes Station objects in the encrypted stations table. A caller must call open before
 * any other method and close afterward; DataBaseUpdater follows open, write, close. Bulk inserts
 * and deletes each run inside one transaction, and cursorToStation turns each row back into a
 * Station.
 */
package com.dorbelio.estacionesdeservicio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.security.Security;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseStations {
	
	/**
	 * Table name used in every statement here and by DataBaseHelper's create and drop.
	 */
	public static String TABLE = "stations";
	
	private DataBaseHelper stationsHelper;
	private SQLiteDatabase stationsDB;
	
	private final Context stationsContext;
	
	public DatabaseStations(Context _context) {
		stationsContext = _context;
	}
	public DatabaseStations open() {
		// The native libraries must be loaded before the helper touches the database, so open does
		// this on every call.
		SQLiteDatabase.loadLibs(stationsContext);
		stationsHelper = new DataBaseHelper(stationsContext);
		// The key from Security decrypts the file; a key different from the one the file was
		// created with cannot open it.
		stationsDB = stationsHelper.getWritableDatabase(Security.getDatabaseKey());
		return this;
	}
	
	public void close() {
		// Closing the helper closes the database it opened; stationsDB must not be used again
		// until open runs.
		stationsHelper.close();
	}
	
	/**
	 * Delete then insert acts as an upsert keyed on id: a list of 3 stations removes any old rows
	 * with those 3 ids and inserts 3 fresh rows, leaving all other rows untouched.
	 */
	public void updateStations(List<Station> stations) {
		deleteStations(stations);
		addStations(stations);
	}
	
	public void resetStations(List<Station> stations) {
		// Removes every row, including stations absent from the new list, before the insert
		// transaction starts.
		String condition ="DELETE FROM " + TABLE;
		stationsDB.execSQL(condition);
		addStations(stations);
	}
	
	public void addStations(List<Station> stations) {
		// One transaction for the whole list makes the inserts commit together at endTransaction
		// instead of committing once per row.
		stationsDB.beginTransaction();
		
		for (int i = 0; i < stations.size(); i++) {
			addStation(stations.get(i));
		}
		
		stationsDB.setTransactionSuccessful();
		stationsDB.endTransaction();
	}
	
	public void deleteStations(List<Station> stations) {
		stationsDB.beginTransaction();
		
		for (int i = 0; i < stations.size(); i++) {
			deleteStation(stations.get(i));
		}
		
		stationsDB.setTransactionSuccessful();
		stationsDB.endTransaction();
	}
	
	public void addStation(Station station) {
		ContentValues stationValues = new ContentValues();
		
		stationValues.put("id", station.getId());
		stationValues.put("status", station.getStatus());
		stationValues.put("name", station.getName());
		stationValues.put("trademark", station.getTrademark());
		stationValues.put("description", station.getDescription());
		stationValues.put("address", station.getAddress());
		stationValues.put("longitude", station.getLongitude());
		stationValues.put("latitude", station.getLatitude());
		// Feature flags are read back as true only when the stored integer equals 1.
		stationValues.put("petrol", station.isPetrol());
		stationValues.put("gnc", station.isGnc());
		stationValues.put("shop", station.isShop());
		stationValues.put("toilets", station.isToilets());
		stationValues.put("rate", station.getRate());
		
		// Dates are stored as epoch milliseconds, and cursorToStation rebuilds them with getLong.
		stationValues.put("creation_date", station.getCreationDate().getTime());
		stationValues.put("update_date", station.getUpdateDate().getTime());
		
		stationsDB.insert(TABLE, null, stationValues);
	}
	
	public void deleteStation(Station station) {
		String condition = "id=?";
		// Removes every row with this id, so duplicate rows are removed together.
		stationsDB.delete(TABLE, condition, new String[]{String.valueOf(station.getId())});
	}
	
	public List<Station> getAllStations() {
		List<Station> stations = new ArrayList<Station>();
		
		String query = "SELECT * FROM " + TABLE;
		Cursor cursor = stationsDB.rawQuery(query, null);
		// On an empty result the cursor is already after the last row, so the loop runs zero times
		// and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			stations.add(cursorToStation(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		
		return stations;
	}
	
	public Station getStation(String stationId) {
		Station station = null;
		
		String query = "SELECT * FROM " + TABLE + " WHERE id=?";
		Cursor cursor = stationsDB.rawQuery(query, new String[]{String.valueOf(stationId)});
		// Returns null when no row has the id; with duplicate ids, only the first row returned is
		// used.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			station = cursorToStation(cursor);
		}
		cursor.close();
		
		return station;
	}
	
	/**
	 * Columns are looked up by name, so their order in the table does not matter; latitude and
	 * longitude are stored as TEXT and read back with getDouble, which relies on SQLite's numeric
	 * conversion.
	 */
	private Station cursorToStation(Cursor cursor) {
		Station station = new Station();
		
		int indexId = cursor.getColumnIndex("id");
		int indexStatus = cursor.getColumnIndex("status");
		int indexName = cursor.getColumnIndex("name");
		int indexTrademark = cursor.getColumnIndex("trademark");
		int indexDescription = cursor.getColumnIndex("description");
		int indexAddress = cursor.getColumnIndex("address");
		int indexLatitude = cursor.getColumnIndex("latitude");
		int indexLongitude = cursor.getColumnIndex("longitude");
		int indexPetrol = cursor.getColumnIndex("petrol");
		int indexGNC = cursor.getColumnIndex("gnc");
		int indexShop = cursor.getColumnIndex("shop");
		int indexToilets = cursor.getColumnIndex("toilets");
		int indexRate = cursor.getColumnIndex("rate");
		
		int indexCreationDate = cursor.getColumnIndex("creation_date");
		int indexUpdateDate = cursor.getColumnIndex("update_date");
		
		station.setId(cursor.getString(indexId));
		station.setStatus(cursor.getInt(indexStatus));
		station.setName(cursor.getString(indexName));
		station.setTrademark(cursor.getString(indexTrademark));
		station.setDescription(cursor.getString(indexDescription));
		station.setAddress(cursor.getString(indexAddress));
		station.setLatitude(cursor.getDouble(indexLatitude));
		station.setLongitude(cursor.getDouble(indexLongitude));
		station.setPetrol(cursor.getInt(indexPetrol) == 1);
		station.setGnc(cursor.getInt(indexGNC) == 1);
		station.setShop(cursor.getInt(indexShop) == 1);
		station.setToilets(cursor.getInt(indexToilets) == 1);
		station.setRate(cursor.getFloat(indexRate));
		
		station.setCreationDate(new Date(cursor.getLong(indexCreationDate)));
		station.setUpdateDate(new Date(cursor.getLong(indexUpdateDate)));
		
		return station;
	}
}
