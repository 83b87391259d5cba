/*
 * Part of the stand-in back end (see BackEnd): the calls of borrowing and loan restructure. It keeps
 * the counties the lenders serve, the loan categories and the lenders' products (from which it
 * works out each offer's interest, charges, cost of credit and APR), each member's loan requests
 * and the loans lenders paid out on them, the restructure types and the restructure requests.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Loans {
    private Loans() {
    }

    /** Lenders: id, name, type, bureau code. */
    private static final String[][] LENDERS = {
            {"11", "AMANI SACCO", "SACCO", "L011"},
            {"12", "BARAKA BANK", "Bank", "L012"},
            {"13", "CHUMA CREDIT", "Microfinance", "L013"}};

    /** Counties: id, name, active, then constituencies as id/name pairs. */
    private static final String[][] COUNTIES = {
            {"47", "Nairobi", "true", "274", "Westlands", "275", "Langata", "276", "Kasarani"},
            {"42", "Kisumu", "true", "240", "Kisumu East", "241", "Nyando"},
            {"1", "Mombasa", "false", "1", "Mvita"}};

    /** Categories: id, name, active, then sub-categories as id/name pairs. */
    private static final String[][] CATEGORIES = {
            {"1", "Personal", "true"},
            {"2", "Business", "true", "21", "Working Capital", "22", "Asset Finance"},
            {"3", "Agriculture", "false"}};

    private static final String FLAT = "Flat rate", REDUCING = "Reducing balance", BULLET = "Bullet";

    /** A lender's loan product. Fees are per cent of the amount, paid when the loan is paid out. */
    private static final class Product {
        final String code, name, lenderId, categoryId, subCategoryId, interestType;
        final double rate, negotiationPct, insurancePct;
        final boolean secured;

        Product(String code, String name, String lenderId, String categoryId, String subCategoryId,
                String interestType, double rate, double negotiationPct, double insurancePct, boolean secured) {
            this.code = code;
            this.name = name;
            this.lenderId = lenderId;
            this.categoryId = categoryId;
            this.subCategoryId = subCategoryId;
            this.interestType = interestType;
            this.rate = rate;
            this.negotiationPct = negotiationPct;
            this.insurancePct = insurancePct;
            this.secured = secured;
        }
    }

    private static final Product[] PRODUCTS = {
            new Product("P101", "Salary Advance", "11", "1", "", FLAT, 12, 2, 0, false),
            new Product("P201", "Personal Loan", "12", "1", "", BULLET, 15, 0, 0, false),
            new Product("P301", "Quick Loan", "13", "1", "", REDUCING, 18, 0, 0, false),
            new Product("P202", "Biashara Loan", "12", "2", "21", REDUCING, 16, 1, 0, false),
            new Product("P102", "Asset Loan", "11", "2", "22", FLAT, 13, 1, 3, true)};
    private static final double MIN_AMOUNT = 500, MAX_AMOUNT = 500000;
    private static final int MAX_MONTHS = 36;

    /** A member's loan request; processed once a lender pays it out. */
    public static final class LoanRequest {
        public String id, identityNumber, amount, duration, countyId, location, productCode, targetLenderId,
                lenderId, trxRef, requestedAt;
        public boolean processed;
    }

    /** A loan a lender paid out, as the bureau reports it. */
    public static final class Account {
        public String identityNumber, lenderId, accountNumber, principal, balance, installment, dateOpened,
                productCode, status = "Active", preCovidDefault = "false";
    }

    public static final List<LoanRequest> requests = new ArrayList<>();
    public static final List<Account> accounts = new ArrayList<>();
    /** The restructure types the service offers: id, name, description. */
    public static final List<String[]> types = new ArrayList<>();
    /** The restructure requests received, as sent. */
    public static final List<JSONObject> restructures = new ArrayList<>();

    static void install(BackEnd backEnd) {
        backEnd.resets.add(Loans::reset);
        backEnd.route("GET loan_center/county", call -> backEnd.bearer(call) == null ? backEnd.unauthorized()
                : BackEnd.ok(BackEnd.apiCode("1010", "Counties").put("data", places(COUNTIES, "constituencies"))));
        backEnd.route("GET loan_center/category", call -> backEnd.bearer(call) == null ? backEnd.unauthorized()
                : BackEnd.ok(BackEnd.apiCode("1010", "Categories").put("data", places(CATEGORIES, "sub_categories"))));
        backEnd.route("GET loan_center/search", call -> search(backEnd, call));
        backEnd.route("POST loan_center/loan_request", call -> loanRequest(backEnd, call));
        backEnd.route("GET loan_center/member_loan_request", call -> memberRequests(backEnd, call));
        backEnd.route("GET loan_center/member_loan_requests", call -> memberRequests(backEnd, call));
        backEnd.route("GET loan/accounts", call -> loanAccounts(backEnd, call));
        backEnd.route("GET loan/restructure/type", call -> restructureTypes(backEnd, call));
        backEnd.route("POST loan/restructure", Loans::restructure);
        backEnd.route("GET loan/restructure", call -> memberRestructures(backEnd, call));
    }

    private static void reset() {
        requests.clear();
        accounts.clear();
        restructures.clear();
        types.clear();
        types.add(new String[]{"1", "Installment amount", "A new monthly installment amount"});
        types.add(new String[]{"2", "Payment period", "A longer repayment period"});
        types.add(new String[]{"3", "Moratorium", "A pause in repayments"});
        types.add(new String[]{"4", "Interest holiday", "A period without interest"});
    }

    /** A member's loan request for amount and months, as POST loan_center/loan_request records it. */
    public static synchronized LoanRequest request(String identityNumber, String amount, String months, String productCode) {
        LoanRequest r = new LoanRequest();
        r.id = String.valueOf(requests.size() + 1);
        r.identityNumber = identityNumber;
        r.amount = amount;
        r.duration = months;
        r.productCode = productCode;
        Product p = product(productCode);
        r.targetLenderId = p == null ? null : p.lenderId;
        r.trxRef = "LR" + (1000 + requests.size() + 1);
        r.requestedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        requests.add(r);
        return r;
    }

    /** A lender (by name) pays out the request: it is processed and opens a loan account. */
    public static synchronized Account disburse(LoanRequest r, String lenderName) {
        r.lenderId = lender(lenderName)[0];
        r.processed = true;
        Account a = new Account();
        a.identityNumber = r.identityNumber;
        a.lenderId = r.lenderId;
        a.accountNumber = lender(r.lenderId)[3] + String.format("-%06d", Integer.parseInt(r.id));
        a.principal = money(Double.parseDouble(r.amount));
        a.balance = a.principal;
        Product p = product(r.productCode);
        int months = Integer.parseInt(r.duration);
        double interest = p == null ? 0 : interest(p, Double.parseDouble(r.amount), months)[0];
        a.installment = money((Double.parseDouble(r.amount) + interest) / months);
        a.dateOpened = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        a.productCode = r.productCode;
        accounts.add(a);
        return a;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Object orNull(String value) {
        return value == null || value.isEmpty() ? JSONObject.NULL : value;
    }

    private static String[] lender(String idOrName) {
        for (String[] l : LENDERS) if (l[0].equals(idOrName) || l[1].equalsIgnoreCase(idOrName)) return l;
        return null;
    }

    private static Product product(String code) {
        for (Product p : PRODUCTS) if (p.code.equals(code)) return p;
        return null;
    }

    /** Counties with constituencies, or categories with sub-categories. */
    private static JSONArray places(String[][] table, String inner) throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] row : table) {
            JSONArray children = new JSONArray();
            for (int i = 3; i + 1 < row.length; i += 2) children.put(new JSONObject().put("id", row[i]).put("name", row[i + 1]));
            data.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("is_active", row[2]).put(inner, children));
        }
        return data;
    }

    /** The product's interest on amount over months, then the repayments month by month. */
    private static double[] interest(Product p, double amount, int months) {
        double[] result = new double[months + 1];
        if (p.interestType.equals(REDUCING)) {
            double r = p.rate / 1200;
            double pay = amount * r / (1 - Math.pow(1 + r, -months));
            result[0] = pay * months - amount;
            for (int k = 1; k <= months; k++) result[k] = pay;
        } else {
            result[0] = amount * p.rate / 100 * months / 12;
            for (int k = 1; k <= months; k++) {
                result[k] = p.interestType.equals(FLAT) ? (amount + result[0]) / months : k == months ? amount + result[0] : 0;
            }
        }
        return result;
    }

    /** APR: twelve times the monthly rate at which the repayments are worth what was paid out. */
    private static double apr(double paidOut, double[] schedule) {
        double lo = 0, hi = 1;
        for (int i = 0; i < 100; i++) {
            double mid = (lo + hi) / 2, worth = 0;
            for (int k = 1; k < schedule.length; k++) worth += schedule[k] / Math.pow(1 + mid, k);
            if (worth > paidOut) lo = mid; else hi = mid;
        }
        return lo * 1200;
    }

    private static JSONObject offer(Product p, double amount, int months) throws JSONException {
        double[] schedule = interest(p, amount, months);
        double negotiation = amount * p.negotiationPct / 100, insurance = amount * p.insurancePct / 100;
        double cost = schedule[0] + negotiation + insurance;
        String[] l = lender(p.lenderId);
        return new JSONObject().put("product_name", p.name).put("product_code", p.code)
                .put("category_id", p.categoryId).put("sub_category_id", orNull(p.subCategoryId))
                .put("loan_center_id", p.lenderId).put("loan_amount", money(amount)).put("is_secured", p.secured)
                .put("financing", "100").put("interest_type", p.interestType).put("interest_rate", money(p.rate))
                .put("negotiation_fee", money(negotiation)).put("maintenance_fee", money(0)).put("brokerage_fee", money(0))
                .put("other_internal_charge", money(0)).put("insurance_fee", money(insurance))
                .put("motor_vehicle_insurance_fee", JSONObject.NULL)
                .put("property_insurance_fee", p.secured ? money(insurance) : JSONObject.NULL)
                .put("valuation_fee", JSONObject.NULL).put("stamp_duty", money(0)).put("other_external_charge", money(0))
                .put("total_interest", money(schedule[0])).put("total_external_charge", money(insurance))
                .put("total_internal_charge", money(negotiation)).put("cost_of_credit", round(cost))
                .put("loan_center", l[1]).put("mcrb_code", l[3]).put("loan_duration", String.valueOf(months))
                .put("total_amount", money(amount + cost)).put("apr", round(apr(amount - negotiation - insurance, schedule)))
                .put("icon", JSONObject.NULL);
    }

    private static BackEnd.Reply search(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        String category = call.param("category_id"), sub = call.param("sub_category_id");
        double amount;
        int months;
        try {
            amount = Double.parseDouble(call.param("amount"));
            months = Integer.parseInt(call.param("period"));
        } catch (RuntimeException e) {
            return new BackEnd.Reply(400, BackEnd.apiCode("1002", "Invalid amount or period"));
        }
        JSONArray data = new JSONArray();
        for (Product p : PRODUCTS) {
            if (p.categoryId.equals(category) && (sub == null || sub.isEmpty() || sub.equals(p.subCategoryId))
                    && amount >= MIN_AMOUNT && amount <= MAX_AMOUNT && months >= 1 && months <= MAX_MONTHS) {
                data.put(offer(p, amount, months));
            }
        }
        if (data.length() == 0) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No lender offers such a loan"));
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan offers").put("data", data));
    }

    private static BackEnd.Reply loanRequest(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        String who = backEnd.bearer(call);
        if (who == null) return backEnd.unauthorized();
        BackEnd.Member m = backEnd.members.get(call.param("identity_number"));
        if (m == null || !m.memberId.equals(who)) return new BackEnd.Reply(404, BackEnd.apiCode("1027", "Member not registered"));
        String code = call.param("product_code");
        try {
            if (Double.parseDouble(call.param("amount")) < 100 || Integer.parseInt(call.param("duration")) < 1
                    || (code != null && !code.isEmpty() && product(code) == null)) throw new NumberFormatException();
        } catch (RuntimeException e) {
            return new BackEnd.Reply(400, BackEnd.apiCode("1002", "Invalid amount, duration or product"));
        }
        LoanRequest r = request(m.identityNumber, call.param("amount"), call.param("duration"), code);
        r.countyId = call.param("county_id");
        r.location = call.param("location");
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan request received"));
    }

    /** The member's requests (is_processed=false) or paid-out loans (true), newest first, a page at a time. */
    private static BackEnd.Reply memberRequests(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        boolean processed = "true".equals(call.param("is_processed"));
        int page = Integer.parseInt(call.param("page")), size = Integer.parseInt(call.param("page_size"));
        List<LoanRequest> mine = new ArrayList<>();
        for (LoanRequest r : requests) {
            if (r.identityNumber.equals(call.param("identity_number")) && r.processed == processed) mine.add(0, r);
        }
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, mine.size()); i++) {
            LoanRequest r = mine.get(i);
            String[] target = lender(r.targetLenderId), paidBy = lender(r.lenderId);
            Product p = product(r.productCode);
            JSONArray status = new JSONArray();
            if (paidBy != null) {
                status.put(new JSONObject().put("status", "1").put("loan_center_name", paidBy[1]).put("loan_center_id", paidBy[0])
                        .put("interest_rate", p == null ? JSONObject.NULL : money(p.rate)).put("duration", r.duration));
            }
            data.put(new JSONObject().put("id", r.id).put("amount_borrowed", r.amount).put("time_requested", r.requestedAt)
                    .put("duration", r.duration).put("is_cancelled", false)
                    .put("target_loan_center_name", target == null ? JSONObject.NULL : target[1])
                    .put("target_loan_center_id", orNull(r.targetLenderId))
                    .put("loan_center_name", paidBy == null ? JSONObject.NULL : paidBy[1]).put("loan_center_id", orNull(r.lenderId))
                    .put("product_name", p == null ? JSONObject.NULL : p.name).put("status", status).put("trx_ref", r.trxRef)
                    .put("is_expired", !r.processed && timeOf(r.requestedAt) < monthAgo));
        }
        JSONObject meta = new JSONObject().put("page", page).put("total_pages", Math.max(1, (mine.size() + size - 1) / size));
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan requests").put("meta", meta).put("data", data));
    }

    private static long timeOf(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** The member's open loan accounts; 404 when the bureau holds none at all. */
    private static BackEnd.Reply loanAccounts(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        JSONArray data = new JSONArray();
        boolean any = false;
        for (Account a : accounts) {
            if (!a.identityNumber.equals(call.param("identity_number"))) continue;
            any = true;
            if (!a.status.equals("Active")) continue;
            String[] l = lender(a.lenderId);
            Product p = product(a.productCode);
            data.put(new JSONObject().put("institution_name", l[1]).put("institution_code", l[0])
                    .put("principal_amount", a.principal).put("current_balance", a.balance)
                    .put("installment_amount", a.installment).put("account_number", a.accountNumber)
                    .put("account_status", a.status).put("date_opened", a.dateOpened)
                    .put("product_type_id", p == null ? JSONObject.NULL : p.code)
                    .put("product_type_name", p == null ? JSONObject.NULL : p.name)
                    .put("mcrb_code", l[3]).put("cug_name", l[2]).put("pre_covid_default", a.preCovidDefault));
        }
        if (!any) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No loan accounts found"));
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan accounts").put("data", data));
    }

    private static BackEnd.Reply restructureTypes(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        JSONArray data = new JSONArray();
        for (String[] t : types) data.put(new JSONObject().put("id", t[0]).put("name", t[1]).put("description", t[2]));
        return BackEnd.ok(BackEnd.apiCode("1010", "Restructure types").put("data", data));
    }

    /** The input each restructure type needs, by type id. */
    private static final String[] TYPE_INPUTS = {"new_installment_amount", "payment_period", "moratorium_period", "interest_holiday"};

    /** One request per loan account. The app sends this call without a token, so none is checked. */
    private static BackEnd.Reply restructure(BackEnd.Call call) throws JSONException {
        Account account = null;
        for (Account a : accounts) {
            if (a.accountNumber.equals(call.param("account_number")) && a.identityNumber.equals(call.param("identity_number"))) account = a;
        }
        if (account == null) return new BackEnd.Reply(404, BackEnd.apiCode("1004", "No such loan account"));
        String type = call.param("restructure_type_id");
        String[] known = null;
        for (String[] t : types) if (t[0].equals(type)) known = t;
        String value = known == null ? null : call.param(TYPE_INPUTS[Integer.parseInt(type) - 1]);
        if (value == null || value.isEmpty()) return new BackEnd.Reply(400, BackEnd.apiCode("1002", "Restructure type and its value are required"));
        for (JSONObject r : restructures) {
            if (r.getString("account_number").equals(account.accountNumber)) {
                return new BackEnd.Reply(409, BackEnd.apiCode("1044", "Loan restructure request already exists"));
            }
        }
        restructures.add(call.body);
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan restructure request received"));
    }

    /** The caller's own restructure requests as sent, newest first; the date opened as a date and time. */
    private static BackEnd.Reply memberRestructures(BackEnd backEnd, BackEnd.Call call) throws JSONException {
        BackEnd.Member m = backEnd.memberById(backEnd.bearer(call));
        if (m == null) return backEnd.unauthorized();
        JSONArray data = new JSONArray();
        for (int i = restructures.size() - 1; i >= 0; i--) {
            JSONObject r = restructures.get(i);
            if (r.getString("identity_number").equals(m.identityNumber)) {
                data.put(new JSONObject(r.toString()).put("date_opened", r.getString("date_opened") + "T00:00")
                        .put("account_name", m.firstName + " " + m.lastName));
            }
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Loan restructure requests").put("data", data));
    }
}
