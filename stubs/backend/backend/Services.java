/*
 * Part of the stand-in back end (see BackEnd): the calls of the PIN gate, home screen and agents.
 */
package backend;

import backend.BackEnd.Reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Services {
    /** Agents listed per page of GET agents. */
    static final int AGENTS_PER_PAGE = 10;

    private static BackEnd backEnd;
    /** PINs each member has used before the current one, by member id. */
    private static final Map<String, Set<String>> usedPins = new HashMap<>();
    /** The agents' network: name, location, mobile number, email address. */
    static final List<String[]> agents = new ArrayList<>();

    private Services() {
    }

    static void install(BackEnd b) {
        backEnd = b;
        b.resets.add(() -> {
            usedPins.clear();
            agents.clear();
        });
        b.route("PUT mobile", Services::updatePin);
        b.route("GET mobile", Services::mobiles);
        b.route("GET member/score", Services::score);
        b.route("GET agents", Services::agents);
    }

    /** Adds an agent to the network GET agents pages through. */
    public static synchronized void addAgent(String name, String location, String mobile, String email) {
        agents.add(new String[]{name, location, mobile, email});
    }

    /** A new PIN for the member with the session's token; one used before is refused (1035). */
    private static Reply updatePin(BackEnd.Call call) throws JSONException {
        String who = backEnd.bearer(call);
        BackEnd.Member m = backEnd.members.get(call.param("identity_number"));
        if (who == null || m == null || !who.equals(m.memberId)) return backEnd.unauthorized();
        String pin = call.param("pin_number");
        Set<String> used = usedPins.computeIfAbsent(m.memberId, k -> new HashSet<>());
        if (pin == null || pin.equals(m.pin) || used.contains(pin)) {
            return new Reply(409, BackEnd.apiCode("1035", "Pin has been used before"));
        }
        used.add(m.pin);
        m.pin = pin;
        m.pinChangeRequired = "true".equals(call.param("pin_change_required"));
        return BackEnd.ok(BackEnd.apiCode("1010", "Pin updated"));
    }

    /** The member's numbers, the sign-up number first, as one data entry. */
    private static Reply mobiles(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        BackEnd.Member m = backEnd.memberById(call.param("member_id"));
        if (m == null) return new Reply(404, BackEnd.apiCode("1004", "Member not found"));
        JSONArray list = new JSONArray();
        for (String number : Accounts.mobiles(m)) list.put(new JSONObject().put("mobile_number", number));
        JSONObject entry = new JSONObject().put("member_id", new JSONObject().put("member_mobiles", list));
        return BackEnd.ok(BackEnd.apiCode("1010", "Mobile numbers").put("data", new JSONArray().put(entry)));
    }

    /** The member's credit score from the credit file; none while the file is empty. */
    private static Reply score(BackEnd.Call call) throws JSONException {
        if (backEnd.bearer(call) == null) return backEnd.unauthorized();
        BackEnd.Member m = backEnd.members.get(call.param("identity_number"));
        if (m == null) return new Reply(404, BackEnd.apiCode("1004", "Member not found"));
        Integer score = BackEnd.score(m);
        JSONObject data = new JSONObject().put("score", score == null ? "0" : String.valueOf(score)).put("has_score", score != null);
        return BackEnd.ok(BackEnd.apiCode("1010", "Score").put("data", data));
    }

    /** One page of the agents' network, with the number of pages in meta. */
    private static Reply agents(BackEnd.Call call) throws JSONException {
        int page = Integer.parseInt(call.param("page"));
        int pages = Math.max(1, (agents.size() + AGENTS_PER_PAGE - 1) / AGENTS_PER_PAGE);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * AGENTS_PER_PAGE; i >= 0 && i < Math.min(agents.size(), page * AGENTS_PER_PAGE); i++) {
            String[] a = agents.get(i);
            data.put(new JSONObject().put("name", a[0]).put("location", a[1]).put("mobile_number", a[2]).put("email_address", a[3]));
        }
        return BackEnd.ok(BackEnd.apiCode("1010", "Agents").put("meta", new JSONObject().put("total_pages", String.valueOf(pages)))
                .put("data", data));
    }
}
