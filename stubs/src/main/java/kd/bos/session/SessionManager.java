/* Stand-in for the host platform's session manager: the CSRF token of a session is derived from its id. */
package kd.bos.session;

public class SessionManager {

    public static String getCSRFTokenValue(String globalSessionId) {
        return Integer.toHexString(("csrf" + globalSessionId).hashCode());
    }
}
