/*
 * Mirrors the current order held in AppPreferences. Each field has a matching preference key, and
 * every setter writes both the field and the stored value. The constructor and RefreshOrder load
 * all keys through those setters, ClearOrder blanks them, and the two source getters join the
 * address parts into display text. When other code writes these keys through its own
 * AppPreferences, an instance keeps its old field values until RefreshOrder is called.
 */
package com.syrelio.veset.models;

import android.content.Context;

import com.syrelio.veset.helper.AppPreferences;

public class Order {
    /**
     * This store is shared with every other AppPreferences in the app, because they all open the
     * same file name.
     */
    AppPreferences appPrefs;
    /**
     * Each field holds the last value loaded or set, and a key missing from storage becomes ""
     * here, not null.
     */
    private String
            id, carInfoId,
            fromCity, fromStreet, fromHouse, fromHousing, fromBuilding, fromPorch, fromApart,
            toCity, toStreet, toHouse, toHousing, toBuilding, toPorch, toApart,
            fromLat, fromLon, toLat, toLon,
            date, thisDate,
            carInfo, carInfoColor,
            phone, fio,
            comment;

    /**
     * Loading goes through the setters, so construction also writes every value back, which makes
     * twenty-seven synchronous commits and stores "" under any key that was absent.
     */
    public Order(Context context) {
        appPrefs = new AppPreferences(context);

        // These key names must match the ones AppPreferences.clearOrder and reloadOrder write, or
        // those resets will not reach this object on its next load.
        setId(appPrefs.getText("order_id"));
        setCarInfoId(appPrefs.getText("car_info_id"));

        setFromCity(appPrefs.getText("from_city"));
        setFromStreet(appPrefs.getText("from_street"));
        setFromHouse(appPrefs.getText("from_house"));
        setFromHousing(appPrefs.getText("from_housing"));
        setFromBuilding(appPrefs.getText("from_building"));
        setFromPorch(appPrefs.getText("from_porch"));
        setFromApart(appPrefs.getText("from_apart"));

        setToCity(appPrefs.getText("to_city"));
        setToStreet(appPrefs.getText("to_street"));
        setToHouse(appPrefs.getText("to_house"));
        setToHousing(appPrefs.getText("to_housing"));
        setToBuilding(appPrefs.getText("to_building"));
        setToPorch(appPrefs.getText("to_porch"));
        setToApart(appPrefs.getText("to_apart"));

        setFromLat(appPrefs.getText("from_lat"));
        setFromLon(appPrefs.getText("from_lon"));
        setToLat(appPrefs.getText("to_lat"));
        setToLon(appPrefs.getText("to_lon"));

        setCarInfo(appPrefs.getText("car_info"));
        setCarInfoColor(appPrefs.getText("car_info_color"));

        setDate(appPrefs.getText("date"));
        setThisDate(appPrefs.getText("this_date"));

        // fio and phone are loaded here, but none of ClearOrder, clearOrder or reloadOrder touch
        // them, so they survive order resets.
        setFio(appPrefs.getText("fio"));
        setPhone(appPrefs.getText("phone"));

        setComment(appPrefs.getText("comment"));

    }

    /**
     * Repeats the constructor's reads so the fields catch up with storage changed by other code.
     * It also rewrites each value it reads, again costing twenty-seven commits.
     */
    public void RefreshOrder() {
        setId(appPrefs.getText("order_id"));
        setCarInfoId(appPrefs.getText("car_info_id"));

        setFromCity(appPrefs.getText("from_city"));
        setFromStreet(appPrefs.getText("from_street"));
        setFromHouse(appPrefs.getText("from_house"));
        setFromHousing(appPrefs.getText("from_housing"));
        setFromBuilding(appPrefs.getText("from_building"));
        setFromPorch(appPrefs.getText("from_porch"));
        setFromApart(appPrefs.getText("from_apart"));

        setToCity(appPrefs.getText("to_city"));
        setToStreet(appPrefs.getText("to_street"));
        setToHouse(appPrefs.getText("to_house"));
        setToHousing(appPrefs.getText("to_housing"));
        setToBuilding(appPrefs.getText("to_building"));
        setToPorch(appPrefs.getText("to_porch"));
        setToApart(appPrefs.getText("to_apart"));

        setFromLat(appPrefs.getText("from_lat"));
        setFromLon(appPrefs.getText("from_lon"));
        setToLat(appPrefs.getText("to_lat"));
        setToLon(appPrefs.getText("to_lon"));

        setCarInfo(appPrefs.getText("car_info"));
        setCarInfoColor(appPrefs.getText("car_info_color"));

        setDate(appPrefs.getText("date"));
        setThisDate(appPrefs.getText("this_date"));

        setFio(appPrefs.getText("fio"));
        setPhone(appPrefs.getText("phone"));

        setComment(appPrefs.getText("comment"));
    }

