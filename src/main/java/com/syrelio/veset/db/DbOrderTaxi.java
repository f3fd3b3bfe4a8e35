/*
 * Stores taxi orders in the local SQLite orders table and turns rows back into OrderTaxi objects.
 * Each method builds its own DbHelper, opens a writable database, runs one insert, update, query
 * or delete, then closes the database and the helper, so no connection is kept between calls and
 * the Context is the only state held. Writes address columns by name, while both readers copy
 * columns by position into setters, so the two sides agree only while the table's column order
 * matches the indexes the readers use. Update and Delete find rows by the orderid column, not by
 * the row id.
 */
package com.syrelio.veset.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrelio.veset.models.OrderTaxi;

import java.util.ArrayList;
import java.util.List;

public class DbOrderTaxi {
    /**
     * Used only to build a new DbHelper inside each method; no database handle is cached on the
     * instance.
     */
    Context context;

    public DbOrderTaxi(Context context) {
        this.context = context;
    }

    /**
     * Inserts one new row holding every stored field of the order; _id is not put, so the database
     * assigns it. Nothing here checks for an existing row with the same orderid first.
     */
    public void Add(OrderTaxi orderTaxi) {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("cityfrom", orderTaxi.getCityFrom());
        cv.put("cityto", orderTaxi.getCityTo());
        cv.put("sourcefrom", orderTaxi.getSourceFrom());
        cv.put("sourceto", orderTaxi.getSourceTo());
        cv.put("housefrom", orderTaxi.getHouseFrom());
        cv.put("houseto", orderTaxi.getHouseTo());
        cv.put("housingfrom", orderTaxi.getHousingFrom());
        cv.put("housingto", orderTaxi.getHousingTo());
        cv.put("porchfrom", orderTaxi.getPorchFrom());
        cv.put("porchto", orderTaxi.getPorchTo());
        // The pickup coordinates go to lat and lon, the destination ones to tolat and tolon.
        cv.put("lat", orderTaxi.getLatFrom());
        cv.put("lon", orderTaxi.getLonFrom());
        cv.put("tolat", orderTaxi.getLatTo());
        cv.put("tolon", orderTaxi.getLonTo());
        cv.put("price", orderTaxi.getCost());
        cv.put("currency", orderTaxi.getCurrency());
        cv.put("isprior", orderTaxi.getIsPrior());
        cv.put("reverse", orderTaxi.getReverse());
        cv.put("auto", orderTaxi.getCarInfo());
        cv.put("namedriver", orderTaxi.getDriverName());
        cv.put("driverphoto", orderTaxi.getDriverPhoto());
        cv.put("driverrating", orderTaxi.getDriverRating());
        cv.put("dop", orderTaxi.getDopService());
        cv.put("detailcost", orderTaxi.getDetailCost());
        cv.put("comment", orderTaxi.getComment());
        cv.put("orderstatus", orderTaxi.getStatus());
        cv.put("orderstatuslabel", orderTaxi.getStatusLabel());
        cv.put("orderid", orderTaxi.getOrderId());
        cv.put("fio", orderTaxi.getFio());
        cv.put("phone", orderTaxi.getPhone());
        cv.put("timereserve", orderTaxi.getTimeReserveOrder());
        cv.put("dateorder", orderTaxi.getTimeCreateOrder());
        cv.put("tariffid", orderTaxi.getTariffId());
        cv.put("tarifflabel", orderTaxi.getTariffName());
        // The review-confirm flag and the Unix date are kept in columns named second1 and second2;
        // the readers take them back from positions 31 and 32.
        cv.put("second1", orderTaxi.getReviewConfirm());
        cv.put("second2", orderTaxi.getDateUnix());
        cv.put("publicplacefrom", orderTaxi.getPublicPlace());
        cv.put("publicplaceto", orderTaxi.getPublicPlaceTo());
        cv.put("buildingfrom", orderTaxi.getBuildingFrom());
        cv.put("buildingto", orderTaxi.getBuildingTo());
        cv.put("apartfrom", orderTaxi.getApartFrom());
        cv.put("apartto", orderTaxi.getApartTo());

        // The row id that insert returns (-1 on failure) is not used, so callers get no result
        // from this method.
        db.insert("orders", null, cv);
        // Both the database and the helper are closed, so the next call on this object opens the
        // file again.
        db.close();
        dbHelper.close();
    }

