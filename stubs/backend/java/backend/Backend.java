package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's REST backend, which can't be had here. It listens on 127.0.0.1 on a free
 * port under /WebAPI/API/, answers the endpoints that the app calls with the JSON names that the
 * app's models read, and keeps its state in memory, seeded from seed.json. The SMS gateway is
 * stood in too: a verification code is written to the log and can be read with lastCode.
 */
public class Backend {
    public static final String ROOT = "/WebAPI/API/";

    /** Answers one request; throws Status to answer with a bare HTTP status. */
    public interface Handler {
        Object handle(Request request) throws Status;
    }

    /** A bare HTTP status, such as 401 for a missing or dead access token. */
    public static class Status extends Exception {
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /** What a handler reads of a request; user is the signed-in user on an authorised route. */
    public static class Request {
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public JsonObject body;
        public User user;

        public String query(String name) {
            return query.get(name);
        }

        /** True when the caller asked for Arabic (UserLanguage "1"). */
        public boolean arabic() {
            return "1".equals(headers.get("userlanguage"));
        }
    }

    /** A user, known by mobile number. */
    public static class User {
        public final String mobile;
        public final String code;
        public final String countryId;
        public boolean completed;
        /** The profile as UpdateProfile last saved it. */
        public JsonObject profile = new JsonObject();
        /** The referral code this user applied, if any. */
        public String referredBy;
        /** The user's notifications, newest first; each has Id, Subject, Message, CreationDate, IsReaded. */
        public final JsonArray notifications = new JsonArray();
        public int visits;
        public int balance;
        /** Balance history rows, newest first, in the shape GetUserBalanceHistory answers. */
        public final JsonArray history = new JsonArray();
        public String notificationToken;
        /** Delivery addresses, in the shape GetUserAddresses answers. */
        public final JsonArray addresses = new JsonArray();
        public int redeemedPoints;
        /** The user's rewards, newest first, in the shape GetRewards answers. */
        public final JsonArray rewards = new JsonArray();
        /** Ids of the redemption rewards this user has taken. */
        public final java.util.Set<String> taken = new java.util.HashSet<>();
        /** Orders, newest first, with the lines as GetOrderWithItemOptionsDetails answers them. */
        public final JsonArray orders = new JsonArray();
        /** The languageId last set with UpdateLanguage: 1 Arabic, 2 English. */
        public String language;

