/*
 * Defines the single table of track points, an autoincrement id plus creation date, latitude and
 * longitude all stored as text, and lets SQLiteOpenHelper create it on first open. Raising
 * DATABASE_VERSION makes onUpgrade drop and rebuild the table, so every stored point is lost.
 */
package com.zenvobex.android.taxista.genericdriver.sqlite.tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_TRIPS = "track";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CREATION_DATE = "creationDate";
    public static final String COLUMN_LAT = "latitude";
    public static final String COLUMN_LNG = "longitude";

    public static final String DATABASE_NAME = "track.db";
    /**
     * Any device holding a lower version runs onUpgrade on its next open.
     */
    private static final int DATABASE_VERSION = 12;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_TRIPS + "(" + COLUMN_ID
            + " integer primary key AUTOINCREMENT, " + COLUMN_CREATION_DATE
            + " text ," + COLUMN_LAT
            + " text ," + COLUMN_LNG
            + " text);";

    public TrackSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TrackSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The upgrade keeps no data: the table is dropped and onCreate builds it empty again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
        onCreate(db);
    }

}
