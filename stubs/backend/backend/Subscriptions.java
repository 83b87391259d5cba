/*
 * Part of the stand-in back end (see BackEnd): the calls of subscription packages
 * (https://subscriptions.example:51511/api/v1/subscription/...). It keeps the packages with their
 * events and amounts, and each member's subscriptions with state and expiry. A subscribe opens a
 * service request for the subscription fee (service "14") in BackEnd's requests, so its fee goes
 * through the billing stand-in: only a test's markPaid pays it. A paid request is received at once
 * and processed (the subscription starts or runs a year longer) when the member's packages or
 * subscriptions are next read or changed.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Subscriptions {
    static final String SERVICE_ID = "14";

    /** One package: type "1" alerts, "2"/"3" products; what each report count and alert it brings. */
    static final class Package {
        final String id, code, name, type, cost;
        final int listingStatus, creditScore, creditReport, certificate, whoHasListedMe;
        final String[] events;

        Package(String id, String code, String name, String type, String cost, int[] counts, String... events) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.type = type;
            this.cost = cost;
            listingStatus = counts[0];
            creditScore = counts[1];
            creditReport = counts[2];
            certificate = counts[3];
            whoHasListedMe = counts[4];
            this.events = events;
        }
    }

    /** A member's subscription to one package. */
    static final class Subscription {
        boolean active;
        Date expiry;
    }

    static final Map<String, Package> PACKAGES = new LinkedHashMap<>();

    static {
        for (Package p : new Package[]{
                new Package("1", "ALR", "Listing alerts", "1", "200", new int[]{0, 0, 0, 0, 0},
                        "Listed by a lender", "Listing status changed"),
                new Package("2", "ALX", "Score alerts", "1", "150", new int[]{0, 0, 0, 0, 0}),
                new Package("3", "BSC", "Basic bundle", "2", "500", new int[]{2, 2, 1, 0, 1},
                        "Listed by a lender", "Credit score changed"),
                new Package("4", "PRM", "Premium bundle", "3", "1500", new int[]{5, 5, 3, 1, 5},
                        "Listed by a lender", "Credit score changed", "Report ready")}) {
            PACKAGES.put(p.code, p);
        }
    }

    /** Each member's subscriptions: identity number, then package code. */
    private static final Map<String, Map<String, Subscription>> held = new LinkedHashMap<>();
    /** Paid subscription requests already turned into subscriptions, by request id. */
    private static final Set<String> processed = new HashSet<>();

    private static BackEnd backEnd;

    private Subscriptions() {
    }

    static void install(BackEnd b) {
        backEnd = b;
        b.route("GET subscription/packages", Subscriptions::packages);
        b.route("POST subscription/subscribe", Subscriptions::subscribe);
        b.route("GET subscription/cancel_subscription_request", Subscriptions::cancel);
        b.route("POST subscription/unsubscribe", Subscriptions::unsubscribe);
        b.route("GET subscription/member_subscription", Subscriptions::memberSubscriptions);
        b.resets.add(() -> {
            held.clear();
            processed.clear();
        });
    }

    /** For a test: moves a subscription's expiry into the past, as if its year had run out. */
    public static void lapse(String identityNumber, String code) {
        synchronized (backEnd) {
            held.get(identityNumber).get(code).expiry = new Date(System.currentTimeMillis() - 86400000L);
        }
    }

    private static boolean running(Subscription s) {
        return s != null && s.expiry != null && s.expiry.after(new Date());
    }

    /** Processes the member's paid, received subscription requests: each starts or extends a year. */
    private static void process(String identityNumber) {
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (!r.identityNumber.equals(identityNumber) || !r.serviceId.equals(SERVICE_ID) || !r.paid
                    || r.cancelled || !processed.add(r.id)) continue;
            Subscription s = held.computeIfAbsent(identityNumber, k -> new LinkedHashMap<>())
                    .computeIfAbsent(r.serviceCode, k -> new Subscription());
            Calendar until = Calendar.getInstance();
            if (running(s)) until.setTime(s.expiry);
            until.add(Calendar.YEAR, 1);
            s.expiry = until.getTime();
            s.active = true;
        }
    }

    /**
     * Takes one subscription fee paid ahead, as create_service_request does. BackEnd keeps its
     * credits private and offers no helper for them, so this reads the field.
     */
    /** The caller's member, when the Bearer token is a member's token for this identity number. */
    private static BackEnd.Member caller(BackEnd.Call call) {
        String who = backEnd.bearer(call);
        BackEnd.Member m = backEnd.members.get(call.param("identity_number"));
        return who == null || m == null || !who.equals(m.memberId) ? null : m;
    }

    private static BackEnd.Reply packages(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        process(m.identityNumber);
        Map<String, Subscription> mine = held.getOrDefault(m.identityNumber, new LinkedHashMap<>());
        JSONArray data = new JSONArray();
        for (Package p : PACKAGES.values()) {
            Subscription s = mine.get(p.code);
            JSONArray events = new JSONArray();
            for (String e : p.events) events.put(new JSONObject().put("name", e));
            data.put(counts(p, new JSONObject()).put("id", p.id).put("type", p.type).put("name", p.name)
                    .put("cost", p.cost).put("code", p.code).put("is_subscribed", running(s))
                    .put("active", running(s) && s.active).put("events", events));
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Packages").put("data", data));
    }

    private static JSONObject counts(Package p, JSONObject o) throws JSONException {
        return o.put("listing_status", p.listingStatus).put("credit_score", p.creditScore)
                .put("credit_report", p.creditReport).put("certificate_of_clearance", p.certificate)
                .put("who_has_listed_me", p.whoHasListedMe);
    }

    private static BackEnd.Reply subscribe(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        JSONArray asked = call.body.optJSONArray("packages");
        Package p = asked == null || asked.length() == 0 ? null : PACKAGES.get(asked.getJSONObject(0).optString("code"));
        if (p == null) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No such package"));
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (r.identityNumber.equals(m.identityNumber) && r.serviceId.equals(SERVICE_ID) && r.paid
                    && !r.cancelled && !processed.contains(r.id) && r.serviceCode.equals(p.code)) {
                return new BackEnd.Reply(409, BackEnd.apiCode("1038", "Subscription request already received awaiting processing."));
            }
        }
        BackEnd.ServiceRequest open = backEnd.unpaid(m.identityNumber, SERVICE_ID);
        if (open != null && open.serviceCode.equals(p.code)) {
            return new BackEnd.Reply(409, BackEnd.apiCode("1024", "You have similar request waiting for payment."));
        }
        if (open != null) {
            Package pending = PACKAGES.get(open.serviceCode);
            return new BackEnd.Reply(402, BackEnd.apiCode("1039", "Subscription awaiting payment").put("data", new JSONObject()
                    .put("paybill_no", BackEnd.PAYBILL).put("amount", pending.cost).put("package_name", pending.name)
                    .put("trx_ref", open.id).put("payment_channel", "1")));
        }
        BackEnd.ServiceRequest r = new BackEnd.ServiceRequest();
        r.id = String.valueOf(backEnd.requests.size() + 1);
        r.identityNumber = m.identityNumber;
        r.serviceId = SERVICE_ID;
        r.serviceCode = p.code;
        r.createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        r.paid = backEnd.takeCredit(m.identityNumber, SERVICE_ID);
        backEnd.requests.add(r);
        if (r.paid) return BackEnd.ok(BackEnd.apiCode("1010", "Subscription received"));
        return new BackEnd.Reply(402, BackEnd.apiCode("1026", p.name + " fee is due").put("data", new JSONObject()
                .put("amount", p.cost).put("name", p.name).put("payment_channel", "1").put("paybill_no", BackEnd.PAYBILL)));
    }

    private static BackEnd.Reply cancel(BackEnd.Call call) throws JSONException {
        String who = backEnd.bearer(call);
        BackEnd.Member m = backEnd.members.get(call.param("cancelled_by"));
        if (who == null || m == null || !who.equals(m.memberId)) return backEnd.unauthorized();
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (r.id.equals(call.param("trx_ref")) && r.identityNumber.equals(m.identityNumber)
                    && r.serviceId.equals(SERVICE_ID) && !r.paid && !r.cancelled) {
                r.cancelled = true;
                return BackEnd.ok(BackEnd.apiCode("1010", "Subscription request cancelled"));
            }
        }
        return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No such pending request"));
    }

    private static BackEnd.Reply unsubscribe(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        process(m.identityNumber);
        Subscription s = held.getOrDefault(m.identityNumber, new LinkedHashMap<>()).get(call.param("package_code"));
        if (s == null) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No such subscription"));
        boolean activate = call.body.optBoolean("is_active");
        // A subscription whose year has run out is activated only by paying for a new one.
        if (activate && !running(s)) return new BackEnd.Reply(402, BackEnd.apiCode("1026", "Subscription fee is due"));
        s.active = activate;
        return BackEnd.ok(BackEnd.apiCode("1010", "Service updated"));
    }

    private static BackEnd.Reply memberSubscriptions(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        process(m.identityNumber);
        JSONObject data = new JSONObject();
        Map<String, Subscription> mine = held.get(m.identityNumber);
        if (mine == null) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No subscriptions").put("data", data));
        JSONArray rows = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Map.Entry<String, Subscription> e : mine.entrySet()) {
            Package p = PACKAGES.get(e.getKey());
            Subscription s = e.getValue();
            rows.put(counts(p, new JSONObject()).put("name", p.name).put("type", p.type).put("cost", p.cost)
                    .put("code", p.code).put("active", running(s) && s.active).put("expiry_date", format.format(s.expiry)));
        }
        data.put("packages", rows);
        return BackEnd.ok(BackEnd.apiCode("1010", "Member subscriptions").put("data", data));
    }
}