        User(String mobile, String code, String countryId) {
            this.mobile = mobile;
            this.code = code;
            this.countryId = countryId;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> authorised = new HashMap<>();

    /** The data the stand-in answers from; users' actions change it. */
    public final JsonObject seed;
    final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** Access token to the session it was given for. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Temporary session token to {mobile, code, countryId}. */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSent = new ConcurrentHashMap<>();
    /** The crash reports posted by the app. */
    public final List<JsonObject> exceptions = new CopyOnWriteArrayList<>();
    /** The contact messages sent by the app, each with the sender's mobile. */
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** The branch ratings posted by the app. */
    public final List<JsonObject> ratings = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    /** Every request as "METHOD path", in order. The lists here may be read while requests arrive. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ROOT, this::serve);
        sessionRoutes();
        commonRoutes();
        profileRoutes();
        branchRoutes();
        notificationRoutes();
        menuRoutes();
        orderRoutes();
        loyaltyRoutes();
        settingsRoutes();
        server.createContext("/Images/", this::image);
    }

    /** Starts a new stand-in with fresh state on a free port. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    /** The last verification code "sent" to a mobile number (as the app sends it, with "+"). */
    public String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public void route(String method, String path, boolean needsAuthorisation, Handler handler) {
        routes.put(method + " " + path, handler);
        authorised.put(method + " " + path, needsAuthorisation);
    }

    private void sessionRoutes() {
        route("POST", "Profile/VerifyMobileNumber", false, r -> {
            String mobile = r.body.get("MobileNumber").getAsString();
            Long sent = lastSent.get(mobile);
            if (sent != null && System.currentTimeMillis() - sent < seed.get("codeWaitMillis").getAsLong()) {
                return failure(8);
            }
            String temp = token();
            pending.put(temp, new String[]{mobile, null, r.body.get("CountryId").getAsString()});
            sendCode(temp);
            return data(temp);
        });
        route("PUT", "Profile/ResendVerificationCode", false, r -> {
            String temp = r.headers.get("tempsessiontoken");
            if (temp == null || !pending.containsKey(temp)) {
                return failure(2);
            }
            sendCode(temp);
            return success();
        });
        route("POST", "Profile/CheckValidationCode", false, r -> {
            String[] entry = pending.get(String.valueOf(r.headers.get("tempsessiontoken")));
            if (entry == null) {
                return failure(2);
            }
            if (!entry[1].equals(r.query("verificationCode"))) {
                return failure(3);
            }
            pending.remove(r.headers.get("tempsessiontoken"));
            User user = users.computeIfAbsent(entry[0], mobile -> newUser(mobile, entry[2]));
            // Signing in again, as on another phone, ends the user's earlier sessions.
            sessions.values().removeIf(signedIn -> signedIn == user);
            String session = token();
            sessions.put(session, user);
            JsonObject answer = success();
            answer.addProperty("SessionToken", session);
            answer.addProperty("AccessToken", newAccessToken(session));
            answer.addProperty("IsCompleted", user.completed);
            return answer;
        });
        route("GET", "Security/Login", false, r -> {
            String session = String.valueOf(r.headers.get("sessiontoken"));
            if (!sessions.containsKey(session)) {
                throw new Status(401);
            }
            return data(newAccessToken(session));
        });
        route("GET", "Profile/GetUserCode", true, r -> data(r.user.code));
    }

    private void commonRoutes() {
        route("GET", "Common/GetApplicationVersion", false, r -> seed.get("applicationVersion"));
        route("POST", "Common/ApplicationLogException", false, r -> {
            exceptions.add(r.body);
            return success();
        });
    }

    private void profileRoutes() {
        route("GET", "Common/GetAllCountriesWithCallingCode", false, r -> list("CountriesList", seed.getAsJsonArray("countries"), r));
        route("GET", "Common/GetCitiesByCountryId", true, r -> list("CitiesList", cities(r.user.countryId), r));
        route("GET", "Common/GetAreasByCityId", true, r -> {
            JsonObject city = find(seed.getAsJsonArray("cities"), r.query("cityId"));
            return list("AreasList", city == null ? new JsonArray() : city.getAsJsonArray("Areas"), r);
        });
        route("PUT", "Profile/UpdateProfile", true, r -> {
            for (String field : new String[]{"FirstName", "LastName", "MaritalStatusId", "Gender", "CityId"}) {
                if (!r.body.has(field) || r.body.get(field).getAsString().trim().isEmpty()) {
                    return failure(1);
                }
            }
            r.user.profile = r.body.deepCopy();
            r.user.completed = true;
            return success();
        });
        route("GET", "Profile/GetProfileData", true, r -> profile(r.user, r));
        route("PUT", "Profile/AddReferralCode", true, r -> {
            String code = r.query("referralId");
            if (r.user.code.equalsIgnoreCase(code)) {
                return failure(11);
            }
            if (r.user.referredBy != null) {
                return failure(10);
            }
            if (users.values().stream().noneMatch(u -> u.code.equalsIgnoreCase(code))) {
                return failure(9);
            }
            r.user.referredBy = code;
            return success();
        });
    }

    /** A new user, with the seed's welcome notifications. */
    private User newUser(String mobile, String countryId) {
        User user = new User(mobile, "C" + (10000 + users.size()), countryId);
        for (JsonElement message : seed.getAsJsonArray("welcomeNotifications")) {
            notify(user, message.getAsJsonObject());
        }
        for (JsonElement reward : seed.getAsJsonArray("welcomeRewards")) {
            give(user, reward.getAsJsonObject());
        }
        return user;
    }

    /** Adds a notification ({Subject, Message}, with their Ar texts) to a user's list, unread. */
    public void notify(User user, JsonObject message) {
        synchronized (user.notifications) {
            JsonObject notification = message.deepCopy();
            notification.addProperty("Id", nextId++);
            notification.addProperty("CreationDate", now());
            notification.addProperty("IsReaded", false);
            prepend(user.notifications, notification);
        }
    }

    /** Puts an entry first in a list kept newest first. */
    private static void prepend(JsonArray list, JsonObject entry) {
        JsonArray newestFirst = new JsonArray();
        newestFirst.add(entry);
        newestFirst.addAll(list);
        while (list.size() > 0) {
            list.remove(0);
        }
        list.addAll(newestFirst);
    }

    /** Adds points to a user's balance (or takes them, with a negative number) with a history row. */
    public void earn(User user, int points, String source) {
        JsonObject row = new JsonObject();
        row.addProperty("CreationDate", now());
        row.addProperty("ActivationDate", now());
        row.add("ExpiryDate", null);
        // 1: points earned; 2: points spent on a reward.
        row.addProperty("TriggerType", points < 0 ? 2 : 1);
        row.addProperty("Source", source);
        row.addProperty("NumberOfPoints", Math.abs(points));
        row.addProperty("CurrentStatus", 1);
        synchronized (user.history) {
            user.balance += points;
            prepend(user.history, row);
        }
    }

    /** Gives a user a reward ({Title, Description}, with their Ar texts) valid for rewardDays. */
    private void give(User user, JsonObject reward) {
        JsonObject entry = new JsonObject();
        for (String field : new String[]{"Title", "TitleAr", "Description", "DescriptionAr"}) {
            entry.add(field, reward.get(field));
        }
        entry.addProperty("ExpiryDate", java.time.LocalDate.now(java.time.ZoneOffset.UTC)
                .plusDays(seed.get("rewardDays").getAsLong()) + "T00:00:00");
        synchronized (user.rewards) {
            prepend(user.rewards, entry);
        }
    }

    private void settingsRoutes() {
        route("PUT", "Profile/UpdateLanguage", true, r -> {
            if (!"1".equals(r.query("languageId")) && !"2".equals(r.query("languageId"))) {
                return failure(1);
            }
            r.user.language = r.query("languageId");
            return success();
        });
        route("GET", "Common/GetContactInfo", true, r -> {
            JsonObject answer = localised(seed.getAsJsonObject("contactInfo"), r);
            answer.addProperty("IsSucceeded", true);
            return answer;
        });
        route("POST", "Common/SendContactMessage", true, r -> {
            String email = r.body.has("Email") ? r.body.get("Email").getAsString() : "";
            String message = r.body.has("Message") ? r.body.get("Message").getAsString().trim() : "";
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || message.isEmpty()) {
                return failure(1);
            }
            JsonObject kept = r.body.deepCopy();
            kept.addProperty("Mobile", r.user.mobile);
            messages.add(kept);
            return data(messages.size());
        });
        route("GET", "Common/GetSystemResource", true, r -> {
            JsonElement resource = seed.getAsJsonObject("systemResources").get(String.valueOf(r.query("resourceGroup")));
            return resource == null ? failure(1) : data(localised(resource, r).getAsJsonObject().get("Text").getAsString());
        });
    }

