/*
 * Part of the stand-in back end (see BackEnd): the calls of payments and the service history.
 * A payment asked for here stays pending: only a test's call to BackEnd.markPaid pays a fee.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Payments {
    /** A business name for Airtel, which pays to a name rather than a number. */
    public static final String AIRTEL_BUSINESS = "CRYSTOBOL";

    /** A payment a member started and the billing side has not confirmed. */
    public static final class Payment {
        public String identityNumber, mobile, serviceId, channel, amount;
    }

    private static final List<Payment> pending = new ArrayList<>();

    private Payments() {
    }

    /** The payments started since the last reset, oldest first. */
    public static synchronized List<Payment> pending() {
        return new ArrayList<>(pending);
    }

    static void install(BackEnd backEnd) {
        backEnd.resets.add(() -> {
            synchronized (Payments.class) {
                pending.clear();
            }
        });
        backEnd.route("POST initiateStk", call -> initiateStk(backEnd, call));
        backEnd.route("POST initiateIpay", call -> initiateIpay(backEnd, call));
        backEnd.route("GET services/service_request", call -> history(backEnd, call));
        backEnd.route("GET services/getServiceResponse", call -> serviceResponse(backEnd, call));
    }

    /** Keeps the payment; the member's unpaid request it is for now waits for billing. */
    private static synchronized Payment record(BackEnd backEnd, BackEnd.Member m, String serviceId, String channel, String amount) {
        BackEnd.ServiceRequest waiting = serviceId == null ? null : backEnd.unpaid(m.identityNumber, serviceId);
        if (waiting != null) waiting.paying = true;
        Payment p = new Payment();
        p.identityNumber = m.identityNumber;
        p.mobile = m.mobile;
        p.serviceId = serviceId;
        p.channel = channel;
        p.amount = amount;
        pending.add(p);
        return p;
    }

    /** M-Pesa STK push to the member's phone, for the service named in the description. */
    private static BackEnd.Reply initiateStk(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        if (!BackEnd.PAYBILL.equals(call.param("business_short_code"))) {
            return new BackEnd.Reply(400, BackEnd.apiCode("1004", "Unknown business short code"));
        }
        BackEnd.Member m = backEnd.holder(call.param("account_number"));
        if (m == null) return new BackEnd.Reply(404, BackEnd.apiCode("1027", "Member not registered"));
        String description = String.valueOf(call.param("transaction_description"));
        String serviceId = description.substring(description.lastIndexOf(' ') + 1);
        record(backEnd, m, serviceId, "MPESA-STK", call.param("amount"));
        return BackEnd.ok(BackEnd.apiCode("1010", "A payment request has been sent to " + BackEnd.international(call.param("mobile_number"))));
    }

    /**
     * Paybill instructions for a channel the member pays from the phone. The service is the
     * member's oldest unpaid request with this fee, else the activation when it is unpaid.
     */
    private static BackEnd.Reply initiateIpay(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        String channel = call.param("payment_channel");
        if (!"AIRTEL".equals(channel) && !"EQUITEL".equals(channel) && !"MPESA".equals(channel)) {
            return new BackEnd.Reply(400, BackEnd.apiCode("1004", "Unknown payment channel"));
        }
        BackEnd.Member m = backEnd.holder(call.param("account_number"));
        if (m == null) return new BackEnd.Reply(404, BackEnd.apiCode("1027", "Member not registered"));
        String amount = String.valueOf((int) Double.parseDouble(call.param("amount")));
        String serviceId = null;
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (r.identityNumber.equals(m.identityNumber) && !r.paid && !r.cancelled
                    && BackEnd.SERVICES.get(r.serviceId)[1].equals(amount)) {
                serviceId = r.serviceId;
                break;
            }
        }
        if (serviceId == null && !backEnd.paid(m.identityNumber, "1") && BackEnd.ACTIVATION_FEE.equals(amount)) serviceId = "1";
        record(backEnd, m, serviceId, channel, amount);
        JSONObject data = new JSONObject()
                .put("paybill", channel.equals("AIRTEL") ? AIRTEL_BUSINESS : BackEnd.PAYBILL)
                .put("account", m.identityNumber)
                .put("amount", amount);
        return BackEnd.ok(BackEnd.apiCode("1010", "Pay through " + channel).put("data", data));
    }

    /**
     * The member a call's Bearer token names, when it is the member the call asks about, or the
     * approved company it asks about when that member belongs to it; else null.
     */
    private static BackEnd.Member caller(BackEnd backEnd, BackEnd.Call call, String identityNumber) {
        String who = backEnd.bearer(call);
        BackEnd.Member m = identityNumber == null ? null : backEnd.members.get(identityNumber);
        if (m == null && Companies.actsFor(who, identityNumber)) return backEnd.holder(identityNumber);
        return who == null || m == null || !m.memberId.equals(who) ? null : m;
    }

    /** One page of the member's service requests, newest first, optionally of one service. */
    private static BackEnd.Reply history(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(backEnd, call, call.param("identity_number"));
        if (m == null) return backEnd.unauthorized();
        String filter = call.param("service_id");
        List<BackEnd.ServiceRequest> mine = new ArrayList<>();
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (r.identityNumber.equals(m.identityNumber) && (filter == null || filter.isEmpty() || filter.equals(r.serviceId))) {
                mine.add(0, r);
            }
        }
        int size = Integer.parseInt(call.param("page_size"));
        int page = Integer.parseInt(call.param("page"));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(mine.size(), page * size); i++) {
            BackEnd.ServiceRequest r = mine.get(i);
            data.put(new JSONObject().put("id", r.id).put("serviceId", r.serviceId).put("createdAt", r.createdAt)
                    .put("source_name", "Mobile App").put("trxRefNo", "SR" + (100000 + Integer.parseInt(r.id)))
                    .put("cancelled", r.cancelled).put("processed", r.paid && !r.cancelled)
                    .put("suspended", !r.paid && !r.cancelled));
        }
        JSONObject meta = new JSONObject().put("page", page).put("page_size", size)
                .put("total_pages", (mine.size() + size - 1) / size).put("total", mine.size());
        return BackEnd.ok(BackEnd.apiCode("1010", "Service requests").put("meta", meta).put("data", data));
    }

    /** What a processed request gave the member, computed from the credit file. */
    private static BackEnd.Reply serviceResponse(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        String who = backEnd.bearer(call);
        if (who == null || who.isEmpty()) return backEnd.unauthorized();
        BackEnd.ServiceRequest found = null;
        for (BackEnd.ServiceRequest r : backEnd.requests) {
            if (r.id.equals(call.param("service_request_id"))) found = r;
        }
        BackEnd.Member m = found == null ? null : caller(backEnd, call, found.identityNumber);
        if (m == null) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No such request"));
        if (!found.paid || found.cancelled) return BackEnd.ok(BackEnd.apiCode("1024", "Request is awaiting payment"));
        Integer score = BackEnd.score(m);
        String response;
        switch (found.serviceId) {
            case "3":
                response = score == null ? "Not available" : String.valueOf(score);
                break;
            case "4":
            case "5":
            case "8":
            case "16":
            case "17":
                response = BackEnd.reportUrl(found);
                break;
            default:
                response = BackEnd.listingStatus(m);
        }
        JSONObject data = new JSONObject().put("serviceId", found.serviceId).put("requestResponse", response)
                .put("dateRequested", found.createdAt);
        if (found.serviceId.equals("6")) {
            JSONArray positive = new JSONArray();
            JSONArray negative = new JSONArray();
            for (BackEnd.Listing l : m.listings) {
                (l.positive ? positive : negative).put(new JSONObject().put("institution_name", l.institution));
            }
            data.put("listing", new JSONObject().put("positive_listing", positive).put("negative_listing", negative));
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Service response").put("data", data));
    }
}
