/*
 * Carries a failure's id, its user message and optional details as an Exception; the constructors
 * that take a cause fill details from the cause's toString, and toString joins all three, leaving
 * details out when they are null.
 */
package rs.lib.mp;

/**
 * Why a task failed: an id that code can test, a message for the user and details for the log.
 */
public class RsError extends Exception {
    private final String id;
    private String details;

    public RsError(String id, String message) {
        this(id, message, (String) null);
    }

    public RsError(String id, String message, String details) {
        super(message);
        this.id = id;
        this.details = details;
    }

    public RsError(Throwable cause, String message) {
        // Uses the id "error", so every failure built from only a cause and a message looks the
        // same to code that tests getId.
        this("error", cause, message);
    }

    public RsError(String id, Throwable cause, String message) {
        super(message, cause);
        this.id = id;
        this.details = cause != null ? cause.toString() : null;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "RsError[" + id + "] " + getMessage() + (details != null ? ", details=" + details : "");
    }
}