    private void loyaltyRoutes() {
        route("GET", "Profile/GetUserLoyaltyData", true, r -> {
            JsonObject answer = success();
            answer.addProperty("Balance", r.user.balance);
            answer.addProperty("NumberOfVisits", r.user.visits);
            answer.addProperty("RedeemedPoints", r.user.redeemedPoints);
            answer.addProperty("ExpiredPoints", 0);
            return answer;
        });
        route("GET", "Profile/GetUserBalanceHistory", true, r -> {
            synchronized (r.user.history) {
                JsonObject answer = success();
                answer.add("UserBalanceHistoryModel", page(r.user.history, r));
                return answer;
            }
        });
        route("GET", "Reward/GetRedemptionRewards", true, r -> {
            JsonObject answer = success();
            answer.add("Data", localised(seed.getAsJsonArray("redemptionRewards"), r));
            return answer;
        });
        route("POST", "Reward/RedeemReward", true, r -> {
            synchronized (this) {
                JsonObject reward = find(seed.getAsJsonArray("redemptionRewards"), r.query("id"));
                if (reward == null) {
                    return failure(1);
                }
                int cost = reward.get("NumberOfPoints").getAsInt();
                if (r.user.taken.contains(r.query("id"))) {
                    return failure(23);
                }
                if (reward.get("Stock").getAsInt() < 1) {
                    return failure(21);
                }
                if (r.user.balance < cost) {
                    return failure(22);
                }
                reward.addProperty("Stock", reward.get("Stock").getAsInt() - 1);
                r.user.taken.add(r.query("id"));
                r.user.redeemedPoints += cost;
                earn(r.user, -cost, reward.get("Title").getAsString());
                give(r.user, reward);
                return success();
            }
        });
        route("GET", "Reward/GetRewards", true, r -> {
            synchronized (r.user.rewards) {
                return list("RewardModel", page(r.user.rewards, r), r);
            }
        });
    }

