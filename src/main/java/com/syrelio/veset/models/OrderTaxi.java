/*
 * Holds one order as plain text fields plus an int id. The no-argument constructor sets every text
 * field to "". The Context constructor runs it first and then copies twelve values from
 * AppPreferences, covering the city, street, house and coordinates of both points, plus the
 * tariff. Fields not read from preferences stay "" until they are set. Values such as cost, status
 * and coordinates are all held as text, so comparisons go through equals and any arithmetic needs
 * parsing first.
 */
package com.syrelio.veset.models;

import android.content.Context;

import com.syrelio.veset.helper.AppPreferences;

/**
 * One order, as a row of the "orders" table. Every text field starts as "", so callers may call
 * length() and equals() on any of them.
 */
public class OrderTaxi {
    /**
     * Holds 0 until setId is called.
     */
    private int id;
    /**
     * The fields come in From/To pairs, one for each end of the trip.
     */
    private String cityFrom, cityTo, sourceFrom, sourceTo, houseFrom, houseTo;
    private String housingFrom, housingTo, porchFrom, porchTo, buildingFrom, buildingTo;
    private String apartFrom, apartTo, latFrom, lonFrom, latTo, lonTo;
    private String publicPlace, publicPlaceTo, timeCreateOrder, timeReserveOrder, phone, fio;
    private String orderId, status, statusLabel, driverName, driverPhoto, driverRating;
    private String cost, currency, carInfo, tariffId, tariffName, dopService;
    private String isPrior, detailCost, comment, reverse, reviewConfirm, dateUnix;

    public OrderTaxi() {
        // Each chain assigns right to left, so every field in it gets the same "" literal.
        cityFrom = cityTo = sourceFrom = sourceTo = houseFrom = houseTo = "";
        housingFrom = housingTo = porchFrom = porchTo = buildingFrom = buildingTo = "";
        apartFrom = apartTo = latFrom = lonFrom = latTo = lonTo = "";
        publicPlace = publicPlaceTo = timeCreateOrder = timeReserveOrder = phone = fio = "";
        orderId = status = statusLabel = driverName = driverPhoto = driverRating = "";
        cost = currency = carInfo = tariffId = tariffName = dopService = "";
        isPrior = detailCost = comment = reverse = reviewConfirm = dateUnix = "";
    }

