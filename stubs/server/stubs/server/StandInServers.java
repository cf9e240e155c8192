// Stands in for the four servers the app calls: the dispatch API (https://prod.taxi.example/service/
// index_client.php, port 443), the splash banner (http://taxi.example/kp_splash_info/..., port 80), the
// forward geocoder (http://geocode-maps.yandex.ru/1.x/, port 80) and the reverse geocoder
// (http://geo-server.example:81/nominatim/reverse). Bound on 127.0.0.1; the JVM resolves those names
// there through stubs/server/hosts (-Djdk.net.hosts.file). Answers are computed from stubs/server/city.json
// and from what earlier requests stored; the static dispatcher methods act for the dispatch office.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServers {
    /** Where the servers and data live; relative paths are taken from the working directory (the project). */
    static final String DATA = System.getProperty("stubs.server.data", "stubs/server/city.json");
    static final String KEYSTORE = System.getProperty("stubs.server.keystore", "target/stand-in.p12");
    static final String PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
    static final long LOGIN_VALID_MS = 30L * 24 * 3600 * 1000;
    static final String[] STATUSES = {"new", "car_assigned", "car_at_place", "executing", "completed", "rejected"};
    static final String[] LABELS = {"Заказ создан", "Машина назначена", "Машина на месте", "Выполняется", "Выполнен", "Отменён"};

    private static List<HttpServer> servers;
    private static JSONObject data;
    private static final Map<String, JSONObject> cars = new LinkedHashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, JSONObject> logins = new HashMap<>();
    private static final Map<String, String> registrationIds = new HashMap<>();
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final Map<String, JSONObject> reviews = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextOrderId = 1001;

    private StandInServers() {
    }

    /**
     * Starts the servers once (later calls do nothing). Servers left running by another class loader
     * (another Robolectric sandbox) are stopped first; their list is kept in a system property.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void start() throws Exception {
        if (servers != null) return;
        Object others = System.getProperties().get("stubs.server.running");
        if (others != null) for (HttpServer s : (List<HttpServer>) others) s.stop(0);
        reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        List<HttpServer> list = new ArrayList<>();
        list.add(https);
        list.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        list.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 81), 0));
        for (HttpServer s : list) {
            final int port = s.getAddress().getPort();
            s.createContext("/", ex -> handle(ex, port));
            s.start();
        }
        servers = list;
        System.getProperties().put("stubs.server.running", list);
    }

    public static synchronized void stop() {
        if (servers == null) return;
        for (HttpServer s : servers) s.stop(0);
        System.getProperties().remove("stubs.server.running");
        servers = null;
    }

    /** Reloads the data file and forgets every SMS code, login, order and review. */
    public static synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        cars.clear();
        smsCodes.clear();
        logins.clear();
        registrationIds.clear();
        orders.clear();
        reviews.clear();
        nextOrderId = 1001;
        for (JSONObject city : cities())
            for (int i = 0; i < city.getJSONArray("cars").length(); i++) {
                JSONObject car = city.getJSONArray("cars").getJSONObject(i);
                cars.put(car.getString("id"), car.put("cityId", city.getString("id")));
            }
        JSONArray phones = data.getJSONArray("registeredPhones");
        for (int i = 0; i < phones.length(); i++) newLogin(phones.getString(i));
    }

    // ---------------------------------------------------------------- dispatcher side

    /** The code the last sendSms "sent" to this phone (11 digits, e.g. 79001234567), or null. */
    public static synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The registrationId the phone sent with its last login, or null. */
    public static synchronized String registrationId(String phone) {
        return registrationIds.get(phone);
    }

    /** The id of the last order created, or null. */
    public static synchronized String lastOrderId() {
        String id = null;
        for (String k : orders.keySet()) id = k;
        return id;
    }

    /** A copy of the stored order: the createOrder parameters plus id, phone, cityId, status, statusLabel, cost, carId... */
    public static synchronized JSONObject order(String orderId) throws JSONException {
        JSONObject o = orders.get(orderId);
        return o == null ? null : new JSONObject(o.toString());
    }

    /** A copy of the review stored for the order (orderId, grade, comment, from, to, clientName, clientPhone), or null. */
    public static synchronized JSONObject review(String orderId) throws JSONException {
        JSONObject r = reviews.get(orderId);
        return r == null ? null : new JSONObject(r.toString());
    }

    /** Gives the order a car and its driver (the car is busy from now on) and moves it to car_assigned. */
    public static synchronized void assignCar(String orderId, String carId) throws JSONException {
        JSONObject o = orders.get(orderId), car = cars.get(carId);
        o.put("carId", carId).put("driverFio", car.getString("driverFio"))
                .put("carDescription", car.getString("description")).put("driverPhone", car.getString("driverPhone"));
        setStatus(orderId, "car_assigned");
    }

    /** Moves the order to a status (new, car_assigned, car_at_place, executing, completed, rejected) with its usual label. */
    public static synchronized void setStatus(String orderId, String status) throws JSONException {
        for (int i = 0; i < STATUSES.length; i++)
            if (STATUSES[i].equals(status)) setStatus(orderId, status, LABELS[i]);
    }

    public static synchronized void setStatus(String orderId, String status, String label) throws JSONException {
        orders.get(orderId).put("status", status).put("statusLabel", label);
    }

    public static synchronized void moveCar(String carId, double lat, double lon) throws JSONException {
        cars.get(carId).put("lat", lat).put("lon", lon);
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex, int port) {
        try {
            String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", body;
            int code = 200;
            Map<String, String> p = params(ex);
            Map<String, String> cookie = new HashMap<>();
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2) cookie.put(kv[0], kv[1]);
                }
            synchronized (StandInServers.class) {
                // Routed by port and path only: the app's client may send another request's Host.
                if (port == 443 && path.endsWith("/index_client.php")) {
                    body = api(p.getOrDefault("command", ""), p, cookie).toString();
                } else if (port == 80 && path.startsWith("/kp_splash_info/")) {
                    type = "text/html; charset=utf-8";
                    body = banner(cookie.get("CITY_USER"));
                } else if (port == 80 && path.startsWith("/1.x")) {
                    body = forwardGeocode(arg(p, "geocode")).toString();
                } else if (port == 81 && path.startsWith("/nominatim/reverse")) {
                    body = reverseGeocode(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon"))).toString();
                } else {
                    code = 404;
                    body = new JSONObject().put("error", "not found: " + path).toString();
                }
            }
            reply(ex, code, type, body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query and form-body parameters (GET or POST), each decoded once. */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return p;
    }

    /** A parameter with the app's own URL encoding undone too (most text fields are encoded before sending). */
    private static String arg(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "");
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static JSONObject result(Object value) throws JSONException {
        return new JSONObject().put("result", value);
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("result", false).put("errorCode", code).put("errorMessage", message);
    }

    // ---------------------------------------------------------------- dispatch API

    private static JSONObject api(String command, Map<String, String> p, Map<String, String> cookie) throws JSONException {
        JSONObject city = city(cookie.get("CITY_USER"));
        // 8 XXX XXX-XX-XX (as the app's phone field shows it) is the domestic form of +7 XXX XXX-XX-XX.
        String phone = arg(p, "phone").replaceAll("\\D+", "").replaceFirst("^8(?=\\d{10}$)", "7");
        switch (command) {
            case "getCity": {
                JSONArray list = new JSONArray();
                for (JSONObject c : cities()) {
                    JSONObject pub = new JSONObject(c.toString());
                    pub.remove("tariffs");
                    pub.remove("streets");
                    pub.remove("cars");
                    list.put(pub);
                }
                return result(list);
            }
            case "findTariffs": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < city.getJSONArray("tariffs").length(); i++)
                    list.put(new JSONObject(city.getJSONArray("tariffs").getJSONObject(i).toString())
                            .put("cityId", city.getString("id")));
                return result(list);
            }
            case "findCars": {
                JSONArray list = new JSONArray();
                for (JSONObject car : cars.values())
                    if (car.getString("cityId").equals(city.getString("id")))
                        list.put(new JSONObject().put("id", car.getString("id")).put("lat", car.getDouble("lat"))
                                .put("lon", car.getDouble("lon")).put("isFree", isFree(car))
                                .put("description", car.getString("description")));
                return result(list);
            }
            case "findGeoObjects":
                return result(search(city, arg(p, "streetPart"), Integer.parseInt(p.getOrDefault("maxLimit", "10"))));
            case "callCost":
                return result(cost(city, p));
            case "needSendSms":
                return result(validLogin(phone) != null ? 0 : 1);
            case "sendSms": {
                if (phone.length() != 11)
                    return result(new JSONObject().put("success", false).put("text", "Неверный номер телефона"));
                smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
                return result(new JSONObject().put("success", true).put("text", "Код отправлен на номер +" + phone));
            }
            case "login": {
                String code = arg(p, "smsCode");
                JSONObject login = code.isEmpty() ? validLogin(phone)
                        : code.equals(smsCodes.get(phone)) ? newLogin(phone) : null;
                if (login == null) return result(new JSONObject().put("success", false));
                smsCodes.remove(phone);
                if (p.containsKey("registrationId")) registrationIds.put(phone, p.get("registrationId"));
                return result(new JSONObject().put("success", true).put("browserKey", login.getString("browserKey"))
                        .put("token", login.getString("token")));
            }
            case "createOrder": {
                String owner = null;
                for (Map.Entry<String, JSONObject> e : logins.entrySet())
                    if (e.getValue().getString("browserKey").equals(cookie.get("api_browser_key"))
                            && e.getValue().getString("token").equals(cookie.get("api_token"))
                            && validLogin(e.getKey()) != null) owner = e.getKey();
                if (owner == null) return error("401", "Войдите по коду из SMS и повторите заказ");
                if (arg(p, "fromStreet").isEmpty()) return error("400", "Не указан адрес подачи");
                JSONObject order = new JSONObject();
                for (String key : p.keySet()) order.put(key, arg(p, key));
                String id = String.valueOf(nextOrderId++);
                order.put("id", id).put("phone", owner).put("cityId", city.getString("id"))
                        .put("cost", String.valueOf(cost(city, p))).put("costCurrency", data.getString("currency"))
                        .put("carId", "").put("driverFio", "").put("carDescription", "").put("driverPhone", "");
                orders.put(id, order);
                setStatus(id, "new");
                return result(id);
            }
            case "getOrderInfo": {
                JSONObject o = orders.get(p.getOrDefault("orderId", ""));
                if (o == null) return error("404", "Заказ не найден");
                JSONObject info = new JSONObject();
                for (String key : new String[]{"status", "statusLabel", "cost", "costCurrency", "driverFio", "carDescription", "driverPhone"})
                    info.put(key, o.getString(key));
                return result(info);
            }
            case "rejectOrder": {
                JSONObject o = orders.get(p.getOrDefault("orderId", ""));
                if (o == null || !o.getString("status").matches("new|car_assigned|car_at_place")) return result(0);
                setStatus(o.getString("id"), "rejected");
                return result(1);
            }
            case "getCurrentCarInfo": {
                JSONObject o = orders.get(p.getOrDefault("orderId", ""));
                JSONObject car = o == null ? null : cars.get(o.getString("carId"));
                return result(new JSONObject().put("lat", car == null ? "" : String.valueOf(car.getDouble("lat")))
                        .put("lon", car == null ? "" : String.valueOf(car.getDouble("lon"))));
            }
            case "addReview": {
                JSONObject review = new JSONObject();
                for (String key : new String[]{"orderId", "grade", "comment", "from", "to", "clientName", "clientPhone"})
                    review.put(key, arg(p, key));
                reviews.put(review.getString("orderId"), review);
                return result(true);
            }
            default:
                return error("404", "Неизвестная команда " + command);
        }
    }

    private static List<JSONObject> cities() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("cities").length(); i++) list.add(data.getJSONArray("cities").getJSONObject(i));
        return list;
    }

    /** The city the CITY_USER cookie names, else the first one. */
    private static JSONObject city(String id) throws JSONException {
        for (JSONObject c : cities()) if (c.getString("id").equals(id)) return c;
        return cities().get(0);
    }

    private static JSONObject newLogin(String phone) throws JSONException {
        JSONObject login = new JSONObject().put("browserKey", Long.toHexString(random.nextLong()))
                .put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()))
                .put("until", System.currentTimeMillis() + LOGIN_VALID_MS);
        logins.put(phone, login);
        return login;
    }

    private static JSONObject validLogin(String phone) throws JSONException {
        JSONObject login = logins.get(phone);
        return login != null && login.getLong("until") > System.currentTimeMillis() ? login : null;
    }

    /** A car is busy when the data says so or while it serves an order that is not closed. */
    private static boolean isFree(JSONObject car) throws JSONException {
        for (JSONObject o : orders.values())
            if (o.getString("carId").equals(car.getString("id")) && !o.getString("status").matches("completed|rejected"))
                return false;
        return car.getBoolean("free");
    }

    /** The price: the tariff's minimum plus its per-km rate over the route (straight line x 1.3), plus the options chosen, rounded up to 10. */
    private static long cost(JSONObject city, Map<String, String> p) throws JSONException {
        JSONObject tariff = city.getJSONArray("tariffs").getJSONObject(0);
        for (JSONObject c : cities())
            for (int i = 0; i < c.getJSONArray("tariffs").length(); i++)
                if (c.getJSONArray("tariffs").getJSONObject(i).getString("id").equals(p.get("tariffGroupId")))
                    tariff = c.getJSONArray("tariffs").getJSONObject(i);
        double[] from = point(p, "from"), to = point(p, "to");
        double km = from == null || to == null ? 0 : 1.3 * distanceKm(from[0], from[1], to[0], to[1]);
        double price = tariff.getDouble("minCost") + tariff.getDouble("costPerKm") * km;
        JSONArray options = data.getJSONArray("options");
        for (String chosen : arg(p, "additional").split(";"))
            for (int i = 0; i < options.length(); i++)
                if (options.getJSONObject(i).getString("name").equals(chosen)) price += options.getJSONObject(i).getDouble("cost");
        return (long) Math.ceil(price / 10) * 10;
    }

    /** The route end's coordinates as sent, else geocoded from its city, street and house; null when unknown. */
    private static double[] point(Map<String, String> p, String side) throws JSONException {
        try {
            return new double[]{Double.parseDouble(arg(p, side + "Lat")), Double.parseDouble(arg(p, side + "Lon"))};
        } catch (NumberFormatException e) {
            JSONObject house = findHouse(arg(p, side + "City"), arg(p, side + "Street"), arg(p, side + "House"));
            return house == null ? null : new double[]{house.getDouble("lat"), house.getDouble("lon")};
        }
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- streets, houses, places

    /** Every house as {city, cityId, street, suburb, house, lat, lon}; a street alone has house "" and the mean of its houses. */
    private static List<JSONObject> places(boolean streets) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : cities())
            for (int s = 0; s < c.getJSONArray("streets").length(); s++) {
                JSONObject street = c.getJSONArray("streets").getJSONObject(s);
                JSONArray houses = street.getJSONArray("houses");
                double lat = 0, lon = 0;
                for (int h = 0; h < houses.length(); h++) {
                    lat += houses.getJSONArray(h).getDouble(1) / houses.length();
                    lon += houses.getJSONArray(h).getDouble(2) / houses.length();
                    if (!streets) list.add(place(c, street, houses.getJSONArray(h).getString(0),
                            houses.getJSONArray(h).getDouble(1), houses.getJSONArray(h).getDouble(2)));
                }
                if (streets) list.add(place(c, street, "", lat, lon));
            }
        return list;
    }

    private static JSONObject place(JSONObject city, JSONObject street, String house, double lat, double lon) throws JSONException {
        return new JSONObject().put("city", city.getString("cityName")).put("cityId", city.getString("id"))
                .put("street", street.getString("name")).put("suburb", street.getString("suburb"))
                .put("house", house).put("lat", Math.round(lat * 1e5) / 1e5).put("lon", Math.round(lon * 1e5) / 1e5);
    }

    /** A street name without its kind, lower case: "ул. Ленина" and "улица Ленина" both give "ленина". */
    private static String streetKey(String street) {
        return (" " + street.toLowerCase().replace('ё', 'е') + " ")
                .replaceAll("(?<=\\s)(улица|ул\\.|проспект|пр-кт|пр\\.|переулок|пер\\.|шоссе|ш\\.|микрорайон|мкр\\.)(?=\\s)", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /** The house on that street (in the city named, when one is), matching its number or at least its digits; the street's middle when the house is unknown. */
    private static JSONObject findHouse(String city, String street, String house) throws JSONException {
        JSONObject best = null;
        int bestScore = 0;
        String digits = house.matches("\\d.*") ? house.replaceAll("\\D.*$", "") : "";
        for (boolean streets : new boolean[]{false, true})
            for (JSONObject h : places(streets)) {
                if (street.isEmpty() || !streetKey(h.getString("street")).equals(streetKey(street))) continue;
                int score = (city.contains(h.getString("city")) ? 4 : 1)
                        * (h.getString("house").equalsIgnoreCase(house) ? 3 : !digits.isEmpty() && h.getString("house").startsWith(digits) ? 2 : streets ? 1 : 0);
                if (score > bestScore) {
                    best = h;
                    bestScore = score;
                }
            }
        return best;
    }

    /** Streets whose name has a word starting with the text, the city's public places, then the streets' houses; "Мира 1" lists the houses of Мира starting with 1. */
    private static JSONArray search(JSONObject city, String text, int maxLimit) throws JSONException {
        String query = text.toLowerCase().replace('ё', 'е').trim(), house = "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)[\\s,]+(\\d\\S*)$").matcher(query);
        if (m.matches()) {
            query = m.group(1);
            house = m.group(2);
        }
        JSONArray list = new JSONArray();
        for (String kind : new String[]{"street", "airports", "stations", "busstations", "riverharbors", "house"}) {
            List<JSONObject> items = new ArrayList<>();
            if (kind.equals("street") || kind.equals("house")) {
                for (JSONObject h : places(kind.equals("street")))
                    if (h.getString("cityId").equals(city.getString("id")) && wordStarts(h.getString("street"), query)
                            && (kind.equals("street") ? house.isEmpty() : h.getString("house").toLowerCase().startsWith(house)))
                        items.add(h.put("name", h.getString("street") + (kind.equals("street") ? "" : ", " + h.getString("house"))));
            } else if (house.isEmpty()) {
                for (int i = 0; i < city.getJSONArray(kind).length(); i++) {
                    JSONObject place = city.getJSONArray(kind).getJSONObject(i);
                    if (wordStarts(place.getString("name"), query))
                        items.add(new JSONObject(place.toString()).put("city", city.getString("cityName")).put("street", "").put("house", ""));
                }
            }
            for (JSONObject h : items)
                if (list.length() < maxLimit)
                    list.put(new JSONObject().put("type", kind.equals("street") || kind.equals("house") ? kind : "public_place")
                            .put("rawLabel", h.getString("name"))
                            .put("address", new JSONObject().put("city", h.getString("city")).put("street", h.getString("street"))
                                    .put("house", h.getString("house")).put("location",
                                            new JSONObject().put("lat", h.getString("lat")).put("lon", h.getString("lon")))));
        }
        return list;
    }

    private static boolean wordStarts(String name, String query) {
        if (query.isEmpty()) return false;
        String lower = " " + name.toLowerCase().replace('ё', 'е');
        return lower.contains(" " + query) || lower.contains("-" + query) || lower.contains("/" + query);
    }

    /** "house[с building][к housing], street, city" -> {"address":{"Point":{"pos":"lon lat"}}}; {"error"} when unknown. */
    private static JSONObject forwardGeocode(String query) throws JSONException {
        // Only houses from the data file can be found, and the query needs at least three
        // comma-separated parts, read as house, street and city. The Yandex geocoder instead
        // matches free-form text against its own map data and wraps its answer in
        // response.GeoObjectCollection, with no error object when nothing is found.
        String[] parts = query.split(",");
        JSONObject house = parts.length < 3 ? null : findHouse(parts[parts.length - 1].trim(), parts[parts.length - 2].trim(),
                parts[0].trim().replaceAll("(?<=.)[\\u0441\\u043a]\\d.*$", ""));
        if (house == null) return new JSONObject().put("error", "Адрес не найден: " + query);
        return new JSONObject().put("address", new JSONObject().put("text", house.getString("street") + ", " + house.getString("house"))
                .put("Point", new JSONObject().put("pos", house.getDouble("lon") + " " + house.getDouble("lat"))));
    }

    /** The nearest house: {"lat","lon","display_name","address":{road, house_number, city, suburb}}. */
    private static JSONObject reverseGeocode(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        // Only the data file's houses are candidates, and the nearest one wins at any distance.
        // Nominatim instead searches OpenStreetMap objects and answers with an error object when
        // none lies near the point.
        for (JSONObject h : places(false)) {
            double km = distanceKm(lat, lon, h.getDouble("lat"), h.getDouble("lon"));
            if (km < bestKm) {
                best = h;
                bestKm = km;
            }
        }
        JSONObject address = new JSONObject().put("road", best.getString("street")).put("house_number", best.getString("house"))
                .put("city", best.getString("city"));
        if (!best.getString("suburb").isEmpty()) address.put("suburb", best.getString("suburb"));
        return new JSONObject().put("lat", String.valueOf(best.getDouble("lat"))).put("lon", String.valueOf(best.getDouble("lon")))
                .put("display_name", best.getString("street") + ", " + best.getString("house") + ", " + best.getString("city"))
                .put("address", address);
    }

    /** The splash text: the cities served, the user's city's free cars, dispatcher phone and site (no braces: the app shows the raw body). */
    private static String banner(String cityId) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (JSONObject c : cities()) names.append(names.length() > 0 ? ", " : "").append(c.getString("cityName"));
        JSONObject city = city(cityId);
        int free = 0;
        for (JSONObject car : cars.values()) if (car.getString("cityId").equals(city.getString("id")) && isFree(car)) free++;
        return "<b>Такси: " + names + "</b><br>" + city.getString("cityName") + ": свободных машин " + free
                + ", диспетчер " + city.getString("dispatcherTelFull") + "<br>Сайт: http://taxi.example/";
    }
}