    private void branchRoutes() {
        route("GET", "Branch/GetClosestBranches", true, r -> {
            double latitude = Double.parseDouble(r.query("latitude"));
            double longitude = Double.parseDouble(r.query("longitude"));
            JsonObject branches = new JsonObject();
            JsonArray all = branchList(seed.getAsJsonArray("branches"), r);
            if (latitude == 0 && longitude == 0) {
                // No position known: the user picks from every branch.
                branches.add("AllBranches", all);
            } else {
                JsonArray within = new JsonArray();
                JsonObject nearest = null;
                double nearestMetres = Double.MAX_VALUE;
                for (JsonElement element : seed.getAsJsonArray("branches")) {
                    JsonObject branch = element.getAsJsonObject();
                    double metres = metres(latitude, longitude, branch.get("Latitude").getAsDouble(), branch.get("Longitude").getAsDouble());
                    if (metres <= seed.get("checkInRangeMetres").getAsDouble()) {
                        within.add(idAndName(branch, r));
                    }
                    if (metres < nearestMetres) {
                        nearestMetres = metres;
                        nearest = branch;
                    }
                }
                if (within.size() > 0) {
                    branches.add("WithinTheRangeBranches", within);
                } else {
                    branches.add("OutSideTheRangeBranch", idAndName(nearest, r));
                }
            }
            JsonObject answer = success();
            answer.add("Branches", branches);
            return answer;
        });
        route("POST", "Branch/CheckInUser", true, r -> {
            JsonObject branch = find(seed.getAsJsonArray("branches"), r.query("branchId"));
            if (branch == null) {
                return failure(1);
            }
            r.user.visits++;
            earn(r.user, seed.get("checkInPoints").getAsInt(), "Check-in: " + branch.get("Name").getAsString());
            return success();
        });
        route("POST", "Branch/RateUs", true, r -> {
            ratings.add(r.body);
            return success();
        });
        route("GET", "Branch/GetBranchesByBrandId", true, r -> {
            JsonObject answer = success();
            answer.add("BranchModel", page(branchList(seed.getAsJsonArray("branches"), r), r));
            return answer;
        });
        route("GET", "Branch/GetBranchDetails", true, r -> details(seed.getAsJsonArray("branches"), r.query("branchId"), r));
        route("GET", "Category/GetBrandCategories", true, r -> {
            JsonArray categories = new JsonArray();
            for (JsonElement category : seed.getAsJsonArray("categories")) {
                if (!category.getAsJsonObject().has("ParentId")) {
                    categories.add(category);
                }
            }
            return list("CategoryModel", page(categories, r), r);
        });
    }

    private void menuRoutes() {
        route("GET", "Category/GetSubCategories", true, r -> {
            JsonArray categories = new JsonArray();
            for (JsonElement category : seed.getAsJsonArray("categories")) {
                JsonElement parent = category.getAsJsonObject().get("ParentId");
                if (parent != null && parent.getAsString().equals(r.query("parentCategoryId"))) {
                    categories.add(category);
                }
            }
            return list("CategoryModel", page(categories, r), r);
        });
        route("GET", "Product/GetCategoryItemsByCity", true, r -> {
            JsonArray products = new JsonArray();
            for (JsonElement element : localised(seed.getAsJsonArray("products"), r)) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("CategoryId").getAsString().equals(r.query("categoryId"))) {
                    JsonObject entry = new JsonObject();
                    for (String field : new String[]{"Id", "Name", "Description"}) {
                        entry.add(field, product.get(field));
                    }
                    entry.add("Url", product.getAsJsonArray("ProductItemImageModel").get(0).getAsJsonObject().get("Url"));
                    entry.add("ProductItemPrices", product.get("ProductItemPriceModel"));
                    products.add(entry);
                }
            }
            JsonObject answer = success();
            answer.add("ProductItems", page(products, r));
            return answer;
        });
        route("GET", "Product/GetProductFullDetails", true, r -> {
            JsonObject answer = details(seed.getAsJsonArray("products"), r.query("productId"), r);
            answer.add("OrderTotalPriceLimitation", seed.get("orderTotalPriceLimitation"));
            return answer;
        });
    }

