/*
 * Defines the app's SQLite database file and its six tables, and creates or rebuilds them through
 * Android's SQLiteOpenHelper callbacks. The DAO classes build a helper for each operation and read
 * columns by position, so the column order in these create statements is part of their contract.
 * onCreate runs when the file does not exist yet. onUpgrade runs when the stored version is below
 * DB_VERSION; it drops every table before calling onCreate, so stored rows are discarded rather
 * than migrated.
 */
package com.syrelio.veset.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME_TARIFF = "tariffs";
    public static final String TABLE_NAME_ORDER = "orders";
    public static final String TABLE_NAME_ADDRESS = "addresses";
    public static final String TABLE_NAME_CITY = "city";
    public static final String TABLE_NAME_CARD = "cards";
    public static final String TABLE_NAME_DATE = "date";


    Context context;
    /**
     * Raising this number makes the next open call onUpgrade, which drops and recreates all
     * tables.
     */
    private static final int DB_VERSION = 16;
    private static final String DB_NAME = "taxi.db";

    /**
     * Positions matter: DbAddress reads _id at 0, city through favorite at 1 to 8, and placecity,
     * lat, lon and apart at 12 to 15. username, second and userid sit at 9 to 11. Adding or moving
     * a column here shifts those indexes.
     */
    private static final String CREATE_TABLE_ADDRESS = "create table " + TABLE_NAME_ADDRESS + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "city text, " +
            "street text, " +
            "house text, " +
            "housing text, " +
            "building text, " +
            "porch text, " +
            "hash text, " +
            "favorite text, " +
            "username text, " +
            "second text, " +
            "userid integer, " +
            "placecity text, " +
            "lat text, " +
            "lon text, " +
            "apart text);";

    /**
     * Every column except _id and userid is text, so values such as price, coordinates and the
     * order date are stored as strings.
     */
    private static final String CREATE_TABLE_ORDER = "create table " + TABLE_NAME_ORDER + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "cityfrom text, " +
            "cityto text, " +
            "sourcefrom text, " +
            "sourceto text, " +
            "housefrom text, " +
            "houseto text, " +
            "dateorder text, " +
            "phone text, " +
            "fio text, " +
            "housingfrom text, " +
            "housingto text, " +
            "porchfrom text, " +
            "porchto text, " +
            "lat text, " +
            "lon text, " +
            "orderid text, " +
            "orderstatus text, " +
            "timereserve text, " +
            "hash text, " +
            "namedriver text, " +
            "price text, " +
            "auto text, " +
            "tariff text, " +
            "dop text, " +
            "isprior text, " +
            "detailcost text, " +
            "comment text, " +
            "orderstatuslabel text, " +
            "userid integer, " +
            "reverse text, " +
            "second1 text, " +
            "second2 text, " +
            "tariffid text, " +
            "tarifflabel text, " +
            "tolat text, " +
            "tolon text, " +
            "currency text, " +
            "driverphoto text, " +
            "driverrating text, " +

            "publicplacefrom text, " +
            "publicplaceto text, " +
            "buildingfrom text, " +
            "buildingto text, " +
            "apartfrom text, " +
            "apartto text);";

    /**
     * Each tariff row holds a name, a tariff id, raw JSON and the city id it belongs to. cityid is
     * plain text with no foreign key constraint.
     */
    private static final String CREATE_TABLE_TARIFF = "create table " + TABLE_NAME_TARIFF + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "name text, " +
            "tariffid text, " +
            "json text, " +
            "cityid text);";

    /**
     * The column order name, cityid, json matches DbCity's reads at indexes 1, 2 and 3.
     */
    private static final String CREATE_TABLE_CITY = "create table " + TABLE_NAME_CITY + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "name text, " +
            "cityid text, " +
            "json text);";

    private static final String CREATE_TABLE_CARD = "create table " + TABLE_NAME_CARD + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "type text, " +
            "numbercard text, " +
            "holder text, " +
            "data text, " +
            "cvv text);";

    private static final String CREATE_TABLE_DATE = "create table " + TABLE_NAME_DATE + " ( " +
            "_id" + " integer primary key autoincrement, " +
            "saveddate text);";

    public DbHelper(Context context){
        // A null cursor factory means SQLite's default cursors are used. The file is opened only
        // on the first getWritableDatabase or getReadableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All six tables are created in one pass, and onUpgrade relies on this to rebuild the
        // schema after dropping them.
        db.execSQL(CREATE_TABLE_TARIFF);
        db.execSQL(CREATE_TABLE_ORDER);
        db.execSQL(CREATE_TABLE_ADDRESS);
        db.execSQL(CREATE_TABLE_CITY);
        db.execSQL(CREATE_TABLE_CARD);
        db.execSQL(CREATE_TABLE_DATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each drop has its own try, so a table that is already missing only prints an error, and
        // the remaining drops still run.
        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_ADDRESS);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_ORDER);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_TARIFF);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_CITY);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_CARD);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE " + TABLE_NAME_DATE);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recreates the empty schema at the new version; no earlier rows survive this step.
        onCreate(db);
    }
}
