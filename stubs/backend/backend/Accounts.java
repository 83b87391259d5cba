/*
 * Part of the stand-in back end (see BackEnd): the calls of the member's account: profile, photo, balance, phones and emails.
 */
package backend;

import backend.BackEnd.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {
    private Accounts() {
    }

    /** What the account keeps of a member or a company, by member id. */
    public static final class Account {
        public String memberId, identityNumber;
        /** "1" a person, "2" a company. */
        public String typeId = "1";
        public String dob, gender, photo, balance = "0.00";
        /** Numbers added after sign-up (the sign-up number is the member's own). */
        public final List<String> mobiles = new ArrayList<>();
        /** Email address to active. */
        public final Map<String, Boolean> emails = new LinkedHashMap<>();
        /** A company's registered name, files and the identity numbers of its members. */
        public String registeredName;
        public final List<String> files = new ArrayList<>(), memberIdentities = new ArrayList<>();
    }

    private static BackEnd backEnd;
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Emails sent: address, then text. */
    public static final List<String[]> mails = new ArrayList<>();

    static void install(BackEnd b) {
        backEnd = b;
        b.resets.add(() -> {
            accounts.clear();
            mails.clear();
        });
        b.route("GET member", Accounts::member);
        b.route("GET member/photo", Accounts::photo);
        b.route("POST member/photo", Accounts::savePhoto);
        b.route("GET balance", Accounts::balance);
        b.route("POST mobile", Accounts::addMobile);
        b.route("GET email", Accounts::emails);
        b.route("POST email", Accounts::addEmail);
        b.route("POST email/reset", Accounts::resetEmail);
    }

    /** The account of a signed-up member (made on first use; the sign-up email counts as active). */
    public static synchronized Account of(BackEnd.Member m) {
        Account a = accounts.get(m.memberId);
        if (a == null) {
            a = new Account();
            a.memberId = m.memberId;
            a.identityNumber = m.identityNumber;
            if (m.email != null) a.emails.put(m.email, true);
            accounts.put(m.memberId, a);
        }
        return a;
    }

    /** Registers a company account whose member is the given person. */
    public static synchronized Account company(String registrationNo, String name, BackEnd.Member owner) {
        Account a = new Account();
        a.memberId = "C" + (accounts.size() + 1);
        a.identityNumber = registrationNo;
        a.typeId = "2";
        a.registeredName = name;
        a.memberIdentities.add(owner.identityNumber);
        accounts.put(a.memberId, a);
        return a;
    }

    private static Account byMemberId(String memberId) {
        BackEnd.Member m = memberId == null ? null : backEnd.memberById(memberId);
        return m != null ? of(m) : accounts.get(memberId);
    }

    private static Account byIdentity(String identityNumber) {
        BackEnd.Member m = identityNumber == null ? null : backEnd.members.get(identityNumber);
        if (m != null) return of(m);
        for (Account a : accounts.values()) if (a.identityNumber.equals(identityNumber)) return a;
        return null;
    }

    /** A number the member holds besides the sign-up number. */
    public static synchronized void addMobile(BackEnd.Member m, String mobile) {
        of(m).mobiles.add(BackEnd.international(mobile));
    }

    /** All the member's numbers, the sign-up number first. */
    public static List<String> mobiles(BackEnd.Member m) {
        List<String> all = new ArrayList<>();
        all.add(m.mobile);
        all.addAll(of(m).mobiles);
        return all;
    }

    private static BackEnd.Member ownerOfMobile(String mobile) {
        String number = BackEnd.international(mobile);
        for (BackEnd.Member m : backEnd.members.values()) if (mobiles(m).contains(number)) return m;
        return null;
    }

    private static Reply notFound(String what) throws JSONException {
        return new Reply(404, BackEnd.apiCode("1004", what + " not found"));
    }

    private static JSONArray emailsJson(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Boolean> e : a.emails.entrySet()) {
            list.put(new JSONObject().put("email_address", e.getKey()).put("is_active", e.getValue()));
        }
        return list;
    }

    private static Reply member(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        Account a = byIdentity(call.param("identity_number"));
        if (a == null) return notFound("Member");
        JSONObject entry = new JSONObject().put("member_type_id", a.typeId).put("identity_number", a.identityNumber)
                .put("member_emails", emailsJson(a));
        if (a.typeId.equals("2")) {
            JSONArray files = new JSONArray(), members = new JSONArray();
            for (String f : a.files) files.put(new JSONObject().put("file_name", f));
            for (String id : a.memberIdentities) {
                BackEnd.Member m = backEnd.members.get(id);
                members.put(new JSONObject().put("member_name", m.firstName + " " + m.lastName));
            }
            entry.put("registered_name", a.registeredName).put("company_files", files).put("company_members", members);
        } else {
            BackEnd.Member m = backEnd.members.get(a.identityNumber);
            entry.put("iprs_first_name", m.firstName).put("iprs_last_name", m.lastName).put("iprs_other_name", m.otherName)
                    .put("date_of_birth", a.dob == null ? JSONObject.NULL : a.dob)
                    .put("gender", a.gender == null ? JSONObject.NULL : a.gender);
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Member found").put("data", new JSONArray().put(entry)));
    }

    private static Reply photo(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        Account a = byMemberId(call.param("member_id"));
        if (a == null || a.photo == null) return notFound("Photo");
        return BackEnd.ok(BackEnd.apiCode("1010", "Photo found").put("data", new JSONObject().put("photo", a.photo)));
    }

    private static Reply savePhoto(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        Account a = byMemberId(call.param("member_id"));
        if (a == null) return notFound("Member");
        a.photo = call.param("photo");
        return BackEnd.ok(BackEnd.apiCode("1010", "Photo updated"));
    }

    private static Reply balance(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        Account a = byMemberId(call.param("member_id"));
        if (a == null) return notFound("Member");
        return BackEnd.ok(BackEnd.apiCode("1010", "Balance").put("data", new JSONObject().put("balance", a.balance)));
    }

    private static Reply addMobile(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        BackEnd.Member m = backEnd.members.get(call.param("identity_number"));
        if (m == null) return notFound("Member");
        BackEnd.Member owner = ownerOfMobile(call.param("mobile_number"));
        if (owner == m) return new Reply(409, BackEnd.apiCode("1022", "Phone number already exists"));
        if (owner != null) return new Reply(409, BackEnd.apiCode("1023", "Phone number exists with another account"));
        of(m).mobiles.add(BackEnd.international(call.param("mobile_number")));
        return BackEnd.ok(BackEnd.apiCode("1010", "Phone number added"));
    }

    private static Reply emails(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        Account a = byMemberId(call.param("member_id"));
        if (a == null) return notFound("Member");
        JSONArray list = emailsJson(a);
        for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("is_deleted", false);
        return BackEnd.ok(BackEnd.apiCode("1010", "Email addresses").put("data", list));
    }

    private static Account ownerOfEmail(String email) {
        for (Account a : accounts.values()) {
            for (String e : a.emails.keySet()) if (e.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private static void sendLink(String email) {
        mails.add(new String[]{email, "Verify your email: https://api.example:" + BackEnd.PORT + "/verify?email=" + email});
    }

    private static Reply addEmail(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        BackEnd.Member m = ownerOfMobile(call.param("mobile_number"));
        if (m == null) return notFound("Member");
        String email = call.param("email");
        if (ownerOfEmail(email) != null) return new Reply(409, BackEnd.apiCode("1023", "Email address exists"));
        of(m).emails.put(email, false);
        sendLink(email);
        return BackEnd.ok(BackEnd.apiCode("1010", "Email address received"));
    }

    private static Reply resetEmail(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        String email = call.param("email");
        if (ownerOfEmail(email) == null) return notFound("Email address");
        sendLink(email);
        return BackEnd.ok(BackEnd.apiCode("1010", "Verification link sent"));
    }

    /** The last email sent to an address, or null. */
    public static synchronized String lastMail(String email) {
        for (int i = mails.size() - 1; i >= 0; i--) if (mails.get(i)[0].equals(email)) return mails.get(i)[1];
        return null;
    }
}