    /**
     * The order being made: the fields the cost request reads, taken from the keys that
     * TaskCreateOrder sends for them.
     */
    public OrderTaxi(Context context) {
        // Runs first, so every field this constructor does not set is "".
        this();
        // A new AppPreferences is made for each order built this way.
        AppPreferences appPrefs = new AppPreferences(context);
        // These twelve fields carry whatever getText returns; the "" start holds for them only if
        // getText gives "" for an unset key.
        setCityFrom(appPrefs.getText("from_city"));
        setCityTo(appPrefs.getText("to_city"));
        // The street names go into the source fields.
        setSourceFrom(appPrefs.getText("from_street"));
        setSourceTo(appPrefs.getText("to_street"));
        setHouseFrom(appPrefs.getText("from_house"));
        setHouseTo(appPrefs.getText("to_house"));
        // Coordinates are copied as text, unparsed.
        setLatFrom(appPrefs.getText("from_lat"));
        setLonFrom(appPrefs.getText("from_lon"));
        setLatTo(appPrefs.getText("to_lat"));
        setLonTo(appPrefs.getText("to_lon"));
        setTariffId(appPrefs.getText("tariff_id"));
        // The tariff name is read from the "tab_tariff_radio" key.
        setTariffName(appPrefs.getText("tab_tariff_radio"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Getters return the field as it is: "" if it was never set, or whatever the last setter call
     * stored, null included.
     */
    public String getCityFrom() {
        return cityFrom;
    }

    public void setCityFrom(String cityFrom) {
        this.cityFrom = cityFrom;
    }

    public String getCityTo() {
        return cityTo;
    }

    public void setCityTo(String cityTo) {
        this.cityTo = cityTo;
    }

    public String getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(String sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    public String getSourceTo() {
        return sourceTo;
    }

    public void setSourceTo(String sourceTo) {
        this.sourceTo = sourceTo;
    }

    public String getHouseFrom() {
        return houseFrom;
    }

    public void setHouseFrom(String houseFrom) {
        this.houseFrom = houseFrom;
    }

    public String getHouseTo() {
        return houseTo;
    }

    public void setHouseTo(String houseTo) {
        this.houseTo = houseTo;
    }

    public String getHousingFrom() {
        return housingFrom;
    }

    public void setHousingFrom(String housingFrom) {
        this.housingFrom = housingFrom;
    }

    public String getHousingTo() {
        return housingTo;
    }

    public void setHousingTo(String housingTo) {
        this.housingTo = housingTo;
    }

    public String getPorchFrom() {
        return porchFrom;
    }

    public void setPorchFrom(String porchFrom) {
        this.porchFrom = porchFrom;
    }

    public String getPorchTo() {
        return porchTo;
    }

    public void setPorchTo(String porchTo) {
        this.porchTo = porchTo;
    }

    public String getBuildingFrom() {
        return buildingFrom;
    }

    public void setBuildingFrom(String buildingFrom) {
        this.buildingFrom = buildingFrom;
    }

    public String getBuildingTo() {
        return buildingTo;
    }

    public void setBuildingTo(String buildingTo) {
        this.buildingTo = buildingTo;
    }

    public String getApartFrom() {
        return apartFrom;
    }

    public void setApartFrom(String apartFrom) {
        this.apartFrom = apartFrom;
    }

    public String getApartTo() {
        return apartTo;
    }

    public void setApartTo(String apartTo) {
        this.apartTo = apartTo;
    }

    public String getLatFrom() {
        return latFrom;
    }

    public void setLatFrom(String latFrom) {
        this.latFrom = latFrom;
    }

    public String getLonFrom() {
        return lonFrom;
    }

    public void setLonFrom(String lonFrom) {
        this.lonFrom = lonFrom;
    }

    public String getLatTo() {
        return latTo;
    }

    public void setLatTo(String latTo) {
        this.latTo = latTo;
    }

    public String getLonTo() {
        return lonTo;
    }

    public void setLonTo(String lonTo) {
        this.lonTo = lonTo;
    }

    public String getPublicPlace() {
        return publicPlace;
    }

    public void setPublicPlace(String publicPlace) {
        this.publicPlace = publicPlace;
    }

    public String getPublicPlaceTo() {
        return publicPlaceTo;
    }

    public void setPublicPlaceTo(String publicPlaceTo) {
        this.publicPlaceTo = publicPlaceTo;
    }

    /**
     * The times are kept as text; the class does no formatting or parsing.
     */
    public String getTimeCreateOrder() {
        return timeCreateOrder;
    }

    public void setTimeCreateOrder(String timeCreateOrder) {
        this.timeCreateOrder = timeCreateOrder;
    }

    public String getTimeReserveOrder() {
        return timeReserveOrder;
    }

    public void setTimeReserveOrder(String timeReserveOrder) {
        this.timeReserveOrder = timeReserveOrder;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    /**
     * The order id is text, so "7" and "07" are different ids under equals.
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public String getDriverRating() {
        return driverRating;
    }

    public void setDriverRating(String driverRating) {
        this.driverRating = driverRating;
    }

    /**
     * The cost is text, and its currency is kept apart in currency.
     */
    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public String getTariffId() {
        return tariffId;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public String getDopService() {
        return dopService;
    }

    public void setDopService(String dopService) {
        this.dopService = dopService;
    }

    /**
     * Held as text, so a flag is tested with equals on the exact value.
     */
    public String getIsPrior() {
        return isPrior;
    }

    public void setIsPrior(String isPrior) {
        this.isPrior = isPrior;
    }

    public String getDetailCost() {
        return detailCost;
    }

    public void setDetailCost(String detailCost) {
        this.detailCost = detailCost;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public String getReviewConfirm() {
        return reviewConfirm;
    }

    public void setReviewConfirm(String reviewConfirm) {
        this.reviewConfirm = reviewConfirm;
    }

    /**
     * Held as text, so ordering by string puts "9" after "10"; parse it before ordering by value.
     */
    public String getDateUnix() {
        return dateUnix;
    }

    /**
     * A null passed to any setter stays in the field; only the constructors guarantee "".
     */
    public void setDateUnix(String dateUnix) {
        this.dateUnix = dateUnix;
    }
}
