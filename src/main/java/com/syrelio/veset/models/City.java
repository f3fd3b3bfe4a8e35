package com.syrelio.veset.models;

/**
 * A plain holder for one row of the "city" table. name, cityId and json start as "".
 */
public class City {
    /**
     * cityId is text, not a number, so callers compare it with equals().
     */
    private String name, cityId, json;

    /**
     * After this no getter returns null unless a setter is given one.
     */
    public City() {
        setName("");
        setCityId("");
        setJson("");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
