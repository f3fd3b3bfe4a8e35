/*
 * A map balloon for one car that shows its description, colour and number and, on a tap, stores
 * these values and the car id in app preferences. SetTextView must run before any tap, because the
 * click handler reads only the fields it fills.
 */
package com.syrelio.veset;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrelio.veset.helper.AppPreferences;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Balloon of a free car on the main map; a tap on it picks that car for the order.
 */
public class yMapsBalloonItem extends BalloonItem {

    Context context;
    TextView balloon_text;
    String description, color, number, id;

    public yMapsBalloonItem(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);
        this.context = context;
        // Inflated without a parent, because the balloon receives the view through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.balloon_car, null);
        balloon_text = (TextView) view.findViewById(R.id.balloon_text);
        setView(view);
    }

    // numberId is "number#id"
    public void SetTextView(String description, String color, String numberId) {
        this.description = description;
        this.color = color;
        // For "A123#42", number becomes "A123" and id becomes "42"; without a '#', indexOf gives
        // -1, so both number and id are the whole string.
        number = numberId.split("#")[0];
        id = numberId.substring(numberId.indexOf('#') + 1);
        balloon_text.setText(description + ", " + color + "\n" + number);
    }

    @Override
    public void setOnViewClickListener() {
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences appPrefs = new AppPreferences(context);
                appPrefs.saveText("car_info", description);
                appPrefs.saveText("car_info_color", color);
                appPrefs.saveText("car_info_number", number);
                appPrefs.saveText("car_info_id", id);
            }
        });
    }
}