    /**
     * Blanks the stored order and the in-memory fields together, covering the keys the constructor
     * loads except fio and phone.
     */
    public void ClearOrder() {
        // setId on the next line saves "" under the same key and overwrites this "0"; car_info_id
        // below ends up empty in the same way.
        appPrefs.saveText("order_id", "0");
        setId("");
        appPrefs.saveText("car_info_id", "0");
        setCarInfoId("");

        appPrefs.saveText("from_city", "");
        appPrefs.saveText("from_street", "");
        appPrefs.saveText("from_house", "");
        appPrefs.saveText("from_housing", "");
        appPrefs.saveText("from_building", "");
        appPrefs.saveText("from_porch", "");
        appPrefs.saveText("from_apart", "");

        setFromCity("");
        setFromStreet("");
        setFromHouse("");
        setFromHousing("");
        setFromBuilding("");
        setFromPorch("");
        setFromApart("");

        appPrefs.saveText("comment", "");
        setComment("");

        // Only the extra-service selection is cleared here; tariff_id, tab_tariff_radio and
        // date_unix keep their stored values.
        appPrefs.saveText("tab_tariff_checkbox",  "");

        appPrefs.saveText("to_city", "");
        appPrefs.saveText("to_street", "");
        appPrefs.saveText("to_house", "");
        appPrefs.saveText("to_housing", "");
        appPrefs.saveText("to_building", "");
        appPrefs.saveText("to_porch", "");
        appPrefs.saveText("to_apart", "");

        setToCity("");
        setToStreet("");
        setToHouse("");
        setToHousing("");
        setToBuilding("");
        setToPorch("");
        setToApart("");

        // Coordinates are kept as strings, so a cleared point reads back as "" rather than a
        // number.
        appPrefs.saveText("from_lat", "");
        appPrefs.saveText("from_lon", "");
        appPrefs.saveText("to_lat", "");
        appPrefs.saveText("to_lon", "");

        setFromLat("");
        setFromLon("");
        setToLat("");
        setToLon("");

        // this_order_id and car_info_number are not cleared here; of the code shown, only
        // AppPreferences.clearOrder and reloadOrder reset them.
        appPrefs.saveText("car_info", "");
        appPrefs.saveText("car_info_color", "");

        setCarInfo("");
        setCarInfoColor("");

        appPrefs.saveText("date", "");
        setDate("");

        appPrefs.saveText("this_date", "");
        setThisDate("");
    }

    /**
     * Joins city, street and house with single spaces and does no emptiness check. For example,
     * "Город", "Ленина" and "5" give "Город Ленина 5", empty parts still leave their spaces, and a
     * field set to null prints as "null".
     */
    public String getFromSource()
    {
        return getFromCity()+" "+getFromStreet()+" "+getFromHouse();
    }

    /**
     * Unlike getFromSource, this returns "" when no destination street is stored. The check reads
     * to_street from storage rather than the field, so a value written by other code decides the
     * result even before RefreshOrder runs.
     */
    public String getToSource()
    {
        if (appPrefs.getText("to_street").length() >0)
            return getToCity()+" "+getToStreet()+" "+getToHouse();
        return  "";
    }

    /**
     * Getters return cached fields only. Apart from loading, getToSource is the one method here
     * that reads storage directly.
     */
    public String getId() {
        return id;
    }

    /**
     * Every setter follows this pattern of assigning the field and then committing the same value
     * under its key, so one call costs one synchronous write.
     */
    public void setId(String id) {
        this.id = id;
        appPrefs.saveText("order_id", id);
    }

    public String getCarInfoId() {
        return carInfoId;
    }

