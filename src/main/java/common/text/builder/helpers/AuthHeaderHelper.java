/*
 * Static wrappers over StringBuilder and Log with no state of their own; putSessionHeader is the
 * only one that reaches the session.
 */
package common.text.builder.helpers;

import android.util.Log;

import com.lorlavo.crystobol.utils.Session;

import java.util.Map;

/**
 * Small helpers for building the Authorization header, urls and log lines.
 */
public class AuthHeaderHelper {

    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }

    /**
     * Appends the session token to the builder (which holds "Bearer ") and puts the result under
     * key.
     */
    public static void putSessionHeader(Session session, StringBuilder sb, Map<String, String> headers, String key) {
        // Mutates the caller's builder: "Bearer " plus token t stores "Bearer t", and reusing that
        // builder would append the token again.
        headers.put(key, sb.append(session.getJwt()).toString());
    }

    public static String appendAll(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