    /**
     * Overwrites only priority, price, car, driver name, status, status label and review flag on
     * every row whose orderid equals the order's; addresses, coordinates and all other columns
     * keep their stored values. If no row has that orderid, nothing changes and no row is added.
     */
    public void Update(OrderTaxi orderTaxi) {
        DbHelper dbHelper = new DbHelper(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("isprior", orderTaxi.getIsPrior());
        cv.put("price", orderTaxi.getCost());
        cv.put("auto", orderTaxi.getCarInfo());
        cv.put("namedriver", orderTaxi.getDriverName());
        cv.put("orderstatus", orderTaxi.getStatus());
        cv.put("orderstatuslabel", orderTaxi.getStatusLabel());
        cv.put("second1", orderTaxi.getReviewConfirm());

        db.update("orders", cv, "orderid = ?", new String[]{orderTaxi.getOrderId()});
        db.close();
        dbHelper.close();
    }

    /**
     * Returns every order whose column field equals param, or an empty list when none match. field
     * is spliced into the SQL text, so it must be a column name of the orders table, while param
     * is bound as a value; String.valueOf returns a non-null String unchanged and turns null into
     * the text "null".
     */
    public List<OrderTaxi> getOrderTaxi(String field, String param) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<OrderTaxi> ordersTaxi = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + DbHelper.TABLE_NAME_ORDER + " WHERE " + field + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(param)});
        // moveToFirst returns false on an empty result, so the do-while body is skipped and an
        // empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                OrderTaxi orderTaxi = new OrderTaxi();
                // Columns are read by position: index 0 is the integer row id and 1 through 45 map
                // to fields as listed, with 19, 23 and 29 not read, so any change to the table's
                // column order must be mirrored here and in GetAll.
                orderTaxi.setId(cursor.getInt(0));
                orderTaxi.setCityFrom(cursor.getString(1));
                orderTaxi.setCityTo(cursor.getString(2));
                orderTaxi.setSourceFrom(cursor.getString(3));
                orderTaxi.setSourceTo(cursor.getString(4));
                orderTaxi.setHouseFrom(cursor.getString(5));
                orderTaxi.setHouseTo(cursor.getString(6));
                // Position 7 holds the creation time that Add writes under dateorder, and 8 and 9
                // the phone and name, so positions do not follow the order of the puts in Add.
                orderTaxi.setTimeCreateOrder(cursor.getString(7));
                orderTaxi.setPhone(cursor.getString(8));
                orderTaxi.setFio(cursor.getString(9));
                orderTaxi.setHousingFrom(cursor.getString(10));
                orderTaxi.setHousingTo(cursor.getString(11));
                orderTaxi.setPorchFrom(cursor.getString(12));
                orderTaxi.setPorchTo(cursor.getString(13));
                orderTaxi.setLatFrom(cursor.getString(14));
                orderTaxi.setLonFrom(cursor.getString(15));
                orderTaxi.setOrderId(cursor.getString(16));
                orderTaxi.setStatus(cursor.getString(17));
                orderTaxi.setTimeReserveOrder(cursor.getString(18));
                orderTaxi.setDriverName(cursor.getString(20));
                orderTaxi.setCost(cursor.getString(21));
                orderTaxi.setCarInfo(cursor.getString(22));
                orderTaxi.setDopService(cursor.getString(24));
                orderTaxi.setIsPrior(cursor.getString(25));
                orderTaxi.setDetailCost(cursor.getString(26));
                orderTaxi.setComment(cursor.getString(27));
                orderTaxi.setStatusLabel(cursor.getString(28));
                orderTaxi.setReverse(cursor.getString(30));
                orderTaxi.setReviewConfirm(cursor.getString(31));
                orderTaxi.setDateUnix(cursor.getString(32));
                orderTaxi.setTariffId(cursor.getString(33));
                orderTaxi.setTariffName(cursor.getString(34));
                orderTaxi.setLatTo(cursor.getString(35));
                orderTaxi.setLonTo(cursor.getString(36));
                orderTaxi.setCurrency(cursor.getString(37));
                orderTaxi.setDriverPhoto(cursor.getString(38));
                orderTaxi.setDriverRating(cursor.getString(39));
                orderTaxi.setPublicPlace(cursor.getString(40));
                orderTaxi.setPublicPlaceTo(cursor.getString(41));
                orderTaxi.setBuildingFrom(cursor.getString(42));
                orderTaxi.setBuildingTo(cursor.getString(43));
                orderTaxi.setApartFrom(cursor.getString(44));
                orderTaxi.setApartTo(cursor.getString(45));

                // Добавляем в список
                ordersTaxi.add(orderTaxi);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        dbHelper.close();
        return ordersTaxi;
    }

    /**
     * Same row-to-object mapping as getOrderTaxi, but over the whole table sorted by _id
     * descending, so the row with the highest _id comes first; returns an empty list when the
     * table is empty.
     */
    public List<OrderTaxi> GetAll() {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<OrderTaxi> ordersTaxi = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + DbHelper.TABLE_NAME_ORDER + " ORDER BY _id" + " DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                OrderTaxi orderTaxi = new OrderTaxi();
                orderTaxi.setId(cursor.getInt(0));
                orderTaxi.setCityFrom(cursor.getString(1));
                orderTaxi.setCityTo(cursor.getString(2));
                orderTaxi.setSourceFrom(cursor.getString(3));
                orderTaxi.setSourceTo(cursor.getString(4));
                orderTaxi.setHouseFrom(cursor.getString(5));
                orderTaxi.setHouseTo(cursor.getString(6));
                orderTaxi.setTimeCreateOrder(cursor.getString(7));
                orderTaxi.setPhone(cursor.getString(8));
                orderTaxi.setFio(cursor.getString(9));
                orderTaxi.setHousingFrom(cursor.getString(10));
                orderTaxi.setHousingTo(cursor.getString(11));
                orderTaxi.setPorchFrom(cursor.getString(12));
                orderTaxi.setPorchTo(cursor.getString(13));
                orderTaxi.setLatFrom(cursor.getString(14));
                orderTaxi.setLonFrom(cursor.getString(15));
                orderTaxi.setOrderId(cursor.getString(16));
                orderTaxi.setStatus(cursor.getString(17));
                orderTaxi.setTimeReserveOrder(cursor.getString(18));
                // These indexes must stay identical to those in getOrderTaxi; the two copies of
                // the mapping are kept in step only by hand.
                orderTaxi.setDriverName(cursor.getString(20));
                orderTaxi.setCost(cursor.getString(21));
                orderTaxi.setCarInfo(cursor.getString(22));
                orderTaxi.setDopService(cursor.getString(24));
                orderTaxi.setIsPrior(cursor.getString(25));
                orderTaxi.setDetailCost(cursor.getString(26));
                orderTaxi.setComment(cursor.getString(27));
                orderTaxi.setStatusLabel(cursor.getString(28));
                orderTaxi.setReverse(cursor.getString(30));
                orderTaxi.setReviewConfirm(cursor.getString(31));
                orderTaxi.setDateUnix(cursor.getString(32));
                orderTaxi.setTariffId(cursor.getString(33));
                orderTaxi.setTariffName(cursor.getString(34));
                orderTaxi.setLatTo(cursor.getString(35));
                orderTaxi.setLonTo(cursor.getString(36));
                orderTaxi.setCurrency(cursor.getString(37));
                orderTaxi.setDriverPhoto(cursor.getString(38));
                orderTaxi.setDriverRating(cursor.getString(39));
                orderTaxi.setPublicPlace(cursor.getString(40));
                orderTaxi.setPublicPlaceTo(cursor.getString(41));
                orderTaxi.setBuildingFrom(cursor.getString(42));
                orderTaxi.setBuildingTo(cursor.getString(43));
                orderTaxi.setApartFrom(cursor.getString(44));
                orderTaxi.setApartTo(cursor.getString(45));
                // Добавляем в список
                ordersTaxi.add(orderTaxi);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        dbHelper.close();
        return ordersTaxi;
    }

    /**
     * Removes every row whose orderid equals the given order's; only getOrderId is read, so an
     * object carrying just that id is enough. When no row matches, the table is left unchanged.
     */
    public void Delete(OrderTaxi orderTaxi) {
        DbHelper dbHelper = new DbHelper(context);

        // create or open the database
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("orders", "orderid = ?", new String[]{orderTaxi.getOrderId()});
        db.close();
        dbHelper.close();
    }
}
