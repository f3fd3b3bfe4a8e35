/*
 * Plain holder for a tariff's name, id, raw JSON and city id, with no logic beyond field access.
 */
package com.syrelio.veset.models;

public class Tariff {
    private String name, tariffId, json, cityid;

    /**
     * Name, id and JSON start as empty strings, but the city id stays null until setCityId is
     * called.
     */
    public Tariff() {
        setName("");
        setTariffId("");
        setJson("");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTariffid() {
        return tariffId;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getCityId() {
        return cityid;
    }

    public void setCityId(String cityid) {
        this.cityid = cityid;
    }
}
