/*
 * Part of the stand-in back end (see BackEnd): the calls of business registration. It keeps each
 * member's companies with their state, validity flags, files, members, reasons and edit counts.
 * Approving, rejecting or deactivating a company is the back office's work: only a test's own call
 * (approve, reject, deactivate) does it.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Reply;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Companies {
    /** The request form members download, sign, stamp and upload as the approval document. */
    public static final String FORM = "Company_Request_Form.doc";
    private static final String[] FILE_KINDS = {"", "certificate", "approval", "cr12"};

    /** One business registration request, keyed by registration number. */
    public static final class Company {
        public String id, name, registrationNumber, registeredDate, applicant, mobile, email, reason = "";
        /** "pending", "approved" or "rejected". */
        public String state = "pending";
        public boolean active = true;
        public boolean validName = true, validNumber = true, validDate = true,
                validCertificate = true, validApproval = true, validCr12 = true;
        public int editCount;
        /** Uploaded documents: file type ("1" certificate, "2" approval, "3" CR12) to bytes. */
        public final Map<String, byte[]> files = new TreeMap<>();
        /** Members of an approved company: identity number, then whether primary. */
        public final Map<String, Boolean> members = new TreeMap<>();
        /** Once approved, the company as a member of the service: its account's member id, number, name, phone, email. */
        public BackEnd.Member account;

        String fileName(String type) {
            return registrationNumber + "_" + FILE_KINDS[Integer.parseInt(type)] + ".pdf";
        }
    }

    private static final List<Company> companies = new ArrayList<>();
    private static BackEnd backEnd;

    private Companies() {
    }

    static void install(BackEnd b) {
        backEnd = b;
        b.resets.add(companies::clear);
        b.route("GET companies", Companies::list);
        b.route("POST companies", Companies::create);
        b.route("PUT companies/reject_company", Companies::edit);
        b.route("POST companies/company_member", Companies::addMember);
        b.route("GET download/company_file/*", Companies::download);
    }

    // ---- the back office (tests only) ----

    /** Records a request as POST companies does; the member applies with the given documents. */
    public static synchronized Company received(String identityNumber, String name, String number, String date, String email) {
        Company c = new Company();
        c.id = String.valueOf(companies.size() + 1);
        c.applicant = identityNumber;
        c.mobile = backEnd.members.containsKey(identityNumber) ? backEnd.members.get(identityNumber).mobile : "";
        c.name = name;
        c.registrationNumber = number;
        c.registeredDate = date;
        c.email = email;
        companies.add(c);
        return c;
    }

    public static synchronized Company byNumber(String number) {
        for (Company c : companies) if (c.registrationNumber.equals(number)) return c;
        return null;
    }

    /**
     * Validates a company: its applicant becomes its primary member, and the company gets an
     * account with the email it registered with and the files it uploaded.
     */
    public static synchronized void approve(String number) {
        Company c = byNumber(number);
        c.state = "approved";
        c.reason = "";
        c.members.put(c.applicant, true);
        if (!backEnd.members.containsKey(c.applicant)) return;
        Accounts.Account a = Accounts.company(number, c.name, backEnd.members.get(c.applicant));
        a.emails.put(c.email, true);
        for (String type : c.files.keySet()) a.files.add(c.fileName(type));
        c.account = new BackEnd.Member();
        c.account.memberId = a.memberId;
        c.account.identityNumber = number;
        c.account.firstName = c.name;
        c.account.mobile = c.mobile;
        c.account.email = c.email;
    }

    /** An approved company as a member of the service, by its registration number or its account's member id; else null. */
    static synchronized BackEnd.Member account(String key) {
        for (Company c : companies) {
            if (c.account != null && c.state.equals("approved")
                    && (c.registrationNumber.equals(key) || c.account.memberId.equals(key))) return c.account;
        }
        return null;
    }

    /** Whether the member with this member id belongs to the approved company with this number. */
    static synchronized boolean actsFor(String memberId, String number) {
        Company c = byNumber(number);
        BackEnd.Member m = memberId == null ? null : backEnd.memberById(memberId);
        return c != null && m != null && account(number) != null && c.members.containsKey(m.identityNumber);
    }

    /** Rejects a company with a reason; the fields named (name, number, date, certificate, approval, cr12) are invalid. */
    public static synchronized void reject(String number, String reason, String... invalid) {
        Company c = byNumber(number);
        c.state = "rejected";
        c.reason = reason;
        List<String> bad = List.of(invalid);
        c.validName = !bad.contains("name");
        c.validNumber = !bad.contains("number");
        c.validDate = !bad.contains("date");
        c.validCertificate = !bad.contains("certificate");
        c.validApproval = !bad.contains("approval");
        c.validCr12 = !bad.contains("cr12");
    }

    public static synchronized void deactivate(String number) {
        byNumber(number).active = false;
    }

    // ---- the calls ----

    private static BackEnd.Member caller(BackEnd.Call call) {
        String who = backEnd.bearer(call);
        return who == null || who.isEmpty() ? null : backEnd.memberById(who);
    }

    private static boolean involves(Company c, String identityNumber) {
        return c.applicant.equals(identityNumber) || c.members.containsKey(identityNumber);
    }

    /** Approved lists validated active companies; pending the ones awaiting validation or deactivated. */
    private static boolean shown(Company c, boolean validated, boolean rejected) {
        if (validated) return c.state.equals("approved") && c.active;
        if (rejected) return c.state.equals("rejected");
        return c.state.equals("pending") || (c.state.equals("approved") && !c.active);
    }

    private static Reply list(BackEnd.Call call) throws JSONException {
        if (caller(call) == null) return backEnd.unauthorized();
        String identityNumber = call.param("identity_number");
        boolean validated = "true".equals(call.param("is_validated"));
        boolean rejected = "true".equals(call.param("is_rejected"));
        int page = Integer.parseInt(call.param("page"));
        int size = Integer.parseInt(call.param("page_size"));
        List<Company> found = new ArrayList<>();
        for (Company c : companies) if (involves(c, identityNumber) && shown(c, validated, rejected)) found.add(c);
        int pages = (found.size() + size - 1) / size;
        JSONObject meta = new JSONObject().put("total_pages", String.valueOf(pages));
        if (page < 1 || page > pages) {
            return new Reply(404, BackEnd.apiCode("1004", "No companies found").put("meta", meta));
        }
        JSONArray data = new JSONArray();
        for (Company c : found.subList((page - 1) * size, Math.min(found.size(), page * size))) {
            data.put(validated ? approvedRow(c) : row(c, rejected));
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Companies").put("meta", meta).put("data", data));
    }

    private static JSONObject approvedRow(Company c) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Boolean> e : c.members.entrySet()) {
            BackEnd.Member m = backEnd.members.get(e.getKey());
            members.put(new JSONObject().put("member_name", m.firstName + " " + m.lastName)
                    .put("member_id", m.memberId).put("primary", e.getValue()));
        }
        JSONArray files = new JSONArray();
        for (String type : c.files.keySet()) files.put(new JSONObject().put("file_name", c.fileName(type)));
        return new JSONObject().put("registered_name", c.name).put("identity_number", c.registrationNumber)
                .put("id", c.account.memberId).put("company_members", members).put("company_files", files)
                .put("member_emails", new JSONArray().put(new JSONObject().put("email_address", c.email)));
    }

    private static JSONObject row(Company c, boolean rejected) throws JSONException {
        JSONArray files = new JSONArray();
        for (String type : c.files.keySet()) {
            files.put(new JSONObject().put("file_type", type).put("file_name", c.fileName(type)));
        }
        JSONObject row = new JSONObject().put("registered_name", c.name).put("registration_number", c.registrationNumber)
                .put("registered_date", c.registeredDate == null ? JSONObject.NULL : c.registeredDate)
                .put("identity_number", c.applicant).put("mobile_number", c.mobile).put("email_address", c.email)
                .put("files", files).put("is_active", c.active).put("is_validated", c.state.equals("approved"));
        if (!rejected) return row;
        return row.put("reason", c.reason).put("is_valid_number", c.validNumber).put("is_valid_name", c.validName)
                .put("is_valid_date", c.validDate).put("is_valid_certificate", c.validCertificate)
                .put("is_valid_approval", c.validApproval).put("is_valid_cr12", c.validCr12)
                .put("edit_count", c.editCount).put("id", c.id);
    }

    private static void storeFiles(Company c, JSONArray files) throws JSONException {
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            c.files.put(f.getString("file_type"), Base64.getDecoder().decode(f.getString("file")));
        }
    }

    private static Reply create(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        String number = call.param("registration_number");
        String email = call.param("email_address");
        Company same = byNumber(number);
        if (same != null && same.applicant.equals(m.identityNumber) && same.state.equals("pending")) {
            return new Reply(409, BackEnd.apiCode("1024", "Similar request awaiting validation"));
        }
        if (same != null) return new Reply(409, BackEnd.apiCode("1021", "Registration number exists"));
        for (Company c : companies) {
            if (c.email.equalsIgnoreCase(email)) return new Reply(409, BackEnd.apiCode("1023", "Email address exists"));
        }
        Company c = received(m.identityNumber, call.param("registered_name"), number, call.param("registration_date"), email);
        c.mobile = call.param("mobile_number");
        storeFiles(c, call.body.optJSONArray("files"));
        return BackEnd.ok(BackEnd.apiCode("1010", "Company received"));
    }

    /** A rejected company sent again with its fields mended: back to pending, one edit more. */
    private static Reply edit(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        Company c = null;
        for (Company each : companies) if (each.id.equals(call.param("id"))) c = each;
        if (c == null || !c.applicant.equals(m.identityNumber) || !c.state.equals("rejected")) {
            return new Reply(409, BackEnd.apiCode("1000", "No rejected company to edit."));
        }
        if (c.editCount > 1) return new Reply(409, BackEnd.apiCode("1000", "This company can no longer be edited."));
        Company other = byNumber(call.param("registration_number"));
        if (other != null && other != c) return new Reply(409, BackEnd.apiCode("1021", "Registration number exists"));
        c.name = call.param("registered_name");
        c.registrationNumber = call.param("registration_number");
        c.registeredDate = call.param("registered_date");
        storeFiles(c, call.body.optJSONArray("files"));
        c.editCount++;
        c.state = "pending";
        return BackEnd.ok(BackEnd.apiCode("1010", "Company received"));
    }

    private static Reply addMember(BackEnd.Call call) throws JSONException {
        BackEnd.Member m = caller(call);
        if (m == null) return backEnd.unauthorized();
        Company c = byNumber(call.param("registration_number"));
        if (c == null || !c.state.equals("approved") || !c.members.containsKey(m.identityNumber)) {
            return new Reply(404, BackEnd.apiCode("1004", "No such company"));
        }
        String id = call.param("identity_number");
        if (!backEnd.members.containsKey(id)) return new Reply(404, BackEnd.apiCode("1027", "Member not registered"));
        if (c.members.containsKey(id)) return new Reply(409, BackEnd.apiCode("1020", "Member exists"));
        c.members.put(id, "true".equals(call.param("is_primary")));
        return BackEnd.ok(BackEnd.apiCode("1010", "Member added"));
    }

    /** The request form, a one-page document. */
    public static byte[] form() {
        return Pdf.page("Company Request Form: sign, stamp and upload this form for approval.");
    }

    private static Reply download(BackEnd.Call call) {
        if (!call.path.endsWith("/" + FORM)) {
            return new Reply(404, "{\"api_code\":\"1004\",\"api_code_description\":\"No such file\"}");
        }
        return new Reply(200, form(), "application/msword");
    }
}
