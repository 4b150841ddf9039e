/*
 * Pairs a reason value with an optional message, and prints as reason(message), or as just the
 * reason when the message is null.
 */
package cc.evrofen.sdk;

public class Error<Reason> {
    public Reason reason;
    public String message;

    public Error(Reason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        if(message != null) {
            return reason.toString() + "(" + message + ")";
        } else {
            return reason.toString();
        }
    }

}
