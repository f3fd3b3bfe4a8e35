/*
 * Wraps one private SharedPreferences file, named after this class, as a string key-value store
 * for the current order and settings. One editor is created in the constructor and reused, and
 * every saveText commits synchronously, so each call writes to storage before it returns.
 * clearOrder and reloadOrder write the same group of order keys: the first blanks them and the
 * second fills them from an OrderTaxi.
 */
package com.syrelio.veset.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrelio.veset.models.OrderTaxi;

public class AppPreferences {
    private static final String APP_SHARED_PREFS = AppPreferences.class
            .getSimpleName();
    private SharedPreferences _sharedPrefs;
    private SharedPreferences.Editor _prefsEditor;

    public AppPreferences(Context context) {
        this._sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
                Context.MODE_PRIVATE);
        this._prefsEditor = _sharedPrefs.edit();
    }

    /**
     * Получить значение по ключу KEY
     *
     * @param key
     * - строка с ключом поиска
     * @return - полученное значение, или пустая строка
     */
    public String getText(String key) {
        // Missing keys read back as an empty string rather than null.
        return _sharedPrefs.getString(key, "");
    }

    /**
     * Сохранить в базе значение по Ключу KEY
     *
     * @param key
     * - строка с ключом поиска
     * @param text
     * - строка для сохранения
     */
    public void saveText(String key, String text) {
        _prefsEditor.putString(key, text);
        // commit blocks until the write finishes, so a caller that saves many keys pays one
        // synchronous write per key.
        _prefsEditor.commit();
    }

// clear order
public void clearOrder() {
    saveText("this_order_id", "");
    saveText("order_id", "");
    // car_info_id resets to "0" and tariff_id below resets to the text "null" instead of an empty
    // string, so code reading those keys sees these values after a reset.
    saveText("car_info_id", "0");

    saveText("from_city", "");
    saveText("from_street", "");
    saveText("from_house", "");
    saveText("from_lat", "");
    saveText("from_lon", "");

    saveText("to_lat", "");
    saveText("to_lon", "");
    saveText("to_city", "");
    saveText("to_street", "");
    saveText("to_house", "");
    saveText("car_info", "");
    saveText("car_info_color", "");
    saveText("car_info_number", "");

    saveText("date", "");
    saveText("this_date", "");

    saveText("from_housing", "");
    saveText("to_housing", "");

    saveText("from_building", "");
    saveText("to_building", "");
    saveText("from_porch", "");
    saveText("to_porch", "");
    saveText("from_apart", "");
    saveText("to_apart", "");
    // tarif
    saveText("tab_tariff_radio", "");
    saveText("tariff_id", "null");
    saveText("tab_tariff_checkbox", "");
    // date_unix is cleared here but left untouched by reloadOrder.
    saveText("date_unix", "");
    saveText("comment", "");
}

    /**
     * Repeats an earlier order. Addresses, coordinates, housing, porch, apartment, tariff and
     * comment come from orderTaxi, while ids, car details, dates and buildings are blanked as for
     * a new order. orderTaxi must not be null, because every value is read through its getters.
     */
    public void reloadOrder(OrderTaxi orderTaxi) {
        saveText("this_order_id", "");
        saveText("order_id", "");
        saveText("car_info_id", "0");

        saveText("from_city", orderTaxi.getCityFrom());
        saveText("from_street", orderTaxi.getSourceFrom());
        saveText("from_house", orderTaxi.getHouseFrom());

        saveText("from_lat", orderTaxi.getLatFrom());
        saveText("from_lon", orderTaxi.getLonFrom());

        saveText("to_lat", orderTaxi.getLatTo());
        saveText("to_lon", orderTaxi.getLonTo());

        saveText("to_city", orderTaxi.getCityTo());
        saveText("to_street", orderTaxi.getSourceTo());
        saveText("to_house", orderTaxi.getHouseTo());

        saveText("car_info", "");
        saveText("car_info_color", "");
        saveText("car_info_number", "");

        saveText("date", "");
        saveText("this_date", "");

        saveText("from_housing", orderTaxi.getHousingFrom());
        saveText("to_housing", orderTaxi.getHousingTo());

        saveText("from_building", "");
        saveText("to_building", "");
        saveText("from_porch", orderTaxi.getPorchFrom());
        saveText("to_porch", orderTaxi.getPorchTo());
        saveText("from_apart", orderTaxi.getApartFrom());
        saveText("to_apart", orderTaxi.getApartTo());
        // tarif
        saveText("tab_tariff_radio", orderTaxi.getTariffName());
        saveText("tariff_id", orderTaxi.getTariffId());
        saveText("tab_tariff_checkbox", orderTaxi.getDopService());

        saveText("comment", orderTaxi.getComment());
    }
}