    private void orderRoutes() {
        route("GET", "Order/GetOrderSetupData", true, r -> {
            JsonObject answer = seed.getAsJsonObject("orderSetup").deepCopy();
            answer.add("OrderTotalPriceLimitation", seed.get("orderTotalPriceLimitation"));
            answer.addProperty("IsSucceeded", true);
            return answer;
        });
        route("GET", "Order/GetAddressCities", false, r -> list("CitiesList", cities(r.query("countryId")), r));
        route("POST", "Order/AddNewCustomerAddress", true, r -> {
            JsonObject city = find(seed.getAsJsonArray("cities"), r.body.has("CityId") ? r.body.get("CityId").getAsString() : "");
            for (String field : new String[]{"Name", "Address", "BuildingNumber"}) {
                if (city == null || !r.body.has(field) || r.body.get(field).getAsString().trim().isEmpty()) {
                    return failure(1);
                }
            }
            JsonObject address = new JsonObject();
            int id = nextId++;
            address.addProperty("Id", id);
            address.add("Name", r.body.get("Name"));
            address.addProperty("CityName", name(city, r));
            address.add("Address", r.body.get("Address"));
            synchronized (r.user.addresses) {
                r.user.addresses.add(address);
            }
            return data(id);
        });
        route("GET", "Order/GetUserAddresses", true, r -> {
            synchronized (r.user.addresses) {
                JsonObject answer = success();
                answer.add("Addresses", r.user.addresses.deepCopy());
                return answer;
            }
        });
        route("GET", "Branch/GetBranchesThatHasOrdering", true, r -> {
            JsonArray ordering = new JsonArray();
            for (JsonElement branch : seed.getAsJsonArray("branches")) {
                if (branch.getAsJsonObject().get("HasOrdering").getAsBoolean()) {
                    ordering.add(branch);
                }
            }
            JsonObject answer = success();
            answer.add("BranchModel", page(branchList(ordering, r), r));
            return answer;
        });
        route("POST", "Order/AddOrderWithItemOptions", true, this::addOrder);
        route("GET", "Order/GetUserOrders", true, r -> {
            JsonArray orders = new JsonArray();
            synchronized (r.user.orders) {
                for (JsonElement order : r.user.orders) {
                    JsonObject row = new JsonObject();
                    row.add("Id", order.getAsJsonObject().get("Id"));
                    row.add("StatusID", order.getAsJsonObject().get("Status"));
                    row.add("CreationDate", order.getAsJsonObject().get("CreationDate"));
                    orders.add(row);
                }
            }
            JsonObject answer = success();
            answer.add("UserOrderModel", page(orders, r));
            return answer;
        });
        route("GET", "Order/GetOrderWithItemOptionsDetails", true, r -> {
            synchronized (r.user.orders) {
                JsonObject order = find(r.user.orders, r.query("id"));
                return order == null ? failure(1) : localised(order, r);
            }
        });
    }

