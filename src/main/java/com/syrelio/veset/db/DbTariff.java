/*
 * Keeps tariff records in the local tariffs table: Add inserts one, getTariff and GetAll read them
 * back, and DeleteAll empties the table. Each method opens its own DbHelper and closes the
 * database and helper before returning, with only the Context kept between calls. Both readers map
 * columns 1 to 4 by position onto name, tariff id, JSON and city id and never read column 0, so
 * returned Tariff objects carry no row id.
 */
package com.syrelio.veset.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrelio.veset.models.Tariff;

import java.util.ArrayList;
import java.util.List;

public class DbTariff {
    Context context;

    public DbTariff(Context context) {
        this.context = context;
    }

    /**
     * Inserts a new row; no existing row with the same tariffid is checked for or replaced here.
     */
    public void Add(Tariff tariff) {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", tariff.getName());
        cv.put("tariffid", tariff.getTariffid());
        cv.put("json", tariff.getJson());
        cv.put("cityid", tariff.getCityId());

        db.insert("tariffs", null, cv);
        db.close();
        dbHelper.close();
    }

    /**
     * Returns tariffs whose column field equals param, or an empty list; field goes into the SQL
     * text and must be a tariffs column name, while param is bound as a value.
     */
    public List<Tariff> getTariff(String field, String param){
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<Tariff> tariffs = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + DbHelper.TABLE_NAME_TARIFF + " WHERE " + field + "=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(param)});

        if (cursor.moveToFirst()) {
            do {
                Tariff tariff = new Tariff();
                tariff.setName(cursor.getString(1));
                tariff.setTariffId(cursor.getString(2));
                tariff.setJson(cursor.getString(3));
                tariff.setCityId(cursor.getString(4));
                // Добавляем в список
                tariffs.add(tariff);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        dbHelper.close();
        return tariffs;
    }

    /**
     * No ORDER BY is given, so the list comes back in whatever order SQLite returns the rows.
     */
    public List<Tariff> GetAll(){
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<Tariff> tariffs = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + DbHelper.TABLE_NAME_TARIFF;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Tariff tariff = new Tariff();
                tariff.setName(cursor.getString(1));
                tariff.setTariffId(cursor.getString(2));
                tariff.setJson(cursor.getString(3));
                tariff.setCityId(cursor.getString(4));
                tariffs.add(tariff);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        dbHelper.close();
        return tariffs;
    }

    public void DeleteAll() {
        DbHelper dbHelper = new DbHelper(context);

        // create or open the database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A null where clause makes delete remove every row of the tariffs table.
        db.delete("tariffs", null, null);
        db.close();
        dbHelper.close();
    }
}