    public void setCarInfoId(String carInfoId) {
        this.carInfoId = carInfoId;
        appPrefs.saveText("car_info_id", carInfoId);
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
        appPrefs.saveText("from_city", fromCity);
    }

    public String getFromStreet() {
        return fromStreet;
    }

    public void setFromStreet(String fromStreet) {
        this.fromStreet = fromStreet;
        appPrefs.saveText("from_street", fromStreet);
    }

    public String getFromHouse() {
        return fromHouse;
    }

    public void setFromHouse(String fromHouse) {
        this.fromHouse = fromHouse;
        appPrefs.saveText("from_house", fromHouse);
    }

    public String getFromHousing() {
        return fromHousing;
    }

    public void setFromHousing(String fromHousing) {
        this.fromHousing = fromHousing;
        appPrefs.saveText("from_housing", fromHousing);
    }

    public String getFromBuilding() {
        return fromBuilding;
    }

    public void setFromBuilding(String fromBuilding) {
        this.fromBuilding = fromBuilding;
        appPrefs.saveText("from_building", fromBuilding);
    }

    public String getFromPorch() {
        return fromPorch;
    }

    public void setFromPorch(String fromPorch) {
        this.fromPorch = fromPorch;
        appPrefs.saveText("from_porch", fromPorch);
    }

    public String getFromApart() {
        return fromApart;
    }

    public void setFromApart(String fromApart) {
        this.fromApart = fromApart;
        appPrefs.saveText("from_apart", fromApart);
    }

    public String getToCity() {
        return toCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
        appPrefs.saveText("to_city", toCity);
    }

    public String getToStreet() {
        return toStreet;
    }

    public void setToStreet(String toStreet) {
        this.toStreet = toStreet;
        appPrefs.saveText("to_street", toStreet);
    }

    public String getToHouse() {
        return toHouse;
    }

    public void setToHouse(String toHouse) {
        this.toHouse = toHouse;
        appPrefs.saveText("to_house", toHouse);
    }

    public String getToHousing() {
        return toHousing;
    }

    public void setToHousing(String toHousing) {
        this.toHousing = toHousing;
        appPrefs.saveText("to_housing", toHousing);
    }

    public String getToBuilding() {
        return toBuilding;
    }

    public void setToBuilding(String toBuilding) {
        this.toBuilding = toBuilding;
        appPrefs.saveText("to_building", toBuilding);
    }

    public String getToPorch() {
        return toPorch;
    }

    public void setToPorch(String toPorch) {
        this.toPorch = toPorch;
        appPrefs.saveText("to_porch", toPorch);
    }

    public String getToApart() {
        return toApart;
    }

    public void setToApart(String toApart) {
        this.toApart = toApart;
        appPrefs.saveText("to_apart", toApart);
    }

    public String getFromLat() {
        return fromLat;
    }

    /**
     * Latitude and longitude pass through as text, with no parsing or range check in either
     * direction.
     */
    public void setFromLat(String fromLat) {
        this.fromLat = fromLat;
        appPrefs.saveText("from_lat", fromLat);
    }

    public String getFromLon() {
        return fromLon;
    }

    public void setFromLon(String fromLon) {
        this.fromLon = fromLon;
        appPrefs.saveText("from_lon", fromLon);
    }

    public String getToLat() {
        return toLat;
    }

    public void setToLat(String toLat) {
        this.toLat = toLat;
        appPrefs.saveText("to_lat", toLat);
    }

    public String getToLon() {
        return toLon;
    }

    public void setToLon(String toLon) {
        this.toLon = toLon;
        appPrefs.saveText("to_lon", toLon);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        appPrefs.saveText("date", date);
    }

    public String getThisDate() {
        return thisDate;
    }

    public void setThisDate(String thisDate) {
        this.thisDate = thisDate;
        appPrefs.saveText("this_date", thisDate);
    }

    public String getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
        appPrefs.saveText("car_info", carInfo);
    }

    public String getCarInfoColor() {
        return carInfoColor;
    }

    public void setCarInfoColor(String carInfoColor) {
        this.carInfoColor = carInfoColor;
        appPrefs.saveText("car_info_color", carInfoColor);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        appPrefs.saveText("phone", phone);
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
        appPrefs.saveText("fio", fio);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        appPrefs.saveText("comment", comment);
    }
}
