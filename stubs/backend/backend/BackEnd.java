/*
 * Stand-in for the app's back end (https://<host>.example:51511/api/v1/..., every host the app
 * calls): the real one can't be had. One HTTPS server on 127.0.0.1:51511 (stubs/hosts points the
 * app's host names here, build/stub-key.sh makes its key at build time). It keeps members, PINs,
 * tokens, SMS and requests in memory and computes each answer from them and from the request.
 * Its payment side is a billing stand-in: every fee stays unpaid until a test's own call to
 * markPaid.
 */
package backend;

import com.lorlavo.crystobol.utils.Special;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackEnd {
    public static final int PORT = 51511;
    public static final String ACTIVATION_FEE = "100";
    public static final String PAYBILL = "600100";

    private static BackEnd running;

    /** One member of the service, keyed by identity number. */
    public static final class Member {
        public String memberId, identityNumber, mobile, agentNumber, email;
        public String firstName = "", lastName = "", otherName = "null";
        public String pin, verificationCode;
        public boolean verified, pinChangeRequired, active = true;
        /** The member's credit file: what lenders reported to the bureau. */
        public final List<Listing> listings = new ArrayList<>();
    }

    /** One lender's report on a member: positive (loan repaid) or negative (default). */
    public static final class Listing {
        public final String institution;
        public final boolean positive;

        public Listing(String institution, boolean positive) {
            this.institution = institution;
            this.positive = positive;
        }
    }

    /** A service a member asked for; it is processed once its fee is paid. */
    public static final class ServiceRequest {
        public String id, identityNumber, serviceId, serviceCode, institutionCode, createdAt;
        /** paying: a payment was started for it and waits for billing. */
        public boolean paid, cancelled, suspended, paying;
    }

    /** A call's answer: HTTP status and JSON body. */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, Object body) {
            this(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** What a handler gets of a call. */
    public static final class Call {
        public final String method, path;
        public final Map<String, String> query;
        public final JSONObject body;
        public final String authorization;

        Call(String method, String path, Map<String, String> query, JSONObject body, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }

        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            Object v = body.opt(name);
            return v == null || v == JSONObject.NULL ? null : v.toString();
        }
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    /** SMS sent to members: mobile number, then text. */
    public final List<String[]> sms = new ArrayList<>();
    /** Access tokens handed out: token to member id, "" for a client token. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Activation fees paid: "identity number/1" to paid. */
    private final Map<String, Boolean> fees = new HashMap<>();
    /** People the national register knows: identity number to first, last, other name. */
    public final Map<String, String[]> register = new HashMap<>();
    public final List<ServiceRequest> requests = new ArrayList<>();
    /** Fees paid ahead of a request: "identity number/service id" to how many. */
    private final Map<String, Integer> credits = new HashMap<>();
    /** Each service's name and fee, by service id (activation is "1"). */
    public static final Map<String, String[]> SERVICES = new LinkedHashMap<>();

    static {
        String[][] table = {{"1", "Activation", ACTIVATION_FEE}, {"2", "Listing Status", "50"},
                {"3", "Credit Score", "50"}, {"4", "Credit Report", "250"}, {"5", "CRB Certificate", "500"},
                {"6", "Who Has Listed Me", "50"}, {"7", "Give Consent", "50"}, {"8", "Company Credit Report", "1000"},
                {"14", "Subscription", "200"}, {"16", "Loan Balance Report", "150"},
                {"17", "Company Loan Balance Report", "300"}};
        for (String[] row : table) SERVICES.put(row[0], new String[]{row[1], row[2]});
    }
    private final Map<String, Handler> routes = new HashMap<>();
    /** What each area clears between tests. */
    final List<Runnable> resets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextMemberId = 1;
    private HttpsServer server;

    /** Starts the server once for the process and hands it back with its state cleared. */
    public static synchronized BackEnd start() throws Exception {
        if (running == null) {
            running = new BackEnd();
            running.listen();
        }
        running.reset();
        return running;
    }

    private synchronized void reset() {
        members.clear();
        sms.clear();
        tokens.clear();
        fees.clear();
        register.clear();
        requests.clear();
        credits.clear();
        nextMemberId = 1;
        for (Runnable r : resets) r.run();
    }

    private BackEnd() {
        route("POST authenticate", this::authenticate);
        route("POST member", this::signUp);
        route("POST notification", this::notification);
        route("POST mobile/pinreset", this::pinReset);
        route("POST services/check_progress", this::checkProgress);
        route("POST services/create_service_request", this::createServiceRequest);
        route("GET reports/*", this::report);
        Services.install(this);
        Payments.install(this);
        Companies.install(this);
        Accounts.install(this);
        Subscriptions.install(this);
        Loans.install(this);
    }

    void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/api/v1/") ? path.substring(8) : path;
            Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
            String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject(decodeForm(raw));
            Call call = new Call(ex.getRequestMethod(), path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
            Handler handler = routes.get(call.method + " " + path);
            int slash = path.lastIndexOf('/');
            if (handler == null && slash > 0) handler = routes.get(call.method + " " + path.substring(0, slash) + "/*");
            if (handler == null) {
                reply = new Reply(404, apiCode("1004", "No such call: " + call.method + " " + path));
            } else {
                synchronized (this) {
                    reply = handler.handle(call);
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"api_code\":\"1099\",\"api_code_description\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        byte[] out = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- helpers shared by the handlers ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static JSONObject apiCode(String code, String description) throws JSONException {
        return new JSONObject().put("api_code", code).put("api_code_description", description);
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    /** The number as the app sends it after Validation.toInternationalNumber. */
    static String international(String phone) {
        if (phone == null) return "";
        phone = phone.trim().replace("+", "");
        return phone.startsWith("0") ? "254" + phone.substring(1) : phone;
    }

    private boolean clientCredentialsOk(Call call) {
        Special special = new Special();
        String expected = Base64.getEncoder().encodeToString(
                (special.clientId + ":" + special.clientSecret).getBytes(StandardCharsets.ISO_8859_1));
        return ("Basic " + expected).equals(call.authorization);
    }

    /** The member a Bearer token belongs to; "" for a client token; null when the token is unknown. */
    String bearer(Call call) {
        if (call.authorization == null) return null;
        String[] parts = call.authorization.trim().split("\\s+");
        if (parts.length < 2 || !parts[0].equals("Bearer")) return null;
        return tokens.get(parts[parts.length - 1]);
    }

    Reply unauthorized() throws JSONException {
        return new Reply(401, new JSONObject().put("error", "invalid_token").put("error_description", "Access token expired"));
    }

    /** A member by member id; an approved company's account id names the company. */
    Member memberById(String memberId) {
        for (Member m : members.values()) if (m.memberId.equals(memberId)) return m;
        return Companies.account(memberId);
    }

    /** Who an identity number stands for: a member, or an approved company (with an empty credit file). */
    Member holder(String identityNumber) {
        Member m = members.get(identityNumber);
        return m != null ? m : Companies.account(identityNumber);
    }

    Member memberByMobile(String mobile) {
        for (Member m : members.values()) if (Accounts.mobiles(m).contains(international(mobile))) return m;
        return null;
    }

    private String newToken(String memberId, JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(nonce);
        tokens.put(token, memberId);
        return token;
    }

    private String newPin() {
        return String.format("%04d", random.nextInt(10000));
    }

    /**
     * The billing stand-in: a fee is paid only once a test says so. Activation stays paid; any other
     * service's fee pays the member's oldest unpaid request for it, or the next one.
     */
    public synchronized void markPaid(String identityNumber, String serviceId) {
        Member m = members.get(identityNumber);
        if (serviceId.equals("1")) {
            fees.put(identityNumber + "/1", true);
            if (m != null && m.pin == null) {
                // Activation paid: the member's first PIN goes out by SMS.
                m.pin = newPin();
                sms.add(new String[]{m.mobile, "Your Crystobol PIN is " + m.pin});
            }
            return;
        }
        ServiceRequest waiting = unpaid(identityNumber, serviceId);
        if (waiting != null) {
            waiting.paid = true;
        } else {
            credits.merge(identityNumber + "/" + serviceId, 1, Integer::sum);
        }
    }

    boolean paid(String identityNumber, String serviceId) {
        if (serviceId == null) return false;
        if (serviceId.equals("1")) return Boolean.TRUE.equals(fees.get(identityNumber + "/1"));
        ServiceRequest last = null;
        for (ServiceRequest r : requests) {
            if (r.identityNumber.equals(identityNumber) && r.serviceId.equals(serviceId)) last = r;
        }
        return last != null && last.paid;
    }

    /** Uses up one fee paid ahead for the service, if there is one. */
    boolean takeCredit(String identityNumber, String serviceId) {
        Integer credit = credits.get(identityNumber + "/" + serviceId);
        if (credit == null || credit < 1) return false;
        credits.put(identityNumber + "/" + serviceId, credit - 1);
        return true;
    }

    ServiceRequest unpaid(String identityNumber, String serviceId) {
        for (ServiceRequest r : requests) {
            if (r.identityNumber.equals(identityNumber) && r.serviceId.equals(serviceId) && !r.paid && !r.cancelled) return r;
        }
        return null;
    }

    /** The member's credit score from the credit file; null when the file is empty. */
    public static Integer score(Member m) {
        if (m.listings.isEmpty()) return null;
        int score = 600;
        for (Listing l : m.listings) score += l.positive ? 40 : -120;
        return Math.max(250, Math.min(900, score));
    }

    /** "Positive", "Negative" or "Not listed", from the credit file. */
    public static String listingStatus(Member m) {
        String status = "Not listed";
        for (Listing l : m.listings) {
            if (!l.positive) return "Negative";
            status = "Positive";
        }
        return status;
    }

    /** Where a processed report's PDF is served. */
    public static String reportUrl(ServiceRequest r) {
        return "https://api.example:" + PORT + "/api/v1/reports/" + r.id + ".pdf";
    }

    /** The last SMS sent to a number, or null. */
    public synchronized String lastSms(String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i)[0].equals(international(mobile))) return sms.get(i)[1];
        }
        return null;
    }

    // ---- sign up, log in, PIN ----

    private Reply authenticate(Call call) throws JSONException {
        if (!clientCredentialsOk(call)) {
            return new Reply(401, new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client"));
        }
        String grant = call.param("grant_type");
        if ("client_credentials".equals(grant)) {
            return ok(new JSONObject().put("access_token", newToken("", new JSONObject().put("client", true))).put("token_type", "bearer"));
        }
        if (!"password".equals(grant)) {
            return new Reply(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        Member m = memberByMobile(call.param("username"));
        if (m == null || m.pin == null || !m.pin.equals(call.param("password"))) {
            return new Reply(401, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid credentials"));
        }
        JSONObject user = new JSONObject()
                .put("first_name", m.firstName).put("last_name", m.lastName).put("other_name", m.otherName)
                .put("member_id", m.memberId).put("identity_number", m.identityNumber)
                .put("phone_number", international(call.param("username"))).put("email_address", m.email == null ? JSONObject.NULL : m.email)
                .put("is_active", m.active).put("pin_change_required", m.pinChangeRequired);
        return ok(new JSONObject().put("access_token", newToken(m.memberId, new JSONObject().put("user", user))).put("token_type", "bearer"));
    }

    private Reply signUp(Call call) throws JSONException {
        String id = call.param("identity_number");
        String mobile = international(call.param("mobile_number"));
        String email = call.param("email");
        boolean verify = "true".equals(call.param("verified"));
        Member m = members.get(id);
        if (m != null && m.verified && m.pin != null) {
            return new Reply(409, apiCode("1020", "Account exists please login"));
        }
        for (Member other : members.values()) {
            if (other != m && other.mobile.equals(mobile)) return new Reply(409, apiCode("1025", "Phone number exists"));
            if (other != m && email != null && !email.isEmpty() && email.equalsIgnoreCase(other.email)) {
                return new Reply(409, apiCode("1023", "Email address exists"));
            }
        }
        if (m != null && m.verified) {
            // Verified, activation not yet paid (or paid and the PIN on its way).
            return paid(id, "1") ? new Reply(409, apiCode("1024", "Request is being processed."))
                    : new Reply(402, activationFee("1026", "Activation fee is due"));
        }
        if (verify && (m == null || m.verificationCode == null || !m.verificationCode.equals(call.param("verification_code")))) {
            return new Reply(409, apiCode("1002", "Invalid verification code"));
        }
        if (m == null) {
            m = new Member();
            m.memberId = String.valueOf(nextMemberId++);
            m.identityNumber = id;
            String[] names = register.get(id);
            if (names != null) {
                m.firstName = names[0];
                m.lastName = names[1];
                m.otherName = names[2];
            }
            members.put(id, m);
        }
        m.mobile = mobile;
        m.agentNumber = call.param("agent_number");
        m.email = email == null || email.isEmpty() ? null : email;
        if (!verify) {
            m.verificationCode = "MCRB-" + (1000 + random.nextInt(9000));
            sms.add(new String[]{mobile, "Crystobol App signup Verification Code " + m.verificationCode});
            return ok(apiCode("1010", "Member created, verify the phone number"));
        }
        m.verified = true;
        return ok(activationFee("1010", "Phone number verified, activation fee is due"));
    }

    private JSONObject activationFee(String code, String description) throws JSONException {
        return apiCode(code, description).put("data", new JSONObject()
                .put("amount", ACTIVATION_FEE).put("paybill_no", PAYBILL).put("payment_channel", "1"));
    }

    private Reply notification(Call call) throws JSONException {
        if (bearer(call) == null) return unauthorized();
        sms.add(new String[]{international(call.param("mobile_number")), call.param("message")});
        return ok(apiCode("1010", "Sms sent"));
    }

    private Reply pinReset(Call call) throws JSONException {
        if (bearer(call) == null) return unauthorized();
        Member m = members.get(call.param("identity_number"));
        if (m == null || !m.mobile.equals(international(call.param("mobile_number"))) || m.pin == null) {
            return ok(apiCode("1027", "Member not registered"));
        }
        m.pin = newPin();
        m.pinChangeRequired = true;
        sms.add(new String[]{m.mobile, "Your temporary Crystobol PIN is " + m.pin});
        return ok(apiCode("1010", "Pin will be sent shortly"));
    }

    /**
     * Asks for a service: processed at once when its fee is paid ahead, else the fee is due. An
     * earlier request still unpaid is not made anew: its fee is due again, or, once a payment was
     * started for it, it waits for that payment.
     */
    private Reply createServiceRequest(Call call) throws JSONException {
        String who = bearer(call);
        if (who == null || who.isEmpty()) return unauthorized();
        String id = call.param("identity_number");
        String serviceId = call.param("service_id");
        String[] service = serviceId == null ? null : SERVICES.get(serviceId);
        if (service == null || !(members.containsKey(id) || Companies.actsFor(who, id))) {
            return new Reply(404, apiCode("1004", "Unknown service or member"));
        }
        ServiceRequest r = unpaid(id, serviceId);
        if (r != null && r.paying) {
            JSONObject reply = apiCode("1024", "You have similar request waiting for payment.");
            return new Reply(409, reply.put("data", new JSONObject().put("amount", service[1])));
        }
        if (r == null) {
            r = new ServiceRequest();
            r.id = String.valueOf(requests.size() + 1);
            r.identityNumber = id;
            r.serviceId = serviceId;
            r.serviceCode = call.param("service_code");
            r.institutionCode = call.param("institution_code");
            r.createdAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
            r.paid = takeCredit(id, serviceId);
            requests.add(r);
            if (r.paid) {
                return ok(apiCode("1010", "Request has been received, you will be notified shortly."));
            }
        }
        JSONObject reply = apiCode("1026", service[0] + " fee is due");
        return new Reply(402, reply.put("data", new JSONObject().put("amount", service[1]).put("name", service[0])
                .put("payment_channel", "1").put("paybill_no", PAYBILL)));
    }

    /** A processed report request's PDF: a one-page document naming the member and the service. */
    private Reply report(Call call) {
        String id = call.path.substring(call.path.lastIndexOf('/') + 1).replace(".pdf", "");
        for (ServiceRequest r : requests) {
            if (r.id.equals(id) && r.paid) {
                Member m = holder(r.identityNumber);
                return new Reply(200, Pdf.page(SERVICES.get(r.serviceId)[0] + " for " + m.firstName + " " + m.lastName
                        + " (" + m.identityNumber + "): " + listingStatus(m)), "application/pdf");
            }
        }
        return new Reply(404, "{\"api_code\":\"1004\",\"api_code_description\":\"No such report\"}");
    }

    private Reply checkProgress(Call call) throws JSONException {
        String id = call.param("identity_number");
        if (holder(id) == null) return new Reply(404, apiCode("1027", "Member not registered"));
        return paid(id, call.param("service_id")) ? ok(apiCode("1010", "Successfully processed"))
                : ok(apiCode("1024", "Request is being processed"));
    }
}