    /**
     * Prices an order from the seed's products: each line is (price + its options) x quantity,
     * tax on the sum, the delivery fee of the sum's band for delivery. The user earns a point for
     * every whole currency unit of the total.
     */
    private Object addOrder(Request r) {
        JsonObject setup = seed.getAsJsonObject("orderSetup");
        boolean delivery = "1".equals(r.body.get("OrderDeliveryMethod").getAsString());
        String place = r.body.get(delivery ? "ShippingAddressId" : "BranchId").getAsString();
        JsonObject branch = find(seed.getAsJsonArray("branches"), place);
        if (delivery ? find(r.user.addresses, place) == null : branch == null || !branch.get("HasOrdering").getAsBoolean()) {
            return failure(1);
        }
        JsonArray lines = new JsonArray();
        double subTotal = 0;
        for (JsonElement element : r.body.getAsJsonArray("OrderItems")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = find(seed.getAsJsonArray("products"), item.get("ItemID").getAsString());
            JsonObject price = product == null ? null : find(product.getAsJsonArray("ProductItemPriceModel"), item.get("PriceId").getAsString());
            int quantity = Integer.parseInt(item.get("Quantity").getAsString());
            if (price == null || quantity < 1) {
                return failure(1);
            }
            double unit = price.get("Price").getAsDouble();
            JsonArray options = new JsonArray();
            for (JsonElement chosen : item.getAsJsonArray("OrderItemOptions")) {
                String optionItemId = chosen.getAsJsonObject().get("ProductOptionItemId").getAsString();
                for (JsonElement option : product.getAsJsonArray("ProductItemOptions")) {
                    if (option.getAsJsonObject().get("OptionId").getAsString().equals(chosen.getAsJsonObject().get("OptionId").getAsString())) {
                        JsonObject optionItem = find(option.getAsJsonObject().getAsJsonArray("OptionItems"), optionItemId, "ProductOptionItemId");
                        if (optionItem == null) {
                            return failure(1);
                        }
                        unit += optionItem.get("Price").getAsDouble();
                        JsonObject name = new JsonObject();
                        name.add("Name", optionItem.get("Name"));
                        name.add("NameAr", optionItem.get("NameAr"));
                        options.add(name);
                    }
                }
            }
            JsonObject line = new JsonObject();
            line.add("Name", product.get("Name"));
            line.add("NameAr", product.get("NameAr"));
            line.addProperty("TotalPriceWithOptionItemsPrices", unit * quantity);
            line.addProperty("Quantity", quantity);
            line.add("Url", product.getAsJsonArray("ProductItemImageModel").get(0).getAsJsonObject().get("Url"));
            line.add("OrderItemOptions", options);
            lines.add(line);
            subTotal += unit * quantity;
        }
        double fee = 0;
        if (delivery) {
            fee = setup.get("DeliveryFees").getAsDouble();
            for (JsonElement band : setup.getAsJsonArray("DeliveryFeesPrices")) {
                JsonObject b = band.getAsJsonObject();
                if (b.get("FromValue").getAsDouble() <= subTotal && subTotal < b.get("ToValue").getAsDouble()) {
                    fee = b.get("Price").getAsDouble();
                }
            }
        }
        double tax = setup.get("Tax").getAsDouble();
        JsonObject order = success();
        int id = nextId++;
        order.addProperty("Id", id);
        order.add("OrderItems", lines);
        order.addProperty("Tax", tax);
        order.add("CurrencyAbbreviation", seed.get("currency"));
        order.addProperty("DeliveryFees", fee);
        order.addProperty("SubTotalAmount", subTotal);
        order.addProperty("TaxAmount", subTotal * tax);
        order.addProperty("TotalAmount", subTotal * (1 + tax) + fee);
        order.addProperty("Status", 1);
        order.addProperty("CreationDate", now());
        synchronized (r.user.orders) {
            prepend(r.user.orders, order);
        }
        earn(r.user, (int) (subTotal * (1 + tax) + fee), "Order " + id);
        return data(id);
    }

    /** One seed entry in the caller's language, or error 1 when there is none with that Id. */
    private JsonObject details(JsonArray list, String id, Request r) {
        JsonObject entry = find(list, id);
        if (entry == null) {
            return failure(1);
        }
        JsonObject answer = localised(entry, r);
        answer.addProperty("IsSucceeded", true);
        return answer;
    }

    private JsonObject idAndName(JsonObject branch, Request r) {
        JsonObject answer = new JsonObject();
        answer.add("Id", branch.get("Id"));
        answer.addProperty("Name", name(branch, r));
        return answer;
    }

