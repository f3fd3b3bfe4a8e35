/*
 * Keeps local city records in the city table, each holding a name, a city id and a JSON text. Add
 * inserts one row, getCity and GetAll read rows back into City objects, and DeleteAll empties the
 * table. Each method opens and closes its own DbHelper database, so no connection is held between
 * calls.
 */
package com.syrelio.veset.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrelio.veset.models.City;

import java.util.ArrayList;
import java.util.List;

public class DbCity {
    List<City> mCityList;
    Context context;

    public DbCity(Context context) {
        this.context = context;
    }

    public void Add(City city)
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name",city.getName());
        cv.put("cityid",city.getCityId());
        cv.put("json",city.getJson());
        db.insert( "city",null,cv);
        db.close();
        dbh.close();
    }

    public List<City> getCity(String field, String param)
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        List <City> list=new ArrayList<City>();
        City city;
        // field is concatenated into the SQL and must name a column of city, while param is bound
        // as the value. No match gives an empty list.
        String  selectquery="SELECT * FROM city WHERE "+field+"=?";
        Cursor cursor=db.rawQuery(selectquery, new String[]{String.valueOf(param)});
        if (cursor.moveToFirst())
        {
            do
            {
                city = new City();
                // Column 0, the row _id, is not read, so returned City objects carry only name,
                // cityid and json, taken from indexes 1 to 3.
                city.setName(cursor.getString(1));
                city.setCityId(cursor.getString(2));
                city.setJson(cursor.getString(3));

                list.add(city);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        dbh.close();
        return list;
    }

    public List<City> GetAll()
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        List <City> list=new ArrayList<City>();
        City city;
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        String  selectquery="SELECT * FROM "+DbHelper.TABLE_NAME_CITY;
        Cursor cursor=db.rawQuery(selectquery,null);
        if (cursor.moveToFirst())
        {
            do
            {
                city = new City();
                city.setName(cursor.getString(1));
                city.setCityId(cursor.getString(2));
                city.setJson(cursor.getString(3));

                list.add(city);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        dbh.close();
        return list;
    }

    public void DeleteAll() {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // A null where clause deletes every row. With AUTOINCREMENT, later inserts continue from
        // the old highest _id instead of restarting at 1.
        db.delete(DbHelper.TABLE_NAME_CITY, null, null);
        db.close();
        dbh.close();
    }
}
