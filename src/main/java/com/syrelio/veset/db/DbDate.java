/*
 * Stores a single saved date as text in the "date" table. Each method opens its own DbHelper, runs
 * one statement and closes both the database and the helper, so no connection is held between
 * calls.
 */
package com.syrelio.veset.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for the "date" table, which holds one row: the date of the last city load, as epoch
 * milliseconds in text.
 */
public class DbDate {
    Context context;

    public DbDate(Context context) {
        this.context = context;
    }

    public void add(String date) {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("saveddate", date);

        // Inserts another row each time; when rows are already present, getDate still reads only
        // the first.
        db.insert("date", null, cv);
        db.close();
        dbHelper.close();
    }

    public void update(String date) {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("saveddate", date);

        // A null where clause changes every row. With no rows, nothing is saved, so the first save
        // has to use add.
        db.update("date", cv, null, null);
        db.close();
        dbHelper.close();
    }

    /**
     * Returns the stored date, or "" when there is none.
     */
    public String getDate() {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String date = "";
        Cursor cursor = db.rawQuery("SELECT saveddate FROM date", null);

        // An empty table or a null value leaves the "" default in place.
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            date = cursor.getString(0);
        }

        cursor.close();
        db.close();
        dbHelper.close();
        return date;
    }

    public int getCount() {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM date", null);
        // Counts the rows, which lets a caller choose between add and update.
        int count = cursor.getCount();

        cursor.close();
        db.close();
        dbHelper.close();
        return count;
    }
}
