/*
 * Carries one address as plain fields: an int id and twelve text fields. The constructor sets all
 * twelve to "", so none starts null. FindSource fills street, house, city, placecity, lat and lon
 * from a search reply, and the other fields stay "" there.
 */
package com.syrelio.veset.models;

/**
 * A plain holder for one row of the "addresses" table. Every text field starts as "".
 */
public class Address {
    /**
     * Holds 0 until setId is called.
     */
    private int id;
    /**
     * Coordinates are kept as text, so they need parsing before any arithmetic.
     */
    private String city, street, house, housing, building, porch, apart, hash, favorite, placecity, lat, lon;

    /**
     * The constructor sets the fields to "" through the setters; a later setter call with null
     * would undo that.
     */
    public Address() {
        setCity("");
        setStreet("");
        setHouse("");
        setHousing("");
        setBuilding("");
        setPorch("");
        setApart("");
        setHash("");
        setFavorite("");
        setPlacecity("");
        setLat("");
        setLon("");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getPorch() {
        return porch;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public String getApart() {
        return apart;
    }

    public void setApart(String apart) {
        this.apart = apart;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getPlacecity() {
        return placecity;
    }

    public void setPlacecity(String placecity) {
        this.placecity = placecity;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }
}