    /** Branches as the lists send them: Id, Name and ImageUrl. */
    private JsonArray branchList(JsonArray branches, Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement element : localised(branches, r)) {
            JsonObject entry = new JsonObject();
            for (String field : new String[]{"Id", "Name", "ImageUrl"}) {
                entry.add(field, element.getAsJsonObject().get(field));
            }
            list.add(entry);
        }
        return list;
    }

    /** The distance in metres between two points on the earth (haversine). */
    static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void notificationRoutes() {
        route("GET", "Notification/GetNumberofUnreadNotification", true, r -> {
            int unread = 0;
            synchronized (r.user.notifications) {
                for (JsonElement notification : r.user.notifications) {
                    unread += notification.getAsJsonObject().get("IsReaded").getAsBoolean() ? 0 : 1;
                }
            }
            return data(unread);
        });
        route("GET", "Notification/GetUserNotifications", true, r -> {
            synchronized (r.user.notifications) {
                return list("NotificationList", page(r.user.notifications, r), r);
            }
        });
        route("PUT", "Notification/UpdateSubscriberNotificationStatus", true, r -> {
            List<String> ids = java.util.Arrays.asList(String.valueOf(r.query("notificationIds")).split(","));
            synchronized (r.user.notifications) {
                for (JsonElement notification : r.user.notifications) {
                    if (ids.contains(notification.getAsJsonObject().get("Id").getAsString())) {
                        notification.getAsJsonObject().addProperty("IsReaded", true);
                    }
                }
            }
            return success();
        });
        route("PUT", "Notification/UpdateNotificationToken", true, r -> {
            r.user.notificationToken = r.query("updateNotificationToken");
            return success();
        });
    }

    /** The page that pageNumber (from 1) asks for; empty past the end. */
    private JsonArray page(JsonArray list, Request r) {
        int size = seed.get("pageSize").getAsInt();
        int first = (Integer.parseInt(r.query("pageNumber")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(first, 0); i < Math.min(first + size, list.size()); i++) {
            page.add(list.get(i));
        }
        return page;
    }

    /** The time now, UTC, as the app parses it. */
    static String now() {
        return java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString();
    }

    /** Every image of the seed data: a small solid PNG, its colour taken from its name. */
    private void image(HttpExchange exchange) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(exchange.getRequestURI().getPath().hashCode() & 0x7f7f7f));
        graphics.fillRect(0, 0, 64, 64);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JsonArray cities(String countryId) {
        JsonArray cities = new JsonArray();
        for (JsonElement city : seed.getAsJsonArray("cities")) {
            if (city.getAsJsonObject().get("CountryId").getAsString().equals(countryId)) {
                cities.add(city);
            }
        }
        return cities;
    }

    /** The profile in the shape GetProfileData answers: ids with the names of the country, city and area. */
    private JsonObject profile(User user, Request r) {
        JsonObject saved = user.profile;
        JsonObject answer = success();
        answer.add("FirstName", saved.get("FirstName"));
        answer.add("LastName", saved.get("LastName"));
        answer.addProperty("GenderType", saved.has("Gender") ? saved.get("Gender").getAsInt() : 0);
        answer.addProperty("MeritalStatusType", saved.has("MaritalStatusId") ? saved.get("MaritalStatusId").getAsInt() : 0);
        // A birth date is kept as sent, "yyyy-M-d" or with a time; none stays null.
        if (saved.has("BirthDate") && saved.get("BirthDate").getAsString().matches("\\d{4}-\\d{1,2}-\\d{1,2}(T.*)?")) {
            String[] date = saved.get("BirthDate").getAsString().split("T")[0].split("-");
            answer.addProperty("BirthDate", String.format("%s-%02d-%02dT00:00:00", date[0], Integer.parseInt(date[1]), Integer.parseInt(date[2])));
        }
        JsonObject country = find(seed.getAsJsonArray("countries"), user.countryId);
        answer.addProperty("CountryId", country.get("Id").getAsInt());
        answer.addProperty("CountryName", name(country, r));
        JsonObject city = saved.has("CityId") ? find(seed.getAsJsonArray("cities"), saved.get("CityId").getAsString()) : null;
        if (city != null) {
            answer.addProperty("CityId", city.get("Id").getAsInt());
            answer.addProperty("CityName", name(city, r));
            JsonObject area = saved.has("AreaId") ? find(city.getAsJsonArray("Areas"), saved.get("AreaId").getAsString()) : null;
            if (area != null) {
                answer.addProperty("AreaId", area.get("Id").getAsInt());
                answer.addProperty("AreaName", name(area, r));
            }
        }
        return answer;
    }

    /** The entry of a seed list whose Id is the given one, or null. */
    static JsonObject find(JsonArray list, String id) {
        return find(list, id, "Id");
    }

    static JsonObject find(JsonArray list, String id, String idField) {
        for (JsonElement entry : list) {
            if (entry.getAsJsonObject().get(idField).getAsString().equals(id)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    /** Name, or NameAr when the caller asked for Arabic and the entry has one. */
    String name(JsonObject entry, Request r) {
        return localised(entry, r).get("Name").getAsString();
    }

    /** {key: the list in the caller's language}. */
    JsonObject list(String key, JsonArray entries, Request r) {
        JsonObject answer = success();
        answer.add(key, localised(entries, r));
        return answer;
    }

    /**
     * A copy in the caller's language: for every field X with a sibling XAr, an Arabic caller gets
     * XAr's text under X; the XAr fields are left out. Image paths (/Images/...) become URLs of
     * this stand-in.
     */
    <T extends JsonElement> T localised(T element, Request r) {
        @SuppressWarnings("unchecked")
        T copy = (T) element.deepCopy();
        translate(copy, r.arabic());
        return copy;
    }

    private void translate(JsonElement element, boolean arabic) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> translate(e, arabic));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : new ArrayList<>(object.keySet())) {
                if (key.endsWith("Ar") && object.has(key.substring(0, key.length() - 2))) {
                    JsonElement arabicText = object.remove(key);
                    if (arabic) {
                        object.add(key.substring(0, key.length() - 2), arabicText);
                    }
                } else if (object.get(key).isJsonPrimitive() && object.get(key).getAsString().startsWith("/Images/")) {
                    object.addProperty(key, "http://127.0.0.1:" + server.getAddress().getPort() + object.get(key).getAsString());
                } else {
                    translate(object.get(key), arabic);
                }
            }
        }
    }

    private void sendCode(String temp) {
        String[] entry = pending.get(temp);
        entry[1] = String.valueOf(1000 + RANDOM.nextInt(9000));
        lastCodes.put(entry[0], entry[1]);
        lastSent.put(entry[0], System.currentTimeMillis());
        System.out.println("Backend SMS to " + entry[0] + ": " + entry[1]);
    }

    private String newAccessToken(String session) {
        String token = token();
        accessTokens.put(token, session);
        return token;
    }

    /** Makes every access token given so far dead, as when they expire. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    public static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("IsSucceeded", true);
        return answer;
    }

    public static JsonObject data(Object value) {
        JsonObject answer = success();
        answer.addProperty("Data", String.valueOf(value));
        return answer;
    }

    public static JsonObject failure(int errorCode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("IsSucceeded", false);
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", errorCode);
        JsonArray errors = new JsonArray();
        errors.add(error);
        answer.add("Errors", errors);
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        String key = exchange.getRequestMethod() + " " + path;
        log.add(key);
        int status = 200;
        String text = "";
        Handler handler = routes.get(key);
        try {
            if (handler == null) {
                throw new Status(404);
            }
            Request request = new Request();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonElement parsed = body.isEmpty() ? null : new JsonParser().parse(body);
            request.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            if (authorised.get(key)) {
                String authorization = String.valueOf(request.headers.get("authorization"));
                String session = authorization.startsWith("bearer ") ? accessTokens.get(authorization.substring(7)) : null;
                if (session == null) {
                    throw new Status(401);
                }
                request.user = sessions.get(session);
            }
            // A live access token of a session that has ended: error 7, session no longer valid.
            text = gson.toJson(authorised.get(key) && request.user == null ? failure(7) : handler.handle(request));
        } catch (Status s) {
            status = s.code;
        } catch (RuntimeException e) {
            status = 500;
            e.printStackTrace();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
