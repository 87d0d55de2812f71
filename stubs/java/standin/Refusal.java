/*
 * Part of the stand-ins (Relay, Pc, Helpdesk): an answer that ends a request with its HTTP status;
 * the message becomes the body's "detail", as the real servers give their errors.
 */
package standin;

import org.json.JSONObject;

final class Refusal extends RuntimeException {
    final int status;

    Refusal(int status, String detail) {
        super(detail);
        this.status = status;
    }

    /** The error body {"detail": text}. */
    static String detail(String text) {
        return "{\"detail\":" + JSONObject.quote(String.valueOf(text)) + "}";
    }
}
