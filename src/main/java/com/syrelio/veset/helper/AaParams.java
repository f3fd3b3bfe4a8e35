package com.syrelio.veset.helper;

/**
 * Compile-time defaults for the app. Every value here is static final, so changing one needs a
 * rebuild.
 */
public  class AaParams {

/////////Основные настройки
    //id_disp//
    public static final boolean INT_ID = false; //true - is int; false - string

    //lat, lon//
    public static final Double LAT = 47.411918;
    public static final Double LON = 40.104163;

    public static final String CITY_ID = "CITY_USER";

    public static final String PACKAGE_NAME = "com.syrelio.veset";

    //url сайта//
    public static final String SITE = "http://www.taxi-service.example";

    //ТЕЛЕФОН ДИСПЕТЧЕРА//
    public static final String PHONE_DISP = "80000000000";

/////////Дополнительные настройки приложения (по умолчанию)

    //Отключение конкретного адреса (true - включить; false - выключить)//
    //Дом//
    public static final boolean WITH_BUILDING = false; //true - включить; false - выключить

    //Квартира//
    public static final boolean WITH_APART = false; //true - включить; false - выключить

    //Тип оплаты для водителя и заказчика//
    public static final String CALL_COST_TYPE = "old"; //old(driver) or new(customer)

//Дополнительные настройки приложения
    //Можно / Нельзя рисовать дивайдер между цветом шапки и списком адресов//
    public static final boolean WITH_DIVIDER = false; //true - можно; false - нельзя

    public static final int COUNT_NUMBER = 11;

    public static final int addTime = 10;

    //Размер элевы - уровень "возвышения" элемента над подложкой
    public static final int SHADOW_ELEVATION = 2; //0, если ничего не нужно ставить//

}
