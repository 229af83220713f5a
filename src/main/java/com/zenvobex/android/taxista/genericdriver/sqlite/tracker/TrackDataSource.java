/*
 * Stores and reads location track points in a local SQLite table managed by TrackSQLiteHelper. A
 * caller constructs it, calls open to get a writable database, then inserts with createTrip, lists
 * with getAllTrips or clears with removeAll, and finally calls close. Each row read back becomes a
 * TrackDto through cursorToTrip, which depends on the column order held in allColumns.
 */
package com.zenvobex.android.taxista.genericdriver.sqlite.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TrackDataSource {

    // Database fields
    private SQLiteDatabase database;
    private TrackSQLiteHelper dbHelper;
    /**
     * Order matters: cursorToTrip reads columns by index 0 to 3, so id, date, latitude and
     * longitude must stay in this sequence.
     */
    private String[] allColumns = {TrackSQLiteHelper.COLUMN_ID,
            TrackSQLiteHelper.COLUMN_CREATION_DATE,
            TrackSQLiteHelper.COLUMN_LAT,
            TrackSQLiteHelper.COLUMN_LNG};

    public TrackDataSource(Context context) {
        dbHelper = new TrackSQLiteHelper(context);
    }

    /**
     * Must run before any insert, query or delete, since database stays null until then.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public TrackDto createTrip(TrackDto tripDto) {
        ContentValues values = new ContentValues();
        values.put(TrackSQLiteHelper.COLUMN_CREATION_DATE, tripDto.getCreationDate());
        values.put(TrackSQLiteHelper.COLUMN_LAT, tripDto.getLatitude());
        values.put(TrackSQLiteHelper.COLUMN_LNG, tripDto.getLongitude());

        long insertId = database.insert(TrackSQLiteHelper.TABLE_TRIPS, null, values);

        // Reads the new row back by its row id, so the returned TrackDto carries the id that
        // SQLite assigned and not just the values passed in.
        Cursor cursor = database.query(TrackSQLiteHelper.TABLE_TRIPS, allColumns,
                TrackSQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null, null);

        cursor.moveToFirst();

        TrackDto newTripDto = cursorToTrip(cursor);
        cursor.close();

        return newTripDto;
    }

    public void removeAll(){
        database.delete(TrackSQLiteHelper.TABLE_TRIPS, null,
                null);
    }

    public List<TrackDto> getAllTrips() {
        List<TrackDto> tripsDto = new ArrayList<>();

        // Newest first, because ids only grow, so descending id order puts the latest insert at
        // the top. An empty table gives an empty list, since isAfterLast is already true after
        // moveToFirst.
        Cursor cursor = database.query(TrackSQLiteHelper.TABLE_TRIPS, allColumns,
                null, null, null, null, TrackSQLiteHelper.COLUMN_ID + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TrackDto tripDto = cursorToTrip(cursor);
            tripsDto.add(tripDto);
            cursor.moveToNext();
        }

        if(!cursor.isClosed())
            cursor.close();
        return tripsDto;
    }

    private TrackDto cursorToTrip(Cursor cursor) {
        TrackDto tripDto = new TrackDto();
        int i = 0;
        tripDto.setId(cursor.getLong(i++));
        tripDto.setCreationDate(cursor.getString(i++));
        tripDto.setLatitude(cursor.getString(i++));
        tripDto.setLongitude(cursor.getString(i++));

        return tripDto;
    }
}
