/*
 * Stands in for the taxi service's API servers (index_client.php on every host of stubs/hosts), its
 * about pages and the Yandex geocoder (geocode-maps.yandex.ru/1.x/), which can't be had here. It
 * works on its own data file (cities, tariffs, houses, public places, cars), keeps sessions and
 * orders in memory and moves orders on by its own clock, one step every stepSeconds.
 *
 * Run: java -cp target/classes standin.StandInServer <dataFile> <keystore.jks> <password> <stepSeconds>
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); prints "READY" once both are up and
 * "SMS <phone> <code>" for every code it "sends".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static class City { String id, name, region, tel; double lat, lon; }
    static class Tariff { String cityId, id, name; double costPos, includedKm, costKm, costMin; }
    // A house of a street, or a public place (then street holds its name and house is "")
    static class Place { String cityId, street, house, kind; double lat, lon; }
    static class Car { String cityId, id, description, color, number, driverFio, driverPhone; boolean free; double lat, lon; }
    static class Order {
        String id, cityId, customCarId;
        Car car;
        int carTime;
        long start, cost, rejectedAt = -1;
        boolean prior;
        double fromLat, fromLon, toLat, toLon;
    }
    record Raw(String json) { }

    static final String[] STATUSES = {"new", "car_assigned", "car_at_place", "executing", "completed"};
    static final String[] LABELS = {"Поиск машины", "Машина назначена", "Машина на месте", "Выполняется", "Выполнен"};
    static final Set<String> NOISE = Set.of("ул", "улица", "пр", "пр-т", "проспект", "пер", "переулок", "д", "дом", "г", "город");
    static final String FALSE = "false";

    final List<City> cities = new ArrayList<>();
    final List<Tariff> tariffs = new ArrayList<>();
    final List<Place> houses = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Car> cars = new ArrayList<>();
    final Map<String, String> codes = new HashMap<>();        // phone -> last code sent
    final Map<String, String[]> sessions = new HashMap<>();   // browserKey -> {token, phone}
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, String> reviews = new HashMap<>();      // orderId -> "grade comment"
    final SecureRandom random = new SecureRandom();
    final long stepMs;
    int nextOrderId = 1001;

    StandInServer(String dataFile, long stepMs) throws IOException {
        this.stepMs = stepMs;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "city": {
                    City c = new City();
                    c.id = f[1]; c.name = f[2]; c.region = f[3];
                    c.lat = Double.parseDouble(f[4]); c.lon = Double.parseDouble(f[5]); c.tel = f[6];
                    cities.add(c);
                    break;
                }
                case "tariff": {
                    Tariff t = new Tariff();
                    t.cityId = f[1]; t.id = f[2]; t.name = f[3];
                    t.costPos = Double.parseDouble(f[4]); t.includedKm = Double.parseDouble(f[5]);
                    t.costKm = Double.parseDouble(f[6]); t.costMin = Double.parseDouble(f[7]);
                    tariffs.add(t);
                    break;
                }
                case "house":
                    houses.add(place(f[1], f[2], f[3], f[4], f[5], "house"));
                    break;
                case "place":
                    places.add(place(f[1], f[2], "", f[3], f[4], f[2].toLowerCase().contains("аэропорт") ? "airport" : "other"));
                    break;
                case "car": {
                    Car c = new Car();
                    c.cityId = f[1]; c.id = f[2]; c.free = f[3].equals("1"); c.description = f[4]; c.color = f[5];
                    c.number = f[6]; c.lat = Double.parseDouble(f[7]); c.lon = Double.parseDouble(f[8]);
                    c.driverFio = f[9]; c.driverPhone = f[10];
                    cars.add(c);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Bad data line: " + line);
            }
        }
    }

    static Place place(String cityId, String street, String house, String lat, String lon, String kind) {
        Place p = new Place();
        p.cityId = cityId; p.street = street; p.house = house; p.kind = kind;
        p.lat = Double.parseDouble(lat); p.lon = Double.parseDouble(lon);
        return p;
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = new StandInServer(args[0], Math.round(Double.parseDouble(args[3]) * 1000));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", standIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("READY");
        System.out.flush();
    }

    // ----- HTTP

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/api_integration/index_client.php")) {
                body = api(p.getOrDefault("command", ""), p, cookies(ex));
            } else if (path.startsWith("/1.x")) {
                body = geocode(p.getOrDefault("geocode", ""));
            } else if (path.equals("/include/about_for_apps.php") || path.equals("/include/about_for_apps_k.php")) {
                type = "text/html; charset=utf-8";
                body = about(cities.get(path.endsWith("_k.php") ? 1 : 0));
            } else {
                code = 404;
                body = "{}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Query and form fields together. The app URL-encodes most text fields before the form encodes
    // them again, so every value gets a second, lenient decoding.
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null && contentType.toLowerCase().contains("charset=")) {
            charset = Charset.forName(contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
        }
        byte[] form = ex.getRequestBody().readAllBytes();
        parse(new String(form, StandardCharsets.ISO_8859_1), charset, p);
        p.replaceAll((k, v) -> decodeAgain(v));
        return p;
    }

    static void parse(String raw, Charset charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    static String decodeAgain(String v) {
        if (!v.contains("%") && !v.contains("+")) return v;
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) c.put(part.substring(0, eq).trim(), decodeAgain(part.substring(eq + 1).trim()));
            }
        }
        return c;
    }

    // ----- Taxi API

    synchronized String api(String command, Map<String, String> p, Map<String, String> cookies) {
        long now = System.currentTimeMillis();
        for (Order o : orders.values()) assignCar(o, now);
        City city = cityById(cookies.getOrDefault("CITY_USER", ""));
        switch (command) {
            case "ping":
                return obj("result", 1);
            case "getCity": {
                List<String> list = new ArrayList<>();
                for (City c : cities) {
                    List<String> ts = new ArrayList<>();
                    for (Tariff t : tariffs) {
                        if (t.cityId.equals(c.id)) ts.add(obj("id", t.id, "name", t.name, "costPos", t.costPos,
                                "includedKm", t.includedKm, "costKm", t.costKm, "costMin", t.costMin));
                    }
                    list.add(obj("id", c.id, "cityName", c.name, "lat", c.lat, "lon", c.lon,
                            "dispatcherTelFull", c.tel, "tariffs", arr(ts)));
                }
                return obj("result", arr(list));
            }
            case "findCars": {
                List<String> list = new ArrayList<>();
                for (Car c : cars) {
                    if (city != null && c.cityId.equals(city.id)) list.add(obj("id", c.id, "lat", c.lat, "lon", c.lon,
                            "isFree", c.free && !held(c, now), "description", c.description, "color", c.color, "number", c.number));
                }
                return obj("result", arr(list));
            }
            case "needSendSms": {
                String phone = digits(p.get("phone"));
                return obj("result", !phone.isEmpty() && phone.equals(sessionPhone(cookies)) ? 0 : 1);
            }
            case "sendSms": {
                String phone = digits(p.get("phone"));
                if (phone.isEmpty()) return obj("result", new Raw(obj("success", false)));
                // a resent code always differs from the one before it
                String code;
                do {
                    code = String.valueOf(1000 + random.nextInt(9000));
                } while (code.equals(codes.get(phone)));
                codes.put(phone, code);
                System.out.println("SMS " + phone + " " + code);
                System.out.flush();
                return obj("result", new Raw(obj("success", true)));
            }
            case "login": {
                String phone = digits(p.get("phone"));
                String code = codes.get(phone);
                if (code == null || !code.equals(p.getOrDefault("smsCode", "").trim())) {
                    return obj("result", new Raw(obj("success", false)));
                }
                codes.remove(phone);
                String key = hex(), token = hex();
                sessions.put(key, new String[]{token, phone});
                return obj("result", new Raw(obj("success", true, "browserKey", key, "token", token)));
            }
            case "callCost": {
                Tariff t = tariff(p.get("tariffGroupId"), city);
                double[] from = point(t, p, "from"), to = point(t, p, "to");
                if (t == null || from == null) return obj("result", 0);
                return obj("result", cost(t, from, to == null ? from : to));
            }
            case "createOrder":
                return createOrder(p, cookies, city, now);
            case "getOrderInfo": {
                Order o = orders.get(p.getOrDefault("orderId", ""));
                return o == null ? obj("result", false) : obj("result", new Raw(orderInfo(o, now)));
            }
            case "rejectOrder": {
                Order o = orders.get(p.getOrDefault("orderId", ""));
                if (o == null || o.rejectedAt >= 0 || stage(o, now) > 1) return obj("result", 0);
                o.rejectedAt = now;
                return obj("result", 1);
            }
            case "addReview": {
                String orderId = p.getOrDefault("orderId", "");
                if (reviews.containsKey(orderId)) return obj("result", 0); // one review an order
                reviews.put(orderId, p.getOrDefault("grade", "") + " " + p.getOrDefault("comment", ""));
                System.out.println("REVIEW " + orderId + " " + reviews.get(orderId));
                System.out.flush();
                return obj("result", 1);
            }
            case "findStreet":
                return findStreet(p.getOrDefault("street", "").trim().toLowerCase(), city);
            default:
                return obj("result", FALSE, "errorMessage", "Ошибка: неизвестная команда");
        }
    }

    String createOrder(Map<String, String> p, Map<String, String> cookies, City city, long now) {
        String phone = digits(p.get("phone"));
        if (sessionPhone(cookies) == null) return error("Ошибка: телефон не подтверждён");
        if (phone.isEmpty() || !phone.equals(sessionPhone(cookies))) return error("Ошибка: неверный телефон");
        Tariff t = tariff(p.get("tariffGroupId"), city);
        if (t == null) return error("Ошибка: тариф не найден");
        double[] from = point(t, p, "from"), to = point(t, p, "to");
        if (from == null) return error("Ошибка: адрес подачи не найден");
        if (to == null) to = from;
        Order o = new Order();
        o.start = now;
        String priorTime = p.getOrDefault("priorTime", "").trim();
        if (!priorTime.isEmpty()) {
            try {
                // The prior time is the device's wall clock, "dd.MM.yyyy HH:mm"; the order turns to
                // car_assigned at that time.
                o.start = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(priorTime).getTime() - stepMs;
                o.prior = true;
            } catch (ParseException e) {
                return error("Ошибка: неверное время заказа");
            }
        }
        o.id = String.valueOf(nextOrderId++);
        o.cityId = t.cityId;
        o.customCarId = p.getOrDefault("customCarId", "");
        o.fromLat = from[0]; o.fromLon = from[1]; o.toLat = to[0]; o.toLon = to[1];
        o.cost = cost(t, from, to);
        orders.put(o.id, o);
        return obj("result", o.id);
    }

    static String error(String message) {
        return obj("result", FALSE, "errorMessage", message);
    }

    String orderInfo(Order o, long now) {
        int stage = stage(o, now);
        String status = o.rejectedAt >= 0 ? "rejected" : STATUSES[stage];
        String label = o.rejectedAt >= 0 ? "Отменён" : stage == 0 && o.prior ? "Предварительный заказ" : LABELS[stage];
        Car c = stage > 0 ? o.car : null;
        String lat = "", lon = "";
        if (c != null) {
            double[] at = stage == 1 ? new double[]{c.lat, c.lon} : stage == 4 ? new double[]{o.toLat, o.toLon} : new double[]{o.fromLat, o.fromLon};
            lat = String.valueOf(at[0]);
            lon = String.valueOf(at[1]);
        }
        return obj("id", o.id, "status", status, "statusLabel", label, "carTime", c == null ? 0 : o.carTime,
                "carDescription", c == null ? "" : c.description + ", " + c.color + ", " + c.number,
                "driverFio", c == null ? "" : c.driverFio, "driverPhone", c == null ? "" : c.driverPhone,
                "driverPhotoBase64", "", "carLat", lat, "carLon", lon, "cost", String.valueOf(o.cost), "costCurrency", "руб.");
    }

    // 0..4 into STATUSES, one step every stepMs from the order's start (frozen once rejected)
    int stage(Order o, long now) {
        long t = o.rejectedAt >= 0 ? o.rejectedAt : now;
        return (int) Math.max(0, Math.min(4, Math.floorDiv(t - o.start, stepMs)));
    }

    // A free car of the order's city is taken when the order reaches car_assigned: the chosen one
    // when it is free, else the nearest one no other order holds.
    void assignCar(Order o, long now) {
        if (o.car != null || o.rejectedAt >= 0 || stage(o, now) < 1) return;
        Car best = null;
        for (Car c : cars) {
            if (!c.cityId.equals(o.cityId) || !c.free) continue;
            if (c.id.equals(o.customCarId) && !held(c, now)) { best = c; break; }
            if (best == null || held(best, now) && !held(c, now)
                    || held(best, now) == held(c, now) && km(c.lat, c.lon, o.fromLat, o.fromLon) < km(best.lat, best.lon, o.fromLat, o.fromLon)) {
                best = c;
            }
        }
        o.car = best;
        if (best != null) o.carTime = (int) Math.max(1, Math.ceil(km(best.lat, best.lon, o.fromLat, o.fromLon) * 2)); // 30 km/h
    }

    boolean held(Car c, long now) {
        for (Order o : orders.values()) {
            if (o.car == c && o.rejectedAt < 0 && stage(o, now) < 4) return true;
        }
        return false;
    }

    String sessionPhone(Map<String, String> cookies) {
        String[] s = sessions.get(cookies.getOrDefault("api_browser_key", ""));
        return s != null && s[0].equals(cookies.get("api_token")) ? s[1] : null;
    }

    City cityById(String id) {
        for (City c : cities) if (c.id.equals(id)) return c;
        return null;
    }

    // The tariff by its id; with no id (or the "null" the app stores once an order is placed), the
    // first tariff of the cookie's city (or of the first city)
    Tariff tariff(String id, City city) {
        String cityId = city != null ? city.id : cities.get(0).id;
        for (Tariff t : tariffs) {
            if (id == null || id.isEmpty() || id.equals("null") ? t.cityId.equals(cityId) : t.id.equals(id)) return t;
        }
        return null;
    }

    // The point of side "from"/"to": its lat/lon fields, else its street and house in the tariff's city
    double[] point(Tariff t, Map<String, String> p, String side) {
        try {
            return new double[]{Double.parseDouble(p.get(side + "Lat")), Double.parseDouble(p.get(side + "Lon"))};
        } catch (NullPointerException | NumberFormatException e) {
            Place found = lookup(t == null ? null : cityById(t.cityId),
                    p.getOrDefault(side + "Street", "") + " " + p.getOrDefault(side + "House", ""));
            return found == null ? null : new double[]{found.lat, found.lon};
        }
    }

    static long cost(Tariff t, double[] from, double[] to) {
        double km = km(from[0], from[1], to[0], to[1]);
        return Math.round(Math.max(t.costMin, t.costPos + Math.max(0, km - t.includedKm) * t.costKm));
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Streets (one row each, house and point left empty so the app geocodes the house it is given)
    // and public places of the city whose name holds the text
    String findStreet(String text, City city) {
        List<String> rows = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Place h : houses) {
            if (inCity(h, city) && h.street.toLowerCase().contains(text) && !seen.contains(h.cityId + h.street)) {
                seen.add(h.cityId + h.street);
                rows.add(obj("street", h.street, "house", "", "city", cityById(h.cityId).name, "type", "street", "lat", "", "lon", ""));
            }
        }
        for (Place pp : places) {
            if (inCity(pp, city) && pp.street.toLowerCase().contains(text)) {
                rows.add(obj("street", pp.street, "house", "", "city", cityById(pp.cityId).name, "type", "public_place",
                        "lat", String.valueOf(pp.lat), "lon", String.valueOf(pp.lon)));
            }
        }
        return obj("result", arr(rows));
    }

    static boolean inCity(Place p, City city) {
        return city == null || p.cityId.equals(city.id);
    }

    // ----- Geocoder

    String geocode(String text) {
        Place found;
        String[] lonLat = text.trim().split("\\s*,\\s*");
        // A "lon,lat" query yields only the single nearest house, at any distance, and never a
        // public place or street. The Yandex geocoder answers such a query with several objects of
        // different kinds, such as a house, a street and a locality.
        if (lonLat.length == 2 && lonLat[0].matches("-?\\d+(\\.\\d+)?") && lonLat[1].matches("-?\\d+(\\.\\d+)?")) {
            double lon = Double.parseDouble(lonLat[0]), lat = Double.parseDouble(lonLat[1]);
            found = null;
            for (Place h : houses) {
                if (found == null || km(lat, lon, h.lat, h.lon) < km(lat, lon, found.lat, found.lon)) found = h;
            }
        } else {
            int comma = text.indexOf(',');
            City city = null;
            for (City c : cities) {
                if (comma >= 0 && words(c.name).equals(words(text.substring(0, comma)))) city = c;
            }
            found = lookup(city, city == null ? text : text.substring(comma + 1));
        }
        List<String> members = new ArrayList<>();
        if (found != null) {
            City c = cityById(found.cityId);
            String geoObject = obj("name", found.house.isEmpty() ? found.street : found.street + ", " + found.house,
                    "description", c.name + ", " + c.region,
                    "metaDataProperty", new Raw(obj("GeocoderMetaData", new Raw(obj("kind", found.kind)))),
                    "Point", new Raw(obj("pos", found.lon + " " + found.lat)));
            members.add(obj("GeoObject", new Raw(geoObject)));
        }
        // The answer is always JSON, whatever format the request names, with at most one
        // featureMember and no GeocoderResponseMetaData. The Yandex geocoder answers XML unless
        // format=json is given, and returns several ranked results with response metadata.
        return obj("response", new Raw(obj("GeoObjectCollection", new Raw(obj("featureMember", arr(members))))));
    }

    // A public place or a house (or at least its street) named by free text like "ул. Ленина, д. 5"
    Place lookup(City city, String query) {
        List<String> q = words(query);
        if (q.isEmpty()) return null;
        for (Place pp : places) {
            if (inCity(pp, city) && q.containsAll(words(pp.street))) return pp;
        }
        Place street = null;
        String house = "";
        for (Place h : houses) {
            if (!inCity(h, city) || !q.containsAll(words(h.street))) continue;
            List<String> rest = new ArrayList<>(q);
            rest.removeAll(words(h.street));
            String wanted = String.join("", rest);
            if (wanted.equals(h.house.toLowerCase().replace(" ", ""))) return h;
            if (street == null) { street = h; house = wanted; }
        }
        if (street == null) return null;
        String number = house.replaceAll("^(\\d*).*$", "$1");
        for (Place h : houses) {
            if (h.cityId.equals(street.cityId) && h.street.equals(street.street) && !number.isEmpty()
                    && h.house.replaceAll("^(\\d*).*$", "$1").equals(number)) return h;
        }
        return place(street.cityId, street.street, "", String.valueOf(street.lat), String.valueOf(street.lon), "street");
    }

    static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        for (String t : s.toLowerCase().replace('ё', 'е').replaceAll("[.,;:\"«»()]", " ").trim().split("\\s+")) {
            if (!t.isEmpty() && !NOISE.contains(t)) w.add(t);
        }
        return w;
    }

    // ----- About pages

    String about(City c) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>О службе</title></head><body>");
        b.append("<h1>Такси в городе ").append(c.name).append("</h1>");
        b.append("<p>Заказ такси круглосуточно: в приложении или по телефону ").append(c.tel).append(".</p><ul>");
        for (Tariff t : tariffs) {
            if (t.cityId.equals(c.id)) {
                b.append("<li>").append(t.name).append(": подача ").append(num(t.costPos)).append(" руб., ")
                        .append(num(t.includedKm)).append(" км включено, далее ").append(num(t.costKm))
                        .append(" руб./км, не менее ").append(num(t.costMin)).append(" руб.</li>");
            }
        }
        return b.append("</ul></body></html>").toString();
    }

    // ----- JSON, written by hand

    static String obj(Object... keyValues) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote((String) keyValues[i])).append(':');
            Object v = keyValues[i + 1];
            if (v instanceof String) b.append(quote((String) v));
            else if (v instanceof Raw) b.append(((Raw) v).json());
            else if (v instanceof Double) b.append(num((Double) v));
            else b.append(v);
        }
        return b.append('}').toString();
    }

    static Raw arr(List<String> items) {
        return new Raw("[" + String.join(",", items) + "]");
    }

    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D+", "");
    }

    String hex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
