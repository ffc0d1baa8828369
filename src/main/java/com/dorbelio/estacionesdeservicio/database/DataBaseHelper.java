/*
 * Opens the SQLCipher-encrypted station database file and defines its single stations table. The
 * open-helper base calls onCreate when the file has no schema yet and onUpgrade when the stored
 * version is below DB_VERSION. DatabaseStations supplies the key when it opens the file through
 * this helper.
 */
package com.dorbelio.estacionesdeservicio.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "estacionesdeservicio.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes every stored station.
	 */
	private static final int DB_VERSION = 2;
	
	/**
	 * id has no key or unique constraint, so duplicates are kept out only by DatabaseStations
	 * clearing the table or deleting by id before inserting; the date columns hold millisecond
	 * timestamps.
	 */
	private static final String STATIONS_CREATE = "CREATE TABLE " + DatabaseStations.TABLE + "("
			                                      + "id TEXT, "
			                                      + "status INTEGER,"
			                                      + "name TEXT,"
			                                      + "trademark TEXT,"
			                                      + "description TEXT,"
			                                      + "address TEXT,"
			                                      + "longitude TEXT,"
			                                      + "latitude TEXT,"
			                                      + "petrol INTEGER,"
			                                      + "gnc INTEGER,"
			                                      + "shop INTEGER,"
			                                      + "toilets INTEGER,"
			                                      + "rate REAL,"
			                                      + "creation_date REAL,"
			                                      + "update_date REAL);";
	
	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(STATIONS_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DataBaseHelper.class.getName(),
			"Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
		// Dropping and recreating loses every row; nothing is migrated.
		db.execSQL("DROP TABLE IF EXISTS " + DatabaseStations.TABLE);
		onCreate(db);
	}
}
