/*
 * Stores Address records in the addresses table of the app's SQLite database through DbHelper.
 * Each method opens its own helper and writable database, runs one insert, update, query or
 * delete, and closes both before returning, so no connection is held between calls. Reads map
 * columns by position, following the column order in DbHelper's create statement.
 */
package com.syrelio.veset.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrelio.veset.models.Address;

import java.util.ArrayList;
import java.util.List;

public class DbAddress {
    Context context;

    public DbAddress(Context context) {
        this.context = context;
    }

    /**
     * Inserts a new row. _id is left to autoincrement, so the object's id is not written and is
     * not set from the insert. The username, second and userid columns stay null.
     */
    public void Add(Address address)
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("city",address.getCity());
        cv.put("street",address.getStreet());
        cv.put("house",address.getHouse());
        cv.put("housing",address.getHousing());
        cv.put("building",address.getBuilding());
        cv.put("porch",address.getPorch());
        cv.put("hash",address.getHash());
        cv.put("favorite",address.getFavorite());
        cv.put("placecity",address.getPlacecity());
        cv.put("lat",address.getLat());
        cv.put("lon",address.getLon());
        cv.put("apart",address.getApart());
        db.insert( "addresses",null,cv);
        db.close();
        dbh.close();
    }

    /**
     * Matches the row by address.getId() and rewrites the listed fields. placecity, lat and lon
     * are not in the value set, so their stored values are kept.
     */
    public void Update(Address address) {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("city", address.getCity());
        values.put("street", address.getStreet());
        values.put("house", address.getHouse());
        values.put("housing", address.getHousing());
        values.put("building", address.getBuilding());
        values.put("porch", address.getPorch());
        values.put("hash", address.getHash());
        values.put("favorite", address.getFavorite());
        values.put("apart", address.getApart());
        db.update("addresses", values, "_id" + " = ?",
                new String[]{String.valueOf(address.getId())});
        db.close();
        dbh.close();
    }

    /**
     * Returns every row whose column field equals param, as a list that is empty when nothing
     * matches. field is placed into the SQL text directly while param is bound, so field must be
     * an existing column name, for example getAddress("hash", h).
     */
    public List<Address> getAddress(String field, String param)
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        List <Address> list=new ArrayList<Address>();
        Address address;
        String  selectquery="SELECT * FROM addresses WHERE "+field+"=?";
        Cursor cursor=db.rawQuery(selectquery, new String[]{String.valueOf(param)});
        // moveToFirst is false for an empty result, so the do-while body never runs on a cursor
        // without rows.
        if (cursor.moveToFirst())
        {
            do
            {
                address = new Address();
                address.setId(cursor.getInt(0));
                address.setCity(cursor.getString(1));

                address.setStreet(cursor.getString(2));
                address.setHouse(cursor.getString(3));
                address.setHousing(cursor.getString(4));
                address.setBuilding(cursor.getString(5));
                address.setPorch(cursor.getString(6));
                address.setHash(cursor.getString(7));
                address.setFavorite(cursor.getString(8));
                // Indexes 9 to 11 (username, second, userid) are skipped, which makes 12 placecity
                // and 15 apart in DbHelper's column order.
                address.setPlacecity(cursor.getString(12));
                address.setLat(cursor.getString(13));
                address.setLon(cursor.getString(14));
                address.setApart(cursor.getString(15));

                list.add(address);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        dbh.close();
        return list;
    }

    public List<Address> GetAll()
    {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        List <Address> list=new ArrayList<Address>();
        Address address;
        // _id grows with each insert, so descending order puts the most recently added address at
        // index 0.
        String  selectquery="SELECT * FROM "+DbHelper.TABLE_NAME_ADDRESS + " ORDER BY _id DESC";
        Cursor cursor=db.rawQuery(selectquery,null);
        if (cursor.moveToFirst())
        {
            do
            {
                address = new Address();
                address.setId(cursor.getInt(0));
                address.setCity(cursor.getString(1));

                 address.setStreet(cursor.getString(2));
                address.setHouse(cursor.getString(3));
                address.setHousing(cursor.getString(4));
                address.setBuilding(cursor.getString(5));
                address.setPorch(cursor.getString(6));
                address.setHash(cursor.getString(7));
                address.setFavorite(cursor.getString(8));
                address.setPlacecity(cursor.getString(12));
                address.setLat(cursor.getString(13));
                address.setLon(cursor.getString(14));
                address.setApart(cursor.getString(15));

                list.add(address);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        dbh.close();
        return list;
    }

    /**
     * Deletes by id only; an address whose id matches no _id deletes nothing.
     */
    public void Delete(Address address) {
        DbHelper dbh = new DbHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(DbHelper.TABLE_NAME_ADDRESS, "_id" + " = ?",
                new String[] {String.valueOf(address.getId())});
        db.close();
        dbh.close();
    }
}
